/*
 * Starts ShowImage's save flow by calling showSavingDialog when the save control is clicked.
 */
package com.rennozo.app;

import android.view.View;

class ShowImageSaveClickListener implements View.OnClickListener {

	final ShowImage showImage;
	
	ShowImageSaveClickListener(final ShowImage _showImage) {
		this.showImage = _showImage;
	}
	
	@Override
	public void onClick(View v) {
		this.showImage.showSavingDialog();
	}
}
