package com.rennozo.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.rennozo.data.Channel;

/**
 * 图片任务.
 */
class ImageTask {

	public Channel channel;

	public String url;

	public int sizeLimit;

	public ImageView view;

	/**
	 * Set by a worker; null means the load failed.
	 */
	public Drawable drawable;

	/**
	 * Attempts left; it starts at 3 and the task is dropped at 0.
	 */
	public int remaining;

	public ImageLoadCallback callback;

}
