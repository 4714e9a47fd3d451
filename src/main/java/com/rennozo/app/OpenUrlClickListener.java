/*
 * Opens the captured url with a view intent from the host activity; a null url makes the click do
 * nothing.
 */
package com.rennozo.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class OpenUrlClickListener implements View.OnClickListener {
	final MessageRowFiller owner;
	final String url;
	OpenUrlClickListener(MessageRowFiller filler, String link) {
		owner = filler;
		url = link;
	}
	@Override
	public void onClick(View v) {
		if (url != null) {
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			
			owner.host.activity.startActivity(it);
			
			
		}
		
	}
}
