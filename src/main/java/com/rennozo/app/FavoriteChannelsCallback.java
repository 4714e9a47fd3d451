/*
 * Receives the result of the channel picker for favoriting. Cancel discards the picked channels,
 * and OK with nothing picked only shows a short toast. OK with picks toggles the favorite and
 * stores the picked account names in config.
 */
package com.rennozo.app;

import android.widget.Toast;

import com.rennozo.data.Channel;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.IDialogCallback;
import com.rennozo.util.Log;

class FavoriteChannelsCallback implements IDialogCallback {
	final MessageRowFiller owner;
	FavoriteChannelsCallback(MessageRowFiller filler) {
		owner = filler;
	}
	@Override
	public void onCancel() {
		owner.host.pendingItems.clear();
	}
	@Override
	public void onOk() {
		if (owner.host.pendingItems.size() == 0) {
			owner.host.pendingItems.clear();
			if (Log.D()) {
				Log.d(FlingMessagePopup.TAG, "has choose only channel");
			}
			String m = "未选择帐号";
			Toast.makeText(owner.host.activity, m, Toast.LENGTH_SHORT).show();
		} else {
			owner.performFavoriteToggle(owner.host.pendingItems);
			String savedName = "";
			// Names are joined in list order with no separator; for example, picks with account
			// names A and B store AB.
			for (int i = 0; i < owner.host.pendingItems.size(); i++) {
				Channel aChannel = (Channel) owner.host.pendingItems.get(i);
				savedName += aChannel.getChannelAccountName();
			}
			CommonUtils.putConfigString(owner.host.activity, "FAVORITE_SELECTED_CHANNELS", savedName);
			
		}
		

	}
	
}
