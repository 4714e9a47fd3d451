/*
 * Dispatches clicks on the parts of a channel row to the matching Channels action; the clicked
 * view's tag carries the Channel that the row belongs to.
 */
package com.rennozo.app;

import android.view.View;

import com.rennozo.R;
import com.rennozo.data.Channel;
import com.rennozo.util.Log;

class CommandClickListener implements View.OnClickListener {
	final Channels activity;
	CommandClickListener(Channels channels) {
		activity = channels;
	}
	@Override
	public void onClick(View v) {
		if (Log.D()) {
			Log.d(activity.logTag, "cmdOnClickListener.click v = " + v.getId() + " -v- " + v.getClass() + " -v-v- " + v);
		}
		Object ch = v.getTag();
		// Views without a tag are ignored. The channel is stored on the activity before the switch
		// because the launched actions work from currentChannel.
		if (ch != null) {
			activity.currentChannel = (Channel) ch;
			
			// A click on an id not listed here only updates currentChannel.
			switch (v.getId()) {
				case R.id.ll_left:
					activity.returnOpenFolder();
					break;
				case R.id.ll_right:
					activity.showActionMenu(v);
					break;
				case R.id.txt_weiboes:
					activity.launchMessages();
					break;
				case R.id.txt_friends:
					activity.launchFollowings();
					break;
				case R.id.txt_followers:
					activity.launchFollowers();
					break;
				case R.id.channel_image:
					activity.launchChannelsEdit();
					break;
			}
		}
	}
}
