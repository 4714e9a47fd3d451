/*
 * Shows a short success toast when the queued delete task reports success; a failure shows
 * nothing.
 */
package com.rennozo.app;

import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.util.ResultCallback;

class DeleteResultCallback implements ResultCallback {
	final DeleteMessageCallback owner;
	DeleteResultCallback(DeleteMessageCallback callback) {
		owner = callback;
	}
	@Override
	public void onResult(boolean success) {
		if (success) {
			Toast.makeText(owner.owner.host.activity, R.string.dialog_hint_delete_ok, Toast.LENGTH_SHORT).show();
		}
		
	}
}
