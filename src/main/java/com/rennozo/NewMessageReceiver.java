/*
 * Marks new content on the Messages screen when a broadcast arrives. It reads the "new_msg_type"
 * extra and puts the newflag drawable on the matching tab or on the special button. Types it does
 * not know change nothing.
 */
package com.rennozo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.rennozo.util.Log;

class NewMessageReceiver extends BroadcastReceiver {
	final Messages messages;
	
	NewMessageReceiver(Messages messages) {
		this.messages = messages;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Log.D()) {
			Log.d(this.messages.logTag, "newMsg.onReceive");
		}
		// Tab indexes 1 to 3 are used below, so at least four tabs must exist, otherwise the
		// broadcast is ignored.
		if (this.messages.tabs == null || this.messages.tabs.size() < 4) {
			return;
		}
		
		// comment marks tab 2, mention marks tab 1 and private marks tab 3. special keeps the
		// button's top icon and adds the flag on the right.
		String msgtype = intent.getStringExtra("new_msg_type");
		if (msgtype.equals("new_msg_comment")) {
			this.messages.tabs.get(2).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.newflag, 0);
		} else if (msgtype.equals("new_msg_mention")) {
			this.messages.tabs.get(1).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.newflag, 0);
		} else if (msgtype.equals("new_msg_private")) {
			this.messages.tabs.get(3).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.newflag, 0);
		}
		else if (msgtype.equals("new_msg_special")) {
			Button btn = (Button)this.messages.findViewById(R.id.btn_special);
			btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.special, R.drawable.newflag, 0);
		}
	}
}
