/*
 * Binds each channel row from a cursor whose current record is a Channel object, showing the
 * account name, a logo and four labelled counters. The adapter starts with no cursor, and rows
 * fill in once one is swapped in. The avatar, both side buttons and every counter share one click
 * listener, and each is tagged with the row's Channel. The listener must therefore tell actions
 * apart by view and read the channel from the tag. The trends counter comes from the cached trend
 * list, not from the profile.
 */
package com.rennozo.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.data.Channel;
import com.rennozo.data.Profile;
import com.rennozo.storage.CacheStore;
import com.rennozo.ui.builder.BaseDataCursor;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;

import java.util.ArrayList;

public class ChannelCursorAdapter extends ResourceCursorAdapter
{

    /** Used for logging. */
    private final String tag = "RennoZo." + this.getClass().getSimpleName();

    private final View.OnClickListener clickListener;

    /**
     * By default, Adapter's constructor requires a cursor. However, you can
     * pass in null if you do not have a cursor when you construct your adapter.
     * You can then use swapCursor() to add the cursor later.
     */
	public ChannelCursorAdapter(Context context, int layout, View.OnClickListener listener)
	{
		// Flags 0 turn off automatic requery and content observing, so the data changes only when
		// a new cursor is swapped in.
		super(context, layout, null, 0);
		this.clickListener = listener;
	}

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {

        if (view != null && cursor != null)
        {
            // Null data comes from a cursor that is not a BaseDataCursor and takes the blank-row
            // branch below.
            Channel data = cursorToChannel(cursor);
            if (Log.D())
            {
                Log.d(tag, "bindView data = " + data + ", id = " + (data == null ? null : data._id));
            }

            final ImageView avatarView = (ImageView) view.findViewById(R.id.channel_image);
            final TextView usernameView = (TextView) view.findViewById(R.id.channel_name);
            // With no channel the name is blanked and the logo is set to resource id 0.
            if (data == null)
            {
                usernameView.setText("");

                ImageUtils.setImageResourceSafely(avatarView, 0);
            }
            else
            {
                // A channel with no access token is drawn on a gray background; one with a token
                // gets a transparent background.
                if (data.accessToken == null)
                {
                    view.setBackgroundColor(Color.GRAY);
                }
                else
                {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }

                // username
                usernameView.setText(data.profile.name);

                // logo: a tap opens the account's profile editor
                ImageUtils.setImageResourceSafely(avatarView, R.drawable.weibo);
                avatarView.setTag(data);
                avatarView.setOnClickListener(clickListener);

                // channel button
                View channelButton = view.findViewById(R.id.ll_left);
                channelButton.setTag(data);
                channelButton.setOnClickListener(clickListener);

                channelButton = view.findViewById(R.id.ll_right);
                channelButton.setTag(data);
                channelButton.setOnClickListener(clickListener);

                Profile profile = data.profile;

                Resources res = context.getResources();

                // friends
                TextView friendsView = (TextView) view.findViewById(R.id.txt_friends);
                // Each counter shows its label on one line and its count on the next.
                friendsView.setText(res.getString(R.string.btn_friend) + "\n" + profile.following_count);
                friendsView.setTag(data);
                friendsView.setOnClickListener(clickListener);

                // weibo
                String weiboString = res.getString(R.string.btn_weibo) + "\n" + profile.message_count;
                TextView weiboesView = (TextView) view.findViewById(R.id.txt_weiboes);
                weiboesView.setText(weiboString);
                weiboesView.setTag(data);
                weiboesView.setOnClickListener(clickListener);

                // followers
                String followersString = res.getString(R.string.btn_follower) + "\n" + profile.followers_count;
                TextView followersView = (TextView) view.findViewById(R.id.txt_followers);
                followersView.setText(followersString);
                followersView.setTag(data);
                followersView.setOnClickListener(clickListener);

                // trends
                String trendsCount = getTrendsCount(data._id);
                String trendsString = res.getString(R.string.btn_trend) + "\n" + trendsCount;
                TextView trendsView = (TextView) view.findViewById(R.id.txt_trends);
                trendsView.setText(trendsString);
                trendsView.setTag(data);
                trendsView.setOnClickListener(clickListener);

            }
        }
    }

    private String getTrendsCount(String channelId)
    {
        // Reads through mContext, the context the cursor adapter keeps from construction.
        ArrayList trends = CacheStore.getInstance(mContext).getTrends(channelId);
        if (Log.D())
        {
            Log.d(tag, "getTrendsCount list = " + trends);
        }

        // A missing cache list counts as zero trends; otherwise the count is the list size as a
        // decimal string.
        return trends == null ? new StringBuilder().append("").append("0").toString()
                             : new StringBuilder().append("").append(String.valueOf(trends.size())).toString();
    }

    private Channel cursorToChannel(Cursor cursor)
    {
        // The current data must be a Channel, because any other record type fails this cast.
        BaseDataCursor cur = BaseDataCursor.unwrap(cursor);
        return cur == null ? null : (Channel) cur.getCurrentData();
    }
}
