/*
 * Click handler that dismisses the popup held in the given ImgPopupWindow's window field.
 */
package com.rennozo.ui;

import android.view.View;

class ImgCloseClickListener implements View.OnClickListener{
	final ImgPopupWindow window;

	ImgCloseClickListener(ImgPopupWindow window) {
		super();
		this.window = window;
	}

	@Override
	public void onClick(View v) {
		window.window.dismiss();
	}
}
