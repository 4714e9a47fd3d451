/*
 * Puts a loaded drawable into an attachment ImageView, using the view's tags to tell a plain image
 * from one still shown behind a progress indicator.
 */
package com.rennozo.app;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.rennozo.R;
import com.rennozo.util.ImageLoadCallback;
import com.rennozo.util.ImageUtils;

class AttachImageLoadCallback implements ImageLoadCallback {
	final MessageRowFiller owner;
	AttachImageLoadCallback(MessageRowFiller filler) {
		owner = filler;
	}
	@Override
	public void onImageLoaded(ImageView view, Drawable d) {
		// The old image is recycled only when a different drawable replaces it, so the drawable
		// being shown is never freed.
		if (view.getDrawable() != d) {
			ImageUtils.recycleImage(view);
		}
		owner.notifyPageView();
		// With no progress tag the drawable is set directly. Otherwise the plain tag holds the
		// attachment url, and showGifAttach may take the drawable instead.
		if (view.getTag(R.id.attachProgress) == null) {
			view.setImageDrawable(d);
			view.setTag(null);
		} else {
			String attachUrl = (String) view.getTag();
			
			if (!owner.showGifAttach(attachUrl, d)) {
				owner.updateImage(view, d);
				
				view.setVisibility(View.VISIBLE);
				view.setTag(null);
				view.setTag(R.id.attachProgress, null);
			}
		}
		
	}
}
