package com.rennozo.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * 图片加载回调
 */
public interface ImageLoadCallback {

	/**
	 * Called on the UI thread once the image loaded; the drawable is null when the load failed.
	 */
	void onImageLoaded(ImageView view, Drawable drawable);

}
