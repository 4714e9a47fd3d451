/*
 * Puts a loaded drawable into its ImageView, recycling the old image only when the two differ,
 * then clears the view's tag.
 */
package com.rennozo.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** 
 * DrawableSetter shows the loaded drawable
 */
final class DrawableSetter implements ImageLoadCallback {

	@Override
	public void onImageLoaded(ImageView img, Drawable d){
		if (img.getDrawable() != d) {
			ImageUtils.recycleImage(img);
		}
		if (d != null) {
			img.setImageDrawable(d);
		}
		img.setTag(null);
	}

}
