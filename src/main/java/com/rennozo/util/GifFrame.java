/*
 * Holds one frame's bitmap either in memory as bytes, when the helper reports enough memory, or in
 * a file named by a helper-assigned index; getBitmap decodes from whichever store was used.
 */
package com.rennozo.util;

import android.graphics.Bitmap;

class GifFrame {
	final GifHelper helper;

	public int index = 0;

	private int fileIndex = 0;
	private byte[] data;

	public GifFrame(GifHelper helper, Bitmap bitmap, int index) {
		this.helper = helper;
		this.index = index;
		if (CommonUtils.hasEnoughMemory(helper.am, helper.memInfo)) {
			data = ImageUtils.bitmapToBytes(bitmap);
		}
		// Falls back to a file whenever no bytes were kept, including when memory was reported
		// low.
		if (data == null) {
			fileIndex = helper.getNextNameIndex();
			ImageUtils.saveBitmap(bitmap, helper.getBitmapPath(fileIndex));
		}
	}

	public Bitmap getBitmap() {
		if (data != null) {
			return ImageUtils.readBitmap(data);
		} else {
			return ImageUtils.readBitmap(helper.getBitmapPath(fileIndex));
		}
	}
}
