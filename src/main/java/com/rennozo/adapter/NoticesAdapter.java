/*
 * Backs a checkable list of users. Each row looks up the user's profile by id, shows the screen
 * name, shows the check image on or off depending on whether the id is in checkedIds, and queues
 * the portrait download. Profiles are read as JSON from the app's cache store, turned into User
 * objects and memoized in userCache. Rows whose profile cannot be found stay blank and get no
 * touch listener. Filtering goes through a filter object made on the first request.
 */
package com.rennozo.adapter;

import android.content.Context;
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
import com.rennozo.util.ImageUtils;
import com.rennozo.util.ResourceLoader;
import com.rennozo.util.WeiboMessages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.JsonNode;

public class NoticesAdapter extends BaseAdapter implements Filterable
{
	/**
	 * Ids shown as checked; getView only reads this list with contains, so the caller's list is
	 * consulted directly and changes to it appear at the next redraw.
	 */
	private ArrayList<String> checkedIds;

	/**
	 * Set to the row's text view in the constructor, so obtainRowView writes there; 0 would treat
	 * the whole row as the TextView.
	 */
	private int textViewId = 0;

	/**
	 * Profiles already read from the store, keyed by user id; only successful lookups are kept, so
	 * a missing profile is looked up again on every call.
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

	private MemberSelectFilter filter;

	public NoticesAdapter(Context context, ArrayList<UserWithPinYinHeaderChar> items,
							   ArrayList<String> checkedIds, Channel channel, ResourceLoader service,
							   View.OnTouchListener touchListener)
	{
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutResId = R.layout.member_row_view;
		this.items = items;
		this.textViewId = R.id.row_text;
		this.channel = channel;
		this.loader = service;
		this.touchListener = touchListener;
		this.checkedIds = checkedIds;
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

	/**
	 * Positions double as ids, so an id names a different user once the list is filtered or
	 * replaced.
	 */
	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Runs on the recycled row before it is refilled.
		ImageUtils.recycleViewTree((ViewGroup) convertView);
		View view = obtainRowView(position, convertView, parent, layoutResId);

		// The placeholder portrait and a cleared tag come first, so a reused row never shows or
		// keeps the previous user's image URL.
		ImageView imageView = (ImageView) view.findViewById(R.id.row_image);
		ImageUtils.setImageResourceSafely(imageView, R.drawable.head_icon);
		imageView.setTag(null);

		TextView tv = (TextView) view
                .findViewById(R.id.row_text);
		UserWithPinYinHeaderChar item = (UserWithPinYinHeaderChar) getItemAt(position);

		// Rows with no item or no cached profile only get empty text. The portrait stays the
		// placeholder, and the check image only loses its user id tag.
		view.setOnTouchListener(null);
		view.findViewById(R.id.check_select).setTag(null);
		if (item == null)
		{
			tv.setText("");
		} else
		{
			String id = ((UserWithPinYinHeaderChar) item).id;
			User user = findUser(id);
			if (user == null)
			{
				tv.setText("");
			} else
			{
				tv.setText(user.screen_name);
				
				ImageView imageCheckbox = (ImageView) view.findViewById(R.id.check_select);
				// The user id is kept on the check image as its tag; rows without a profile had
				// that tag cleared above.
				imageCheckbox.setTag(id);
				if(checkedIds.contains(id))
				{
					ImageUtils.setImageResourceSafely(imageCheckbox, R.drawable.btn_check_on);
				} else
				{
					ImageUtils.setImageResourceSafely(imageCheckbox, R.drawable.btn_check_off);
				}
				
				loadPortrait(channel, view, user);
				// Touches are attached only here, after the row is fully filled for a resolved
				// user.
				view.setOnTouchListener(this.touchListener);
			}
		}
		return view;
	}

	/**
	 * Inflates a row or reuses convertView, then puts the item's id into the text view; getView
	 * overwrites that text with the screen name or an empty string.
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
		String name = (item == null) ? "" : item.id;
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
			this.filter = new MemberSelectFilter(this);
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
				ImageView imageView = (ImageView) view.findViewById(R.id.row_image);
				// A null channel skips the request, leaving the placeholder in place.
				if (channel != null)
				{
					// Tags the view with the requested URL; getView clears the tag before each
					// refill.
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
	 * Returns null for a null id, a profile missing from the store, a null conversion or an
	 * IOException, whose trace is printed. Example: the first call for an id reads the JSON under
	 * WeiboMessages.userCacheKey(id), builds a User and stores it; a second call returns that same
	 * User without touching the store.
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
