/*
 * A View that plays an animated GIF for a url, showing a ProgressBar until gif is assigned. init
 * stores the url and starts a GifLoadTask. run, driven by its own thread, reads each frame delay
 * under the view's lock and requests a redraw, and onDraw then draws the next frame stretched over
 * the view. onDetachedFromWindow recycles gif under the same lock and ends the loop.
 */
package com.rennozo.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.rennozo.util.GifHelper;
import com.rennozo.util.Log;

public class CustomGifView extends View implements Runnable {
	final static String TAG = "RennoZo." + CustomGifView.class.getSimpleName();
	
	String url = null;
	private ProgressBar progress;

	volatile GifHelper gif = null;	
	private transient boolean running = true;
	
	private boolean firstShow = true;
	private Rect drawRect = null;

	public CustomGifView(Context context) {
		super(context);
	}

	public CustomGifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void init(String url, ProgressBar pbar) {
		this.url = url;
		this.progress = pbar;
		loadMovie();
	}
	
	private void loadMovie() {
		new GifLoadTask(this).execute();
	}
		
	@Override
	public void onDraw(Canvas canvas) {
		if(gif == null) {
			if (progress != null) {
				progress.setVisibility(View.VISIBLE);	
			}
		} else {
			if (progress != null) {
				progress.setVisibility(View.INVISIBLE);
				progress = null;  //只设置一次就可以了
			}

			//需要放大
			if(drawRect == null) {
				// Computed once from the size at the first frame, so later size changes do not
				// rescale the GIF.
				drawRect = new Rect(0, 0, getWidth(), getHeight());
			}
			
			if(gif != null) {
				Bitmap bitmap = null;
				
				// The first draw shows frame 0; every later draw advances with nextBitmap.
				if(firstShow) {
					bitmap = gif.getFrame(0);
					firstShow = false;
				} else {
					bitmap = gif.nextBitmap();
				}
				
				if(bitmap != null) {					
					canvas.drawBitmap(bitmap,
							null, drawRect, null);	
					// With software drawing each bitmap is recycled right after drawing, so every
					// getFrame or nextBitmap call must return a fresh bitmap.
					if (!canvas.isHardwareAccelerated()) {
						bitmap.recycle();
					}
				}				
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (Log.D()) Log.d(TAG, "onDetachedFromWindow");
		progress = null;
		// Locked on this so recycling cannot overlap the nextDelay call in run.
		synchronized (this) {
			if(gif != null) {
				gif.recycle();
				gif = null;
			}
		}
		// The run loop sees this after its current sleep and stops.
		running = false;
		System.gc();
	}
	
	@Override
	public void run() {

		while(running) {
			long sleep;
			synchronized (this) {
				if(gif == null) {
					break;
				}
				
				sleep = gif.nextDelay();
			}
			// A zero or negative delay becomes 100 ms, so a frame delay of 0 gives a redraw every
			// 100 ms.
			if (sleep <= 0)
				sleep = 100;
			
			//不改变drawRect
			if(gif != null) {
				this.postInvalidate();				
			}
			
			try {
				Thread.sleep(sleep);
			} catch (InterruptedException e) {				
			}			
		}		
	}
}
