/*
 * Click handler that dismisses the underlying popup window of the given ImgPopupWindow.
 */
package com.rennozo.ui;

import android.view.View;

class ImgDismissClickListener implements View.OnClickListener{
	final ImgPopupWindow window;

	ImgDismissClickListener(ImgPopupWindow window) {
		this.window = window;
	}

	@Override
	public void onClick(View v) {
		window.window.dismiss();
	}
}
