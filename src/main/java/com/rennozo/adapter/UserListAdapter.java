/*
 * Backs a list of followed users. Each row shows the portrait, the nickname in fake bold, the
 * description, a verified badge and a gender icon, filled from the profile cached for the row's
 * user id. Profiles are read as JSON from the app's cache store, turned into User objects and
 * memoized in userCache, so each resolved id hits the store only once per adapter. Portraits are
 * queued on the ResourceLoader with one callback shared by all instances. Every row gets the same
 * touch listener, and filtering goes through a filter made on the first request.
 */
package com.rennozo.adapter;

import android.content.Context;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.channel.weibo.User;
import com.rennozo.data.Channel;
import com.rennozo.data.Profile;
import com.rennozo.data.UserWithPinYinHeaderChar;
import com.rennozo.storage.CacheStore;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.ImageLoadCallback;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.ResourceLoader;
import com.rennozo.util.WeiboMessages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.JsonNode;

public class UserListAdapter extends BaseAdapter implements Filterable
{

	/**
	 * Static, so one callback object serves every adapter and every portrait request.
	 */
	private static ImageLoadCallback portraitCallback = new PortraitCallback();

	/**
	 * Set to the nickname view in the constructor, so obtainRowView writes there; 0 would treat
	 * the whole row as the TextView.
	 */
	private int textViewId = 0;

	/**
	 * Profiles already read from the store, keyed by user id; only successful lookups are kept, so
	 * an id with no cached profile is looked up again each time its row is drawn.
	 */
	private final HashMap<String, User> userCache = new HashMap<String, User>();

	final String tag = "RennoZo." + this.getClass().getSimpleName();

	private View.OnTouchListener touchListener;

	private int layoutResId;
	private Context context;
	private LayoutInflater inflater;

	/**
	 * The rows shown; getCount treats null as empty, while getItemAt expects it to be set.
	 */
	ArrayList<UserWithPinYinHeaderChar> items;
	ArrayList<UserWithPinYinHeaderChar> originalValues;

	private final Channel channel;
	private final ResourceLoader loader;

	private PinyinUserFilter filter;

	/**
	 * The channel may be null; then loadPortrait requests nothing and rows keep the placeholder
	 * portrait.
	 */
	public UserListAdapter(Context context, ArrayList<UserWithPinYinHeaderChar> items,
							 ArrayList<String> checkedIds, Channel channel, ResourceLoader service,
							 View.OnTouchListener touchListener)
	{
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutResId = R.layout.following_row_view;
		this.items = items;
		this.textViewId = R.id.txt_nickname;
		this.channel = channel;
		this.loader = service;
		this.touchListener = touchListener;
	}

	public Context getContext()
	{
		return context;
	}

	public int getCount()
	{
		return (items == null) ? 0 : items.size();
	}

	public UserWithPinYinHeaderChar getItemAt(int position)
	{
		return items.get(position);
	}

	public Object getItem(int position)
	{
		return getItemAt(position);
	}

	public long getItemId(int position)
	{
		// Positions double as ids, so an id refers to a different user after filtering.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Runs on the recycled row before it is refilled.
		ImageUtils.recycleViewTree((ViewGroup) convertView);
		View view = obtainRowView(position, convertView, parent, layoutResId);
		// Attached before the user lookup, so rows without a profile also receive the listener.
		view.setOnTouchListener(this.touchListener);

		// The placeholder and a cleared tag come first, so a reused row never keeps the previous
		// user's portrait URL.
		ImageView imageView = (ImageView) view.findViewById(R.id.img_portrait);
		ImageUtils.setImageResourceSafely(imageView, R.drawable.head_icon);
		imageView.setTag(null);

		String nickname = "";
		String desc = "";

		UserWithPinYinHeaderChar item = (UserWithPinYinHeaderChar) getItemAt(position);
		// With no item, the texts are blank, the male icon is shown and the badge is hidden; a row
		// whose profile is not cached looks the same.
		if (item == null)
		{
			TextView txt_nick = ((TextView) view
					.findViewById(R.id.txt_nickname));
			TextPaint tp = txt_nick.getPaint();
			if (null != tp)
			{
				tp.setFakeBoldText(true);
			}
			txt_nick.setText(nickname);
			((TextView) view.findViewById(R.id.txt_desc)).setText(desc);

			ImageView imgViewGender = (ImageView) view
					.findViewById(R.id.img_gender);
			ImageUtils.setImageResourceSafely(imgViewGender,
					R.drawable.icon_male);
			imgViewGender.setVisibility(View.VISIBLE);
			view.findViewById(R.id.img_v).setVisibility(View.GONE);
		} else
		{
			String id = ((UserWithPinYinHeaderChar) item).id;
			User user = findUser(id);
			if (user == null)
			{
				TextView txt_nick = ((TextView) view
						.findViewById(R.id.txt_nickname));
				TextPaint tp = txt_nick.getPaint();
				if (null != tp)
				{
					tp.setFakeBoldText(true);
				}
				txt_nick.setText(nickname);
				((TextView) view.findViewById(R.id.txt_desc)).setText(desc);

				ImageView imgViewGender = (ImageView) view
						.findViewById(R.id.img_gender);
				ImageUtils.setImageResourceSafely(imgViewGender,
						R.drawable.icon_male);
				imgViewGender.setVisibility(View.VISIBLE);
				view.findViewById(R.id.img_v).setVisibility(View.GONE);
			} else
			{
				// A null screen name or description becomes an empty string instead of leaving the
				// recycled view's old text.
				nickname = user.screen_name != null ? user.screen_name : "";
				desc = user.description != null ? user.description : "";

				TextView txt_nick = ((TextView) view
						.findViewById(R.id.txt_nickname));
				TextPaint tp = txt_nick.getPaint();
				if (null != tp)
				{
					tp.setFakeBoldText(true);
				}
				txt_nick.setText(nickname);
				((TextView) view.findViewById(R.id.txt_desc)).setText(desc);

				ImageView imgViewVipAuth = (ImageView) view
						.findViewById(R.id.img_v);
				// The badge is set both ways because a recycled row may still show the previous
				// user's badge.
				if (user.verified)
					imgViewVipAuth.setVisibility(View.VISIBLE);
				else
					imgViewVipAuth.setVisibility(View.GONE);
				ImageView imgViewGender = (ImageView) view
						.findViewById(R.id.img_gender);
				// convertGender 1 shows the male icon and 2 the female one; any other value, for
				// example 0, hides the gender icon.
				if (user.convertGender() == 1)
				{
					imgViewGender.setVisibility(View.VISIBLE);
					ImageUtils.setImageResourceSafely(imgViewGender,
							R.drawable.icon_male);
				} else if (user.convertGender() == 2)
				{
					imgViewGender.setVisibility(View.VISIBLE);
					ImageUtils.setImageResourceSafely(imgViewGender,
							R.drawable.icon_female);
				} else
				{
					imgViewGender.setVisibility(View.GONE);
				}
				// loadPortrait reports false every time, so this branch always re-sets the
				// placeholder; the downloaded image is applied later through portraitCallback.
				if (!loadPortrait(channel, view, user))
				{
					ImageUtils.setImageResourceSafely(imageView,
							R.drawable.head_icon);
				}
			}
		}
		return view;
	}

	/**
	 * Inflates a row or reuses convertView, then puts the item's id into the nickname view;
	 * getView overwrites it with the screen name or an empty string.
	 */
	private View obtainRowView(int position, View convertView, ViewGroup parent, int resource)
	{
		View currentView;
		TextView textView;
		if (convertView == null)
		{
			currentView = inflater.inflate(resource, parent, false);
		} else
		{
			currentView = convertView;
		}
		try
		{
			if (this.textViewId == 0)
			{
				textView = (TextView) currentView;
			} else
			{
				textView = (TextView) currentView.findViewById(this.textViewId);
			}
		} catch (ClassCastException e)
		{
			throw new IllegalStateException(
					"ArrayAdapter requires the resource ID to be a TextView", e);
		}
		UserWithPinYinHeaderChar item = getItemAt(position);
		String name = item == null ? "" : item.id;
		if (name instanceof CharSequence)
		{
			textView.setText((CharSequence) name);
		} else
		{
			textView.setText(name.toString());
		}
		return currentView;
	}

	/**
	 * Created on first use and reused afterwards, so one filter instance serves this adapter.
	 */
	public Filter getFilter()
	{
		if (this.filter == null)
		{
			this.filter = new PinyinUserFilter(this);
		}
		return this.filter;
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
				// A null channel skips the request, leaving the placeholder in place.
				if (channel != null)
				{
					imageView.setTag(url);
					loader.addImageTask(channel, url,
							2, imageView,
							portraitCallback);
				}
			}
		}
		return false;
	}

	/**
	 * Returns null for a null id, a missing profile, a null conversion or an IOException. Example:
	 * the first call for an id reads the JSON under WeiboMessages.userCacheKey(id), converts it to
	 * a Profile and copies it into a new User that is memoized; later calls return that User.
	 */
	public User findUser(String id)
	{
		User item = null;
		if (id == null)
			return item;

		item = userCache.get(id);
		if (item == null)
		{
			String key = WeiboMessages.userCacheKey(id);

			JsonNode node = CacheStore.getInstance(getContext()).getCache(key);
			if (node != null)
			{
				Profile data = null;
				try
				{
					data = CommonUtils.fromJsonNode(node,
							Profile.class);
					if (data == null)
					{
						return item;
					}
					item = new User();
					WeiboMessages.copyProfileToUser(data, item);
					userCache.put(id, item);
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return item;
	}
}
