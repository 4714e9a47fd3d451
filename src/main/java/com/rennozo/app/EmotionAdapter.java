/*
 * Adapter for the emotion picker. Each row is inflated by ArrayAdapter and then shows the
 * emotion's image, loaded by URL.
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

class EmotionAdapter extends ArrayAdapter<Emotion> {

	final CommentMessage owner;
	
	public EmotionAdapter(CommentMessage owner, Context context, List<Emotion> emotions) {
		// txt_invisible is the text view that ArrayAdapter fills from each item's toString.
		super(context, R.layout.newmessage_emotions, R.id.txt_invisible,
                emotions);
		this.owner = owner;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		Emotion tt = getItem(position);
		ImageView icon = ((ImageView) v
                .findViewById(R.id.img_emotion));
		Drawable image = null;
		// The image is fetched again on every getView call, including for recycled rows.
		image = ImageUtils.loadEmotion(owner,
				tt.url);
		if (image != null) {
			icon.setImageDrawable(image);
			v.setVisibility(View.VISIBLE);
		} else {
			// Rows whose image cannot be loaded are hidden, but they still occupy their position.
			v.setVisibility(View.GONE);
		}
		return v;
	}
}
