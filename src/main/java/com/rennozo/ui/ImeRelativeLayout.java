/*
 * A RelativeLayout that reports its new bounds to a LayoutListener whenever a layout pass changes
 * its size or position, as when the input method resizes the window.
 */
package com.rennozo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.rennozo.util.Log;

//用于输入法按键回调
public class ImeRelativeLayout extends RelativeLayout {

	private final static String TAG = "RennoZo." + ImeRelativeLayout.class.getSimpleName();
	private LayoutListener listener;
	
	public ImeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImeRelativeLayout(Context context) {
		super(context);
	}
	
	public void setLayoutListener(LayoutListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (Log.D()) Log.d(TAG, "onLayout changed= " + changed + ", l=" + l + ", t=" + t
				+ ", r=" + r + ", b=" + b);
		
		// Only changed passes notify, so repeated layouts with the same bounds stay silent; the
		// listener runs before the children are laid out by super.onLayout.
		if (changed && listener != null) {
			listener.onLayoutChanged(l, t, r, b);
		}
		
		super.onLayout(changed, l, t, r, b);
	}

	public interface LayoutListener {
		void onLayoutChanged(int l, int t, int r, int b);
	}
}
