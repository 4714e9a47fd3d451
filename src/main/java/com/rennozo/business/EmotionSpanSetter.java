/*
 * Emotion callback that loads the emotion image, covers its text range with an image span and
 * pushes the updated text back into the view.
 */
package com.rennozo.business;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.rennozo.channel.weibo.Emotion;
import com.rennozo.util.EmotionCallback;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.TextSpan;

final class EmotionSpanSetter implements EmotionCallback
{
	@Override
	public void onEmotionReady(Context context, TextView textView, SpannableString sp, Emotion em, TextSpan ts)
	{
		Drawable d = ImageUtils.loadEmotion(context, em.url);
        // If the image can't be loaded, the text is left as plain characters.
        if(d != null)
        {
			// ImageSpan draws the drawable within its bounds, so they are set to its natural size.
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
			sp.setSpan(span, ts.getStart(), ts.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			textView.setText(sp);
		}
	}
}
