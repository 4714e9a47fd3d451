/*
 * Flips a message's favorite flag in the background and keeps the remote mark in step, then
 * redraws the favorite button on the UI thread. onPostExecute clears the channel list, dismisses
 * the progress dialog and reads the message again from storage to pick the icon.
 */
package com.rennozo.followings;

import android.view.View;
import android.widget.ImageView;

import com.rennozo.R;
import com.rennozo.business.MessageUtil;
import com.rennozo.data.UMessage;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.ImageUtils;

import java.util.ArrayList;

class FavoriteToggleTask extends BackgroundTask<Void, Integer, Boolean> {
	final MessageListFragment fragment;
	final String messageId;
	final ArrayList list;
	final View view;

	FavoriteToggleTask(MessageListFragment fragment, String messageId, ArrayList list, View view) {
		this.fragment = fragment;
		this.messageId = messageId;
		this.list = list;
		this.view = view;
	}

	@Override
	protected Boolean doInBackground(Void... param) {
		boolean isSuccess = false;
		UMessage message = MessageUtil.toggleFavorite(fragment.activity, this.fragment.folderType, messageId);

		if (message == null) {
			isSuccess = false;
		} else {
			// After the toggle, a favorite that is not marked gets the mark added (true), and a
			// non-favorite that is marked gets it removed (false). When the two flags agree,
			// runFavoriteTask is not called.
			if (MessageUtil.isFavorite(message)) {
				if (!MessageUtil.isMarked(message)) {
					fragment.runFavoriteTask(messageId, list, true);
				}
			} else {
				if (MessageUtil.isMarked(message)) {
					fragment.runFavoriteTask(messageId, list, false);
				}
			}
			isSuccess = true;
		}
		return isSuccess;

	}

	@Override
	protected void onPostExecute(Boolean isSuccess) {
		list.clear();
		fragment.progressDlg.dismissOpendDialog();
		if (isSuccess) {
			UMessage realMessage = MessageUtil.getMessage(fragment.activity, this.fragment.folderType, messageId);
			if (realMessage != null) {
				ImageView favoriteView = (ImageView) view.findViewById(R.id.btn_favorite);

				if (MessageUtil.isFavorite(realMessage)) {
					ImageUtils.setImageResourceSafely(favoriteView, R.drawable.un_fav);
				} else {
					ImageUtils.setImageResourceSafely(favoriteView, R.drawable.fav);
					// In folder type 2, a message that is no longer a favorite is removed from the
					// list.
					if (fragment.folderType == 2) {
						fragment.removeMessage(realMessage._id);
						fragment.adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
