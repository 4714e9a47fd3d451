/*
 * Toggles a message's favorite state off the UI thread, then updates the chosen channels only when
 * the stored favorite flag and the marked flag disagree. doInBackground returns false when the
 * toggle yields no message. onPostExecute clears the shared channel list, closes the progress
 * dialog, and refreshes the favorite button only if the same message is still selected.
 */
package com.rennozo.app;

import com.rennozo.business.MessageUtil;
import com.rennozo.data.UMessage;
import com.rennozo.util.BackgroundTask;

import java.util.ArrayList;

class ApplyChannelSelectionTask extends BackgroundTask<Void, Integer, Boolean> {
	final MessageRowFiller owner;
	final ArrayList selectedChannels;
	ApplyChannelSelectionTask(MessageRowFiller filler, ArrayList channels) {
		owner = filler;
		selectedChannels = channels;
	}
	@Override
	protected Boolean doInBackground(Void... params) {
		UMessage msg = MessageUtil.toggleFavorite(owner.host.activity, owner.host.folderType, owner.messageId);
		Boolean ret;
		if (msg == null) {
			ret = false;
		} else {
			// A favorite that is not yet marked is sent with true, and a non-favorite that is
			// still marked is sent with false; when the flags already match, no channel call is
			// made.
			if (MessageUtil.isFavorite(msg)) {
				if (!MessageUtil.isMarked(msg)) {
					owner.host.toggleFavorite(owner.messageId, selectedChannels, true);
				}
			} else {
				if (MessageUtil.isMarked(msg)) {
					owner.host.toggleFavorite(owner.messageId, selectedChannels, false);
				}
			}
			
			ret = true;
		}
		
		return ret;
	}
	
	@Override
	protected void onPostExecute(Boolean success) {
		// The list is cleared on both success and failure, so whoever filled it gets it back
		// empty.
		selectedChannels.clear();
		owner.host.progressDialog.dismissOpendDialog();
		if (success) {
			UMessage dbMsg = MessageUtil.getMessage(owner.host.activity, owner.host.folderType, owner.messageId);
			if (dbMsg != null) {
				String currentId = owner.host.getSelectedMessageId();
				// The user may have moved to another message while the task ran, and updating then
				// would put this message's state on the wrong page.
				if (currentId != null && currentId.equals(owner.messageId)) {
					owner.updateFavoriteButton(dbMsg);
				}
			}
		}
	}
	
}
