/*
 * On each tap, reloads the current message by id and opens the image viewer for it; the tap does
 * nothing when the message cannot be found.
 */
package com.rennozo.app;

import android.view.View;

import com.rennozo.business.MessageUtil;
import com.rennozo.data.UMessage;
import com.rennozo.util.Log;

class MessageImageClickListener implements View.OnClickListener {
	final MessageRowFiller owner;
	MessageImageClickListener(MessageRowFiller filler) {
		owner = filler;
	}
	@Override
	public void onClick(View v) {
		if (Log.D()) {
			Log.d(FlingMessagePopup.TAG, "imgOnClickListener.click");
		}
		UMessage msg2 = MessageUtil.getMessageById(owner.host.activity, owner.messageId);
		if (msg2 != null) {
			owner.openImageViewer(msg2);
		}
		
	}
	
}
