/*
 * Loads the channel's followings as pinyin-indexed users and adds to the notices panel those
 * without a notice. doInBackground reads the cached friend list first. Only when that list is
 * empty does it sync one page of followings from panel.nextCursor. onPostExecute hides the
 * progress and empty views, filters by name and notice state, and calls updateViews.
 */
package com.rennozo.followings;

import android.text.TextUtils;
import android.view.View;

import com.rennozo.app.NoticesAddTo;
import com.rennozo.channel.weibo.FollowingsList;
import com.rennozo.channel.weibo.User;
import com.rennozo.data.Channel;
import com.rennozo.data.Member;
import com.rennozo.data.UserWithPinYinHeaderChar;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.Log;
import com.rennozo.util.PinyinUtil;
import com.rennozo.util.WeiboMessages;
import com.rennozo.provider.NoticeCache;
import com.rennozo.storage.CacheStore;

import java.util.ArrayList;

class NoticesFollowingsLoadTask extends BackgroundTask<Void, ArrayList<UserWithPinYinHeaderChar>, ArrayList<UserWithPinYinHeaderChar>> {
	final NoticesFragment panel;
	final Channel channel;
	final NoticesAddTo host;

	NoticesFollowingsLoadTask(NoticesFragment panel, Channel channel, NoticesAddTo host) {
		this.panel = panel;
		this.channel = channel;
		this.host = host;
	}

	@Override
	protected ArrayList<UserWithPinYinHeaderChar> doInBackground(Void... params) {

		if (Log.D()) {
			Log.d(panel.tag, "doInBackground channel = " + channel);
		}

		ArrayList<UserWithPinYinHeaderChar> list = CacheStore.getInstance(host).getFriendsWithPinYin(channel._id);
		// A synced page stores reply.next_cursor so the next call continues from it. A cached list
		// resets nextCursor to 0.
		if (list == null || list.size() == 0) {
			list = new ArrayList<UserWithPinYinHeaderChar>();
			FollowingsList reply = WeiboMessages.syncFollowings(host, channel, channel.profile.user_id, panel.nextCursor);

			if (reply != null) {
				panel.nextCursor = reply.next_cursor;
				ArrayList<User> _list = reply.users;
				if (_list != null) {
					for (User user : _list) {
						String uid = String.valueOf(user.id);

						String name = user.screen_name;
						String pinYin = PinyinUtil.convertToPinyin(host, name);
						String initial = PinyinUtil.convertToInitials(host, name);
						UserWithPinYinHeaderChar uwpyhc = new UserWithPinYinHeaderChar(uid, name, pinYin, initial);
						// contains relies on UserWithPinYinHeaderChar's equals, so duplicates
						// within a page are skipped.
						if (!list.contains(uwpyhc))
							list.add(uwpyhc);
					}
				}
			}
		} else {
			panel.nextCursor = 0;
		}
		return list;
	}

	@Override
	protected void onPostExecute(ArrayList<UserWithPinYinHeaderChar> result) {
		if (Log.D()) {
			Log.d(panel.tag, "onPostExecute result = " + result);
		}
		panel.hideLoadMoreProgress();
		panel.emptyView.setVisibility(View.GONE);
		if (result != null) {
			for (UserWithPinYinHeaderChar user : result) {
				String realName = user.name;
				// Users with an empty name are skipped, as are users whose member already has a
				// cached notice. userNames holds one entry per name, so a second user with the
				// same screen name is dropped.
				if (TextUtils.isEmpty(realName))
					continue;
				String id = user.id;
				Member member = WeiboMessages.getMember(host, channel, id);

				if (NoticeCache.getNoticeForData(host, member) == null) {
					if (!panel.userNames.contains(realName)) {
						panel.userNames.add(realName);
						panel.users.add(user);
					}
				}
			}
		}
		panel.updateViews();
	}
}
