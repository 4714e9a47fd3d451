package com.rennozo.util;

import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.widget.TextView;

import com.rennozo.channel.weibo.Emotion;
import com.rennozo.data.Channel;

/**
 * 表情任务.
 */
class EmotionTask {

	public Channel channel;

	public Emotion emotion;

	public TextView textView;

	/**
	 * Set by the slow worker; null means the load failed.
	 */
	public Drawable drawable;

	/**
	 * Attempts left; it starts at 3 and the task is dropped at 0.
	 */
	public int remaining;

	public EmotionCallback callback;
	
	// the whole text and the span specification, used in deliverEmotionResult
	public SpannableString text;

	public TextSpan style;

}
