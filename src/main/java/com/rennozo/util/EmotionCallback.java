/*
 * Receives an emotion once ResourceLoader has it available, together with the TextView, the whole
 * text and the span where it should be placed.
 */
package com.rennozo.util;

import android.content.Context;
import android.text.SpannableString;
import android.widget.TextView;

import com.rennozo.channel.weibo.Emotion;

public interface EmotionCallback {
	
	void onEmotionReady(Context context, TextView view, SpannableString text, Emotion emotion, TextSpan span);

}
