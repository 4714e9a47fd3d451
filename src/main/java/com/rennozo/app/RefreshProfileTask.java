/*
 * Fetches the current channel's profile in the background. On success it stores the profile on the
 * channel and redraws the list; on failure it shows the network message.
 */
package com.rennozo.app;

import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.data.Profile;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.Log;
import com.rennozo.util.WeiboMessages;

class RefreshProfileTask extends BackgroundTask<String, Profile, Profile> {
	final Channels channels;
	RefreshProfileTask(Channels activity) {
		channels = activity;
	}
	@Override
	protected Profile doInBackground(String... params) {
		if (Log.D()) Log.d(channels.logTag, "doInBackground");
		return WeiboMessages.fetchProfileById(channels, channels.currentChannel, channels.currentChannel.profile.user_id);
	}
	@Override
	protected void onPostExecute(Profile result) {
		if (Log.D()) Log.d(channels.logTag, "onPostExecute result = " + result);
		if (result != null) {
			// currentChannel is read again here, so the profile goes to whichever channel is
			// current when the task finishes, and it is skipped if there is none.
			if (channels.currentChannel != null)
				channels.currentChannel.profile = result;
			channels.channelAdapter.notifyDataSetChanged();
		} else {
			Toast.makeText(channels, R.string.network_exception, Toast.LENGTH_SHORT).show();
		}
	}
}
