/*
 * Finishes the GIF-making activity on each click.
 */
package com.rennozo.app;

import android.view.View;

class MakeGifCloseListener implements View.OnClickListener {
	
	final MakeGif gif;

	MakeGifCloseListener(MakeGif _gif) {
		this.gif = _gif;
	}
	
	@Override
	public void onClick(View v) {
		gif.finish();
	}
}
