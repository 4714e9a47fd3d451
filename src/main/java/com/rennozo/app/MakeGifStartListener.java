/*
 * Starts GIF encoding only while the button reads "制作". Relabelling the button and disabling
 * clicks stops a second tap from starting another thread.
 */
package com.rennozo.app;

import android.view.View;

import com.rennozo.util.CommonUtils;

class MakeGifStartListener implements View.OnClickListener {
	
	final MakeGif gif;

	MakeGifStartListener(MakeGif _gif) {
		this.gif = _gif;
	}
	
	@Override
	public void onClick(View v) {
		String string = gif.rightButton.getText().toString();
		if (string.equals("制作")) {
			gif.gifPath = CommonUtils.getUploadDir() + System.currentTimeMillis()
					+ ".gif";
			int width = gif.progressBackView.getMeasuredWidth();
			int count = gif.filePaths.size();
			// There is one progress step per frame, rounded up: a 300-pixel bar with 7 frames
			// gives steps of 43.
			gif.progressStepWidth = (int) Math.ceil((float) width / count);
			gif.rightButton.setText("正在制作");
			gif.rightButton.setClickable(false);

			new GifEncodeThread(gif).start();
		}
	}
}
