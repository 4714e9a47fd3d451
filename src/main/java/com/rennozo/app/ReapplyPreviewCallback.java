/*
 * Posted about 200 ms after each frame to register the shared one-shot preview callback again, so
 * the camera delivers the next frame.
 */
package com.rennozo.app;

import android.hardware.Camera;

class ReapplyPreviewCallback implements Runnable {

    final CameraPreviewCallback callback;

    final Camera camera;

    ReapplyPreviewCallback(CameraPreviewCallback callback, Camera camera) {
        this.callback = callback;
        this.camera = camera;
    }

    @Override
    public void run() {
        // Checking here lets stopCapturing end the loop even when a re-arm was already posted
        // before previewing changed.
        if (!callback.preview.previewing) {
            return;
        }
        camera.setOneShotPreviewCallback(callback.preview.previewCallback);
    }
}
