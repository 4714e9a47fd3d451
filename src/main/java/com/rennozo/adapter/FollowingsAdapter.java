/*
 * Shows a list of user id strings as following rows, filling each row from a cached user profile.
 * getView first lets ArrayAdapter inflate or reuse a row, which puts the id string into the
 * nickname view. It then resolves the id through findUser, which reads the cache store under a key
 * built from the id and copies the stored Profile into a new User. Rows with no cached user get an
 * empty name and description, a male icon and a hidden verified badge. Otherwise the row shows the
 * user's details, and loadPortrait hands the portrait URL to the shared ResourceLoader.
 */
package com.rennozo.adapter;

import android.content.Context;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.channel.weibo.User;
import com.rennozo.data.Channel;
import com.rennozo.data.Profile;
import com.rennozo.storage.CacheStore;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.ResourceLoader;
import com.rennozo.util.WeiboMessages;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class FollowingsAdapter extends ArrayAdapter<String>
{
	/**
	 * Set on every row returned by getView, so each row reports touches to the object passed in as
	 * parent.
	 */
	private final View.OnTouchListener touchListener;
	private final Channel channel;
	private final ResourceLoader loader;

	public FollowingsAdapter(Context context, List<String> followings, Channel channel,
							 View.OnTouchListener parent, ResourceLoader loader)
	{
		super(context, R.layout.following_row_view, R.id.txt_nickname, followings);
		
		this.touchListener = parent;
		this.channel = channel;
		this.loader = loader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Releases images held by the recycled row before ArrayAdapter rebinds it to a new
		// position.
		ImageUtils.recycleViewTree((ViewGroup) convertView);
		View v = super.getView(position, convertView, parent);
		v.setOnTouchListener(this.touchListener);
		
		ImageView imageView = (ImageView) v.findViewById(R.id.img_portrait);
		// Resets the portrait and clears its tag so a reused row does not keep the previous user's
		// picture or URL.
		ImageUtils.setImageResourceSafely(imageView, R.drawable.head_icon);
		imageView.setTag(null);
		
		String id = getItem(position);
		String nickname = "";
		String desc = "";

		// Overwrites the id text that ArrayAdapter placed in the nickname view.
		User user = findUser(id);
		if (user == null)
		{
			TextView txt_nick = ((TextView) v.findViewById(R.id.txt_nickname));
			TextPaint tp = txt_nick.getPaint();
			if (null != tp)
			{
				tp.setFakeBoldText(true);
			}
			txt_nick.setText(nickname);
			((TextView) v.findViewById(R.id.txt_desc)).setText(desc);
			
			ImageView imgViewGender = (ImageView) v
					.findViewById(R.id.img_gender);
			imgViewGender.setVisibility(View.VISIBLE);
			ImageUtils.setImageResourceSafely(imgViewGender, R.drawable.icon_male);
			v.findViewById(R.id.img_v).setVisibility(View.GONE);
		} else
		{
			nickname = user.screen_name != null ? user.screen_name : "";
			desc = user.description != null ? user.description : "";

			TextView txt_nick = ((TextView) v.findViewById(R.id.txt_nickname));
			TextPaint tp = txt_nick.getPaint();
			if (null != tp)
			{
				tp.setFakeBoldText(true);
			}
			txt_nick.setText(nickname);
			((TextView) v.findViewById(R.id.txt_desc)).setText(desc);
			
			ImageView imgViewVipAuth = (ImageView) v.findViewById(R.id.img_v);
			if (user.verified)
				imgViewVipAuth.setVisibility(View.VISIBLE);
			else
				imgViewVipAuth.setVisibility(View.GONE);
			ImageView imgViewGender = (ImageView) v
					.findViewById(R.id.img_gender);
			// A gender code of 1 shows the male icon and 2 the female icon; any other value hides
			// the gender view.
			if(user.convertGender() == 1)
			{
				imgViewGender.setVisibility(View.VISIBLE);
				ImageUtils.setImageResourceSafely(imgViewGender, R.drawable.icon_male);
			}
			else if(user.convertGender() == 2)
			{
				imgViewGender.setVisibility(View.VISIBLE);
				ImageUtils.setImageResourceSafely(imgViewGender, R.drawable.icon_female);
			}else
			{
				imgViewGender.setVisibility(View.GONE);
			}
		
			// The default head icon set here stays visible until the queued task delivers the
			// portrait.
			if (!loadPortrait(channel, v, user))
			{
				ImageUtils.setImageResourceSafely(imageView, R.drawable.head_icon);
			}
		}
		return v;
	}
	
	// Queues the portrait download; the image is set asynchronously, so this always reports false.
	private boolean loadPortrait(Channel channel, View view, User user)
	{
		if (user != null)
		{
			String url = user.profile_image_url;
			if (url != null)
			{
				ImageView imageView = (ImageView) view.findViewById(R.id.img_portrait);
				if (channel != null)
				{
					// The tag records which portrait URL this view is waiting for; getView clears
					// it when the row is rebound.
					imageView.setTag(url);
					loader.addImageTask(channel, url,
							2, imageView,
							ImageUtils.imageSetter);
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns null when the id is null, when the cache has no entry, when the entry converts to a
	 * null Profile, or when conversion throws IOException, which is only printed. Each successful
	 * call builds a new User.
	 */
	public User findUser(String id)
	{
		User item = null;
		if (id == null)
			return item;

		String key = WeiboMessages.userCacheKey(id);

		JsonNode node = CacheStore.getInstance(getContext()).getCache(key);
		if (node != null)
		{
			Profile data = null;
			try
			{
				data = CommonUtils.fromJsonNode(node, Profile.class);
				if (data == null)
				{
					return item;
				}
				item = new User();
				WeiboMessages.copyProfileToUser(data, item);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return item;
	}
}
