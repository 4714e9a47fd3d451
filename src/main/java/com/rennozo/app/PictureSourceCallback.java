/*
 * Acts on the picture source chosen in the selection dialog: the camera, the album, or otherwise
 * the GIF camera. It then closes the dialog.
 */
package com.rennozo.app;

import android.text.TextUtils;

import com.rennozo.util.IDialogCallback;
import com.rennozo.util.Log;

class PictureSourceCallback implements IDialogCallback {
	
	final NewMessage message;
	
	PictureSourceCallback(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onCancel() {
		message.selectDialog.dismiss();
	}
	
	@Override
	public void onOk() {
		if (Log.D()) {
			Log.d(message.logTag, "startSelectPicture uuid = "
					+ message.selectDialog.uuid);
		}
		
		String str = message.selectDialog.uuid;
		if (TextUtils
				.isEmpty(str)) {
			// With no choice made, the method returns early, so the dialog stays open.
			return;
		} else if (str.equals("相机拍摄")) {
			message.startCamera();
		} else if (str.equals("手机相册")) {
			message.startPictureLoad();
		} else {
			// Any label other than the two above starts the GIF camera.
			message.startGifCamera();
		}
		
		message.selectDialog.dismiss();
	}
}
