/*
 * Puts a loaded portrait into its ImageView, recycling the old image only when the new drawable is
 * non-null and different.
 */
package com.rennozo.adapter;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.rennozo.util.ImageLoadCallback;
import com.rennozo.util.ImageUtils;

final class PortraitCallback implements ImageLoadCallback
{
	@Override
	public void onImageLoaded(ImageView imageView, Drawable drawable)
	{
		if (drawable != null && imageView.getDrawable() != drawable)
			ImageUtils.recycleImage(imageView);

		if (drawable != null)
			imageView.setImageDrawable(drawable);
		// The tag is cleared even when no drawable arrived.
		imageView.setTag(null);
	}
}
