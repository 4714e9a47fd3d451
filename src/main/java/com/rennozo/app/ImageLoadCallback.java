/*
 * Receives a loaded image for ShowImage. It installs the drawable in the view, keeps its bitmap in
 * ShowImage.bitmap and hides the progress view linked through the R.id.attachProgress tag.
 */
package com.rennozo.app;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.rennozo.R;
import com.rennozo.util.ImageUtils;

class ImageLoadCallback implements com.rennozo.util.ImageLoadCallback {

	final ShowImage showImage;
	
	ImageLoadCallback(final ShowImage _showImage) {
		this.showImage = _showImage;
	}
	
	@Override
	public void onImageLoaded(ImageView imageView, Drawable drawable) {
		// ImageUtils.recycleImage is skipped when the same drawable is delivered again.
		if (imageView.getDrawable() != drawable) {
			ImageUtils.recycleImage(imageView);
		}
		imageView.setImageDrawable(drawable);
		this.showImage.bitmap = ((BitmapDrawable)drawable).getBitmap();
		imageView.setVisibility(View.VISIBLE);
		if (imageView.getTag(R.id.attachProgress) != null) {
			((View)imageView.getTag(R.id.attachProgress)).setVisibility(View.GONE);
			// Clearing the tag stops a later callback from touching the same progress view.
			imageView.setTag(R.id.attachProgress, null);
		}
		imageView.setTag(null);
	}
}
