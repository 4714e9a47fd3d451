/*
 * Click handler that closes its HelpPopupWindow whenever the bound view is clicked.
 */
package com.rennozo.ui;

import android.view.View;

class HelpCloseListener implements View.OnClickListener{
	final HelpPopupWindow window;
	HelpCloseListener(HelpPopupWindow window){
		this.window=window;
	}
	
	@Override
	public void onClick(View v) {
		window.close();
	}
}
