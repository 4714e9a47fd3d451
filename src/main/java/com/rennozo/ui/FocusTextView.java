/*
 * A TextView whose focus-dependent behaviour, such as marquee scrolling, runs without real input
 * focus, because isFocused is overridden.
 */
package com.rennozo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FocusTextView extends TextView {
	
	public FocusTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FocusTextView(Context context)
	{
		super(context);
	}

	// always reports itself as focused
	@Override
	public boolean isFocused()
	{
		return true;
	}
}
