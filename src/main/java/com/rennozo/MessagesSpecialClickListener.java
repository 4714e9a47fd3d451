package com.rennozo;

import android.view.View;

/**
 * The special button: a click opens the special follows, a long click their edit list.
 */
class MessagesSpecialClickListener implements View.OnClickListener, View.OnLongClickListener {
	final Messages messages;

	MessagesSpecialClickListener(Messages messages) {
		this.messages = messages;
	}

	public void onClick(View v) {
		this.messages.launchSpecial();
	}

	public boolean onLongClick(View v) {
		this.messages.launchNoticesEdit();
		return true;
	}
}
