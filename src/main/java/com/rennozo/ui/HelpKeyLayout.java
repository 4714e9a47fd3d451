/*
 * Frame layout that closes its help popup on a completed Back key press and passes every other key
 * on to the normal dispatch.
 */
package com.rennozo.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.FrameLayout;

class HelpKeyLayout extends FrameLayout{
	
	final HelpPopupWindow window;
	
	public HelpKeyLayout(HelpPopupWindow window,Context context) {
		super(context);
		this.window=window;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
			// Only the first down event is tracked. Auto-repeat down events match neither branch
			// and pass through to the default dispatch.
			if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0){
				getKeyDispatcherState().startTracking(event, this);
			}else if (event.getAction()==KeyEvent.ACTION_UP
            		&& getKeyDispatcherState().isTracking(event)
                    && !event.isCanceled()){
				
				window.close();
				
            }else{
            	return super.dispatchKeyEvent(event);
            }
		}else{
			return super.dispatchKeyEvent(event);
		}
		
		// Consumes the tracked down event and the closing up event, so neither reaches the default
		// handling.
		return true;
	}
	
}
