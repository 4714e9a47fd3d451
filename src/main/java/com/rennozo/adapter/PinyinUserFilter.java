/*
 * Narrows a UserListAdapter's user entries to those matching a search query and writes the result
 * into the adapter. The first filtering pass keeps a copy of adapter.items in
 * adapter.originalValues, and every pass searches that copy, so the full list can always be
 * restored. A null or empty query returns all entries. Otherwise each entry's lowercased name,
 * pinyin or pinyin header must contain the lowercased query. Entries lacking a name fall back to
 * adapter.findUser and are dropped when no user is found. publishResults installs the list and
 * notifies the adapter.
 */
package com.rennozo.adapter;

import android.widget.Filter;

import com.rennozo.channel.weibo.User;
import com.rennozo.data.UserWithPinYinHeaderChar;
import com.rennozo.util.Log;
import com.rennozo.util.PinyinUtil;

import java.util.ArrayList;

class PinyinUserFilter extends Filter
{
	final UserListAdapter adapter;

	PinyinUserFilter(UserListAdapter adapter)
	{
		this.adapter = adapter;
	}

	protected Filter.FilterResults performFiltering(CharSequence prefix)
	{
		FilterResults result = new FilterResults();
		// Taken once and never refreshed here, so later changes to adapter.items are not seen by
		// this filter.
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
		// Returns a copy so the filtered list can be changed without altering the snapshot.
		if ((prefix == null) || (prefix.length() == 0))
		{
			ArrayList<UserWithPinYinHeaderChar> list = new ArrayList<UserWithPinYinHeaderChar>(
					adapter.originalValues);
			result.values = list;
			result.count = list.size();
		} else
		{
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
				// Entries with a stored name use their precomputed pinyin fields; the others
				// derive pinyin from the cached screen name.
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
						// Entries whose user cannot be found are skipped, so they never appear
						// while a query is active.
						continue;
					}
				} else
				{
					name_lower = ((UserWithPinYinHeaderChar) value).name.toString().toLowerCase();
					namepy_lower = ((UserWithPinYinHeaderChar) value).namepy.toString().toLowerCase();
					pyHeader_lower = ((UserWithPinYinHeaderChar) value).pyHeader.toString().toLowerCase();
				}

				// For example, the query "An" becomes "an" and matches the name "Anna" (lowercased
				// "anna") through the first check.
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
		// Empty results call notifyDataSetInvalidated; any match calls notifyDataSetChanged.
		adapter.items = ((ArrayList<UserWithPinYinHeaderChar>) results.values);
		if (results.count > 0)
			adapter.notifyDataSetChanged();
		else
			adapter.notifyDataSetInvalidated();
	}
}
