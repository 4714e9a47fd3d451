/*
 * Records a run of camera preview frames and hands the saved frame paths to MakeGif. The camera is
 * opened in onResume and released in onPause; listeners on the record, stop and switch buttons
 * drive the capture, and the switch button shows only when more than one camera exists. MakeGif's
 * successful result is passed on to this activity's caller.
 */
package com.rennozo.app;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rennozo.R;
import com.rennozo.util.Log;
import com.rennozo.util.ReflectionUtils;

public class GifCamera extends Activity {

	private boolean recordStopped;
	Button recordButton, stopButton, rightButton;
	GifCameraCountdownThread recordThread;
	CameraPreview preview;
	ImageView progressImage;
	ImageView progressBackImage;
	int cameraNum;
	Camera camera;

	private static final String logTag = "RennoZo."
			+ GifCamera.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gifcamera);
		FrameLayout previewLayout = (FrameLayout) findViewById(R.id.camera);
		preview = new CameraPreview(this);
		previewLayout.addView(preview);

		recordButton = (Button) findViewById(R.id.btn_record);
		recordButton.setOnClickListener(new GifCameraStartClickListener(this));
		stopButton = (Button) findViewById(R.id.btn_stop);
		stopButton.setOnClickListener(new GifCameraActionClickListener(this));
		rightButton = (Button) findViewById(R.id.title_bar_right_button);
		// Cameras are counted only on SDK levels above 8; on older levels the switch button stays
		// hidden.
		if (Build.VERSION.SDK_INT > 8) {
			int numberOfCameras = ReflectionUtils.getCameraCount();
			if (numberOfCameras > 1) {
				rightButton.setVisibility(View.VISIBLE);
				rightButton.setOnClickListener(new GifCameraSwitchClickListener(this, numberOfCameras, previewLayout));
			} else {
				rightButton.setVisibility(View.INVISIBLE);
			}
		} else {
			rightButton.setVisibility(View.INVISIBLE);
		}

		progressImage = (ImageView) findViewById(R.id.progress);
		progressBackImage = (ImageView) findViewById(R.id.progress_backcolor);
	}

	/**
	 * recordStopped is never reset, so this runs at most once per instance. Capture stops and the
	 * countdown thread is interrupted before MakeGif starts with the saved paths and camera number
	 * under request code 88.
	 */
	final void stopRecord() {
		if (Log.D()) {
			Log.d(logTag, "stopRecord");
		}
		if (recordStopped) {
			return;
		}
		recordStopped = true;

		preview.stopCapturing();

		if (recordThread != null) {
			recordThread.interrupt();
		}
		recordThread = null;

		Intent intent = new Intent(this, MakeGif.class);
		intent.putExtra("filePaths", preview.savedImagePaths);
		intent.putExtra("currentCameraNum", cameraNum);
		startActivityForResult(intent, 88);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Log.D()) {
			Log.d("Preview", "onResume thread=" + Thread.currentThread().getId());
		}
		// Camera.open() opens the first back-facing camera, so cameraNum is reset to 0 on each
		// resume to match.
		camera = Camera.open();
		preview.setCamera(camera);
		preview.startCapturing();
		cameraNum = 0;
	}

	@Override
	protected void onPause() {
		super.onPause();
		preview.stopCapturing();

		if (recordThread != null) {
			recordThread.interrupt();
		}
		recordThread = null;

		// The preview is detached before release, and the camera is freed while paused; onResume
		// opens it again.
		if (camera != null) {
			preview.setCamera(null);
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The screen closes either way; only a RESULT_OK from request 88 is forwarded, otherwise
		// the caller gets whatever result is set, canceled by default.
		if (resultCode == Activity.RESULT_OK && requestCode == 88) {
			setResult(Activity.RESULT_OK, data);
			finish();
		} else {
			finish();
		}
	}
}
