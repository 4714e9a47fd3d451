/*
 * Loads the GIF for a CustomGifView's url in the background and stores it on the view. When
 * loading gives a non-null result, it starts a new thread that runs the view itself as a Runnable;
 * a null result starts nothing.
 */
package com.rennozo.ui;

import android.content.Context;

import com.rennozo.util.BackgroundTask;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;

class GifLoadTask extends BackgroundTask<Void,Void,Void>{
	final CustomGifView gifView;
	
	GifLoadTask(CustomGifView gifView){
		super();
		this.gifView=gifView;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		final Context context=gifView.getContext();
		
		gifView.gif=ImageUtils.loadGifHelper(context, gifView.url);
		
		if(gifView.gif!=null){
			if(Log.D())Log.d(CustomGifView.TAG, "use gifhelper");
			new Thread(gifView).start();
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		
	}
}
