/*
 * Shows weibo user search results, one row per User: a bold screen name, a follower count, a
 * verified badge and a portrait. getView restyles the row ArrayAdapter inflated or reused and
 * resets the portrait to a placeholder. embedImages then tags the portrait with the profile image
 * URL and queues a load through the shared ResourceLoader when a channel is set. Because
 * embedImages returns false, getView also calls ImageUtils.loadDrawable on the same URL and shows
 * that result when it is not null.
 */
package com.rennozo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.channel.weibo.User;
import com.rennozo.data.Channel;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.ResourceLoader;

import java.util.List;

public class SearchUserAdapter extends ArrayAdapter<User> {
    private final Channel channel;

    private final ResourceLoader imageLoader;

    public SearchUserAdapter(Context context, List<User> data, Channel channel,
            ResourceLoader loader) {
        super(context, R.layout.search_user_row_view, R.id.txt_nickname, data);

        this.channel = channel;
        imageLoader = loader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {

        // Frees images held by the reused row before it is rebound.
        ImageUtils.recycleViewTree((ViewGroup)convertView);

        View view = super.getView(position, convertView, parentView);

        User value = getItem(position);

        // A user with no screen name gets an empty nickname instead of the text ArrayAdapter bound
        // from toString.
        String nickName = "";
        if (value.screen_name != null) {
            nickName = value.screen_name;
        }

        TextView nickTextView = (TextView)view.findViewById(R.id.txt_nickname);

        TextPaint tp = nickTextView.getPaint();
        if (tp != null) {
            tp.setFakeBoldText(true);
        }

        nickTextView.setText(nickName);

        TextView txtTag = (TextView)view.findViewById(R.id.txt_followers);
        // The follower count is formatted into the str_search_followers resource string.
        txtTag.setText(getContext().getResources().getString(R.string.str_search_followers, value.followers_count));

        ImageView imgTag = (ImageView)view.findViewById(R.id.img_v);
        if (value.verified) {
            imgTag.setVisibility(View.VISIBLE);
        } else {
            imgTag.setVisibility(View.GONE);
        }

        ImageView imgPortrait = (ImageView)view.findViewById(R.id.img_portrait);
        // Resetting the placeholder and clearing the tag keeps a reused row from showing the
        // previous user's portrait; the tag is set again only when a load is queued.
        ImageUtils.setImageResourceSafely(imgPortrait, R.drawable.head_icon);
        imgPortrait.setTag(null);

        if (!embedImages(channel, view, value)) {
            String imageUrl = value.profile_image_url;
            Drawable avatar = ImageUtils.loadDrawable(getContext(), imageUrl);
            if (avatar != null) {
                imgPortrait.setImageDrawable(avatar);
            }
        }

        return (view);
    }

    // Queues an asynchronous load of the user's portrait; always reports it as not yet shown.
    private boolean embedImages(Channel channel, View view, User item) {
        if (item != null) {
            String imageUrl = item.profile_image_url;
            // Without a URL or a channel nothing is queued and the tag stays null.
            if (imageUrl != null && channel != null) {
                ImageView imgPortrait = (ImageView)view.findViewById(R.id.img_portrait);
                imgPortrait.setTag(imageUrl);
                imageLoader.addImageTask(channel, imageUrl, 2, imgPortrait, ImageUtils.imageSetter);
            }
        }

        return false;
    }
}
