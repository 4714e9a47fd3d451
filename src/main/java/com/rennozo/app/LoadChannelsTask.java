/*
 * Reloads all stored channels and refreshes each one's profile from the server in the background.
 * It then redraws the list, or reports a network problem if no channel list could be read.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.data.Channel;
import com.rennozo.data.Profile;
import com.rennozo.provider.ChannelManager;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.Log;
import com.rennozo.util.WeiboMessages;

import java.util.ArrayList;

class LoadChannelsTask extends BackgroundTask<String, Profile, ArrayList<Profile>> {
	final Channels channels;
	LoadChannelsTask(Channels activity) {
		channels = activity;
	}
	@Override
	protected ArrayList<Profile> doInBackground(String... params) {
		if (Log.D()) Log.d(channels.logTag, "doInBackground");
		ArrayList<Channel> chnls = ChannelManager.getChannels(channels);
		ArrayList<Profile> result = null;
		if (chnls != null) {
			result = new ArrayList<Profile>();
			for (Channel channel : chnls) {
				// A failed fetch keeps the channel's old profile but still adds null to the
				// result, so the result holds one entry per channel.
				Profile profile = WeiboMessages.fetchProfileById(channels, channel, channel.profile.user_id);
				if (profile != null)
					channel.profile = profile;
				result.add(profile);
			}
		}
		return result;
	}
	@Override
	protected void onPostExecute(ArrayList<Profile> result) {
		if (Log.D()) Log.d(channels.logTag, "onPostExecute result = " + result);
		channels.refreshProgress.setVisibility(View.INVISIBLE);
		// Null only when the channel list itself could not be read; failed individual profiles do
		// not trigger the toast.
		if (result != null) {
			channels.channelAdapter.notifyDataSetChanged();
		} else {
			Toast.makeText(channels, R.string.network_exception, Toast.LENGTH_SHORT).show();
		}
	}
}
