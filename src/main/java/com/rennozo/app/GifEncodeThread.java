/*
 * Encodes the selected image files into one GIF on a background thread, which MakeGifStartListener
 * starts. Each file is decoded, rotated by the screen, scaled to fit, and added as a frame.
 * FrameUpdateRunnable then shows that frame with a longer progress bar. Whatever the outcome, the
 * temporary directory is deleted and the activity finishes with the GIF path, or with a null path
 * after a failure.
 */
package com.rennozo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.anim.gif.encoder.core.GifEncoder;
import com.rennozo.util.Log;

import java.util.Iterator;

class GifEncodeThread extends Thread {

	final MakeGif gif;

	GifEncodeThread(MakeGif _gif) {
		this.gif = _gif;
	}

	@Override
	public void run() {
		if (Log.D()) {
			Log.d(gif.logTag, "starting...");
		}

		try {
			GifEncoder encoder = new GifEncoder();
			encoder.open(gif.gifPath);
			encoder.setDelay(200);
			encoder.setRepeat(0);

			Iterator<String> iterator = gif.filePaths.iterator();
			while (iterator.hasNext()) {
				String filePath = iterator.next();
				Bitmap orignBitmap = BitmapFactory.decodeFile(filePath);
				Bitmap bitmap = gif.rotateBitmap(orignBitmap);
				if (orignBitmap != null) {
					orignBitmap.recycle();
				}
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				// Fit the frame within 288x384, keeping its aspect ratio
				if (width > 288) {
					// Example for 400x1200: the width exceeds 288, so the height becomes 864 and
					// the width 288. The height then exceeds 384, so the width becomes 128 and the
					// height 384.
					height = height * 288 / width;
					width = 288;
				}
				if (height > 384) {
					width = width * 384 / height;
					height = 384;
				}

				Bitmap bmp =Bitmap.createScaledBitmap(
						bitmap, width, height, false);
				encoder.addFrame(bmp);

				// The scaled bitmap stays alive because it is handed to the UI thread. Its source
				// is recycled only when it is a different object.
				if (bitmap != null && bitmap != bmp) {
					bitmap.recycle();
				}

				gif.progressLayoutParams.width += gif.progressStepWidth;
				gif.runOnUiThread(new FrameUpdateRunnable(this, bmp));

				if (Log.D()) {
					Log.d(gif.logTag, "added frame");
				}
			}

			encoder.finish();
		} catch (Exception e) {
			if (Log.W()) {
				Log.w(gif.logTag, e.getMessage());
			}

			gif.runOnUiThread(new GifFailureRunnable(this));

			// The path is cleared here so that the finally block reports null to the caller.
			gif.gifPath = null;
		} finally {
			gif.deleteTempDirectory();
			Intent data = new Intent();
			data.putExtra("path", gif.gifPath);
			gif.setResult(Activity.RESULT_OK, data);
			gif.finish();
		}

		if (Log.D()) {
			Log.d(gif.logTag, "finished!");
		}
	}
}
