/*
 * Confirms the channels chosen for favoriting a message. With an empty favoriteChannels only a
 * toast is shown; otherwise toggleFavorite runs and the chosen account names are saved to config.
 * Cancel empties the selection.
 */
package com.rennozo.followings;

import android.view.View;
import android.widget.Toast;

import com.rennozo.data.Channel;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.IDialogCallback;
import com.rennozo.util.Log;

class FavoriteDialogCallback implements IDialogCallback {
	final MessageListFragment fragment;
	final View view;
	final String messageId;

	FavoriteDialogCallback(MessageListFragment fragment, View view, String messageId) {
		this.fragment = fragment;
		this.view = view;
		this.messageId = messageId;
	}

	@Override
	public void onOk() {
		int size = fragment.favoriteChannels.size();
		if (size == 0) {
			fragment.favoriteChannels.clear();
			if (Log.D())
				Log.d(fragment.tag, "has chooce only channel");
			Toast.makeText(fragment.activity, "未选择帐号", Toast.LENGTH_SHORT).show();
		} else {
			fragment.toggleFavorite(view, messageId, fragment.favoriteChannels);

			// Names are joined with no separator, so accounts "a" and "b" are stored as "ab".
			String names = "";
			for (int i = 0; i < fragment.favoriteChannels.size(); i++) {
				Channel channel = (Channel) fragment.favoriteChannels.get(i);
				names += channel.getChannelAccountName();
			}

			CommonUtils.putConfigString(fragment.activity, "FAVORITE_SELECTED_CHANNELS", names);
		}
	}

	@Override
	public void onCancel() {
		// Emptying the list here means the next dialog starts with no channels chosen.
		fragment.favoriteChannels.clear();
	}
}
