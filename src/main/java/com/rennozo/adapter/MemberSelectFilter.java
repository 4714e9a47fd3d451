/*
 * Filters a NoticesAdapter's user list by a typed query and publishes the matches back into the
 * adapter. On first use it copies adapter.items into adapter.originalValues, so every later query
 * is matched against that full snapshot rather than an already-filtered list. An entry matches
 * when its lowercased name, pinyin or pinyin header contains the lowercased query. Entries without
 * a stored name are resolved through adapter.findUser. publishResults then swaps the result list
 * into adapter.items and notifies observers.
 */
package com.rennozo.adapter;

import android.widget.Filter;

import com.rennozo.channel.weibo.User;
import com.rennozo.data.UserWithPinYinHeaderChar;
import com.rennozo.util.Log;
import com.rennozo.util.PinyinUtil;

import java.util.ArrayList;

class MemberSelectFilter extends Filter
{
	final NoticesAdapter adapter;

	MemberSelectFilter(NoticesAdapter adapter)
	{
		this.adapter = adapter;
	}

	protected Filter.FilterResults performFiltering(CharSequence prefix)
	{
		FilterResults result = new FilterResults();
		// Runs only while no snapshot exists; without it a second query would search only the
		// first query's matches.
		if (adapter.originalValues == null)
		{
			adapter.originalValues = new ArrayList<UserWithPinYinHeaderChar>(
					adapter.items);
			if (Log.D())
			{
				Log.d(adapter.tag, "performFiltering mOriginalValues = "
						+ adapter.originalValues);
			}
		}
		// A null or empty query restores a copy of the full snapshot, leaving the snapshot itself
		// untouched.
		if ((prefix == null) || (prefix.length() == 0))
		{
			ArrayList<UserWithPinYinHeaderChar> list = new ArrayList<UserWithPinYinHeaderChar>(
					adapter.originalValues);
			result.values = list;
			result.count = list.size();
		} else
		{
			// Lowercased because every compared field is lowercased too, making the match
			// case-insensitive.
			String prefixString = prefix.toString().toLowerCase();
			final ArrayList<UserWithPinYinHeaderChar> values = adapter.originalValues;
			final int count = values.size();
			final ArrayList<UserWithPinYinHeaderChar> newValues = new ArrayList<UserWithPinYinHeaderChar>(
					count);
			for (int i = 0; i < count; ++i)
			{
				final UserWithPinYinHeaderChar value = (UserWithPinYinHeaderChar) values
						.get(i);
				final String id = value.id;
				String name_lower = null;
				String namepy_lower = null;
				String pyHeader_lower = null;
				// Entries with no stored name are matched on the cached user's screen name,
				// converted to pinyin on each filtering pass.
				if (value.name == null)
				{
					User user = adapter.findUser(id);
					if (user != null)
					{
						name_lower = user.screen_name.toLowerCase();
						namepy_lower = PinyinUtil
								.convertToPinyin(adapter.getContext(),
										name_lower).toLowerCase();
						pyHeader_lower = PinyinUtil.convertToInitials(
								adapter.getContext(), name_lower).toLowerCase();
					} else
					{
						// Entries whose user is not cached cannot be matched and are left out of
						// the results.
						continue;
					}
				} else
				{
					name_lower = ((UserWithPinYinHeaderChar) value).name.toString().toLowerCase();
					namepy_lower = ((UserWithPinYinHeaderChar) value).namepy.toString().toLowerCase();
					pyHeader_lower = ((UserWithPinYinHeaderChar) value).pyHeader.toString().toLowerCase();
				}

				// Substring, not prefix, match: the query "Li" becomes "li", and a name "Xiao Li"
				// lowercases to "xiao li", which contains it, so the entry is kept.
				if (name_lower.indexOf(prefixString) >= 0
						|| pyHeader_lower.indexOf(prefixString) >= 0
						|| namepy_lower.indexOf(prefixString) >= 0)
					newValues.add(value);
				else
				{
					// Also match the start of any space-separated word in the name.
					String[] tokens = name_lower.split(" ");
					for (String token : tokens)
					{
						if (token.startsWith(prefixString))
						{
							newValues.add(value);
							break;
						}
					}
				}
			}
			if (Log.D())
			{
				Log.d(adapter.tag, "performFiltering newValues.size() = "
						+ newValues.size());
			}

			result.values = newValues;
			result.count = newValues.size();
		}
		return result;
	}

	protected void publishResults(CharSequence constraint,
			Filter.FilterResults results)
	{
		// An empty result invalidates the data set rather than reporting a change.
		adapter.items = ((ArrayList<UserWithPinYinHeaderChar>) results.values);
		if (results.count > 0)
			adapter.notifyDataSetChanged();
		else
			adapter.notifyDataSetInvalidated();
	}
}
