/*
 * Switches the GIF camera to the next camera index. It stops capturing and releases the open
 * camera, then opens the next index. If that succeeds, it puts a new preview bound to the camera
 * in the layout.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.FrameLayout;

import com.rennozo.util.ReflectionUtils;

class GifCameraSwitchClickListener implements View.OnClickListener {
	final GifCamera camera;
	final int cameraCount;
	final FrameLayout layout;
	
	GifCameraSwitchClickListener(GifCamera camera, int cameraCount, FrameLayout layout) {
		this.camera = camera;
		this.cameraCount = cameraCount;
		this.layout = layout;
	}
	
	@Override
	public void onClick(View v) {
		camera.preview.stopCapturing();
		
		// The old camera is detached from the preview and released before another one is opened.
		if (camera.camera != null) {
			camera.preview.setCamera(null);
			camera.camera.release();
			camera.camera = null;
		}
		// cycle to the next camera, wrapping around
		if (camera.cameraNum + 1 >= cameraCount) {
			// For example, with cameraCount 2 the index goes from 0 to 1 and from 1 back to 0.
			camera.cameraNum = 0;
		} else {
			camera.cameraNum = camera.cameraNum + 1;
		}
		camera.camera = ReflectionUtils.openCamera(camera.cameraNum);
		
		// If openCamera returns null, the old preview stays in the layout with no camera set.
		if (camera.camera != null) {
			layout.removeView(camera.preview);
			camera.preview = new CameraPreview(camera);
			layout.addView(camera.preview);
			camera.preview.setCamera(camera.camera);
			
			camera.preview.startCapturing();
		}
	}
}
