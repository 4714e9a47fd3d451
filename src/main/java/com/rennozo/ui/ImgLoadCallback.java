/*
 * Receives a loaded image for the image popup. Unless the window takes it as a GIF, it hides the
 * progress indicator, swaps the drawable into the view and shows it. The window layout is updated
 * in both cases.
 */
package com.rennozo.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.rennozo.util.ImageLoadCallback;
import com.rennozo.util.ImageUtils;

class ImgLoadCallback implements ImageLoadCallback{

	final ImgPopupWindow window;
	
	ImgLoadCallback(ImgPopupWindow window){
		this.window=window;
	}

	@Override
	public void onImageLoaded(ImageView view, Drawable resource) {
		String tag=(String)view.getTag();
		
		// checkGif gets the view's tag, cast to String, and the drawable; a true result skips the
		// normal display steps.
		if(!window.checkGif(tag,resource)){
			window.progress.setVisibility(View.GONE);
			
			// Recycles the old image only when it differs from the new one, so reloading the same
			// drawable does not free the image about to be shown.
			if(view.getDrawable()!=resource){
				ImageUtils.recycleImage(view);
			}
			
			view.setImageDrawable(resource);
			view.setTag(null);
			view.setVisibility(View.VISIBLE);
			// The zoom control is made visible only when the window is not in portrait.
			if(!window.isPortrait)window.imgZoom.setVisibility(View.VISIBLE);
		}

		window.updateWindow();
	}
}
