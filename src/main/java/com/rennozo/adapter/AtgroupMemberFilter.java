/*
 * Filters the adapter's entries by a typed prefix on Android's filter worker thread and hands the
 * result back on the UI thread. The first run copies items into originalValues, and each run
 * searches that copy, so both narrowing and widening the prefix start from the full list. An empty
 * prefix restores a copy of all entries. Otherwise only users whose name, pinyin header or full
 * pinyin contains the lowercased prefix are kept.
 */
package com.rennozo.adapter;

import android.widget.Filter;

import com.rennozo.data.UserWithPinYinHeaderChar;
import com.rennozo.util.Log;

import java.util.ArrayList;
import java.util.List;

class AtgroupMemberFilter extends Filter
{

	final AtgroupMemberAdapter adapter;

	AtgroupMemberFilter(AtgroupMemberAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	protected FilterResults performFiltering(CharSequence prefix)
	{
		// Initiate our results object
		FilterResults results = new FilterResults();

		// Keep a copy of the unfiltered values on first use
        if (adapter.originalValues == null)
        {
        	adapter.originalValues = new ArrayList<Object>(adapter.items);
            if (Log.D())
            {
                Log.d(adapter.tag, "performFiltering mOriginalValues = " + adapter.originalValues);
            }
        }

		// A null or empty prefix keeps every entry, non-user entries included.
		if (prefix == null || prefix.length() == 0)
		{
            ArrayList<Object> list = new ArrayList<Object>(adapter.originalValues);
            results.values = list;
            results.count = list.size();
		}
		else
		{
			String prefixString = prefix.toString().toLowerCase();

			// Get all strings that match
			ArrayList<Object> items = adapter.originalValues;
			int count = items.size();
			if (Log.D())
			{
				Log.d(adapter.tag, "performFiltering count = " + count);
			}

			ArrayList<Object> newValues = new ArrayList<Object>(count);
			for (int i = 0; i < count; i++)
			{
                if (!(items.get(i) instanceof UserWithPinYinHeaderChar))
                {
                    continue;
                }

				UserWithPinYinHeaderChar user = (UserWithPinYinHeaderChar) items.get(i);
				if (user == null)
				{
					continue;
				}
				String formatNameString = user.name.toString().toLowerCase();
				// A user without a pinyin header is dropped even when its name would match.
				if (user.pyHeader == null)
				{
					continue;
				}
				String pyheaderString = user.pyHeader.toString().toLowerCase();
				String namepyString = user.namepy.toString().toLowerCase();
				// Example: name "Li Lei", header "LL", pinyin "lilei" and prefix "LIL": neither
				// "li lei" nor "ll" contains "lil", but "lilei" does, so the user is kept.
				if (formatNameString.indexOf(prefixString) >= 0 || pyheaderString.indexOf(prefixString) >= 0 || namepyString.indexOf(prefixString) >= 0)
				{
					newValues.add(user);
				}
				else
				{
					String[] strings = formatNameString.split(" ");
					for (String string : strings)
					{
						if (string.startsWith(prefixString))
						{
							newValues.add(user);
							break;
						}
					}
				}
			}

			if (Log.D())
			{
				Log.d(adapter.tag, "performFiltering newValues.size() = " + newValues.size());
			}
			results.values = newValues;
			results.count = newValues.size();
		}

		return results;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results)
	{

		// Now we have to inform the adapter about the new list filtered
		adapter.items = (List<Object>) results.values;
		// An empty result invalidates the view instead of only refreshing it.
		if (results.count > 0)
		{
			adapter.notifyDataSetChanged();
		}
		else
		{
			adapter.notifyDataSetInvalidated();
		}

	}
}
