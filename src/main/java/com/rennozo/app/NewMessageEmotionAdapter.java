/*
 * Supplies emotion rows for the NewMessage screen. The base ArrayAdapter inflates
 * newmessage_emotions and binds each item into the hidden txt_invisible field. getView then loads
 * the emotion's image through ImageUtils, using NewMessage as the context.
 */
package com.rennozo.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.rennozo.R;
import com.rennozo.channel.weibo.Emotion;
import com.rennozo.util.ImageUtils;

import java.util.List;

class NewMessageEmotionAdapter extends ArrayAdapter<Emotion> {

    final NewMessage message;

    public NewMessageEmotionAdapter(NewMessage message, Context context, List<Emotion> objects) {
        super(context, R.layout.newmessage_emotions, R.id.txt_invisible, objects);
        this.message = message;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);
        final Emotion emotion = getItem(position);
        ImageView imgEmotion = (ImageView) view.findViewById(R.id.img_emotion);
        Drawable dr = ImageUtils.loadEmotion(message, emotion.url);
        // Visibility is set to VISIBLE explicitly because a recycled row may have been hidden
        // earlier. An emotion whose image does not load becomes GONE but still keeps its adapter
        // position.
        if (dr != null) {
            imgEmotion.setImageDrawable(dr);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
        return view;
    }
}
