/*
 * Opens the image popup for a tapped attachment. The clicked view carries its UMessage under the
 * R.id.attachMessage tag, and views without that tag are ignored.
 */
package com.rennozo.app;

import android.view.View;

import com.rennozo.R;
import com.rennozo.data.UMessage;
import com.rennozo.util.Log;

class ImageClickListener implements View.OnClickListener {

	final Search search;
	
	ImageClickListener(final Search _search) {
		this.search = _search;
	}
	
	@Override
	public void onClick(View v) {
		if(Log.D()) Log.d(search.logTag, "imgOnClickListener.click");
		final Object tag = v.getTag(R.id.attachMessage);
		if(null != tag) {
			this.search.showImagePopup((UMessage)tag, v);
		}
	}
}
