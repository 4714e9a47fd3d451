/*
 * Handles each one-shot preview frame. While capturing with savePicture set, it encodes the frame
 * as a JPEG in the temp directory and records its path on the preview. Either way it posts a
 * ReapplyPreviewCallback that registers for the next frame, so frames arrive at most about every
 * 200 ms plus delivery time.
 */
package com.rennozo.app;

import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;
import android.widget.Toast;

import com.rennozo.util.CommonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class CameraPreviewCallback implements Camera.PreviewCallback {
    final CameraPreview preview;

    CameraPreviewCallback(CameraPreview preview) {
        this.preview = preview;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Log.d("Preview", "onPreviewFrame thread=" + Thread.currentThread().getId());
        // Returning here without posting a re-arm is what ends the frame chain after
        // stopCapturing.
        if (!preview.previewing) {
            return;
        }
        if (preview.savePicture) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size size = parameters.getPreviewSize();
                // The raw bytes are read using the camera's current preview format and size. Null
                // strides mean default row strides.
                YuvImage image = new YuvImage(data, parameters.getPreviewFormat(), size.width, size.height, null);
                // Names follow the running count, such as out[0].jpg and then out[1].jpg. Because
                // the count is bumped before the write, a failed write leaves a gap in the
                // numbering.
                String filename = CommonUtils.getGifTempDir() + "/out[" + preview.savedImageCount + "].jpg";
                preview.savedImageCount++;
                File file = new File(filename);
                FileOutputStream filecon = new FileOutputStream(file);
                // Encodes the whole frame at JPEG quality 90.
                image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 90, filecon);
                filecon.close();
                preview.savedImagePaths.add(filename);
            } catch (IOException e) {
                // On failure the path is not added to savedImagePaths, but the frame loop still
                // continues below.
                Toast.makeText(preview.getContext(), e.getMessage(), 1000).show();
            }
        }
        // Request the next frame after a short delay.
        preview.postDelayed(new ReapplyPreviewCallback(this, camera), 200);
    }
}
