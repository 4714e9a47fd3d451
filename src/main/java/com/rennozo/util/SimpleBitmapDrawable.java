/*
 * BitmapDrawable built from a bitmap alone, passing null resources to the super constructor.
 */
package com.rennozo.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class SimpleBitmapDrawable extends BitmapDrawable {
	@SuppressWarnings("deprecation")
	public SimpleBitmapDrawable(Bitmap bitmap) {
		super(null, bitmap);
	}
}
