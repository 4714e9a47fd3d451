/*
 * Filters the entries of an AtgroupCursorAdapter by a typed prefix, searching a copy of its list
 * taken on the first run. The search runs on Android's filter worker thread, and publishResults
 * swaps the adapter's list on the UI thread. Group entries are always left out of a prefix search.
 * Users match when their lowercased name or pinyin header contains the prefix, and an empty prefix
 * restores every entry.
 */
package com.rennozo.adapter;

import android.widget.Filter;

import com.rennozo.data.Atgroup;
import com.rennozo.data.UserWithPinYinHeaderChar;
import com.rennozo.util.Log;

import java.util.ArrayList;
import java.util.List;

class ProfileMemberFilter extends Filter
{

	final AtgroupCursorAdapter adapter;
	ProfileMemberFilter(AtgroupCursorAdapter adapter)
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
        	// Taken once, so later runs see the list as it was at the first filter and ignore
        	// later changes to adapter.list.
        	adapter.originalValues = new ArrayList<Object>(adapter.list);
            if (Log.D())
            {
                Log.d(AtgroupCursorAdapter.LOG_TAG, "performFiltering mOriginalValues = " + adapter.originalValues);
            }
        }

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
				Log.d(AtgroupCursorAdapter.LOG_TAG, "performFiltering count = " + count);
			}

			ArrayList<Object> newValues = new ArrayList<Object>(count);
			for (int i = 0; i < count; i++)
			{
                if (items.get(i) instanceof Atgroup)
                {
                    // skip
                    continue;
                }

				// Every entry that is not an Atgroup is assumed to be a user, and any other type
				// fails this cast.
				UserWithPinYinHeaderChar user = (UserWithPinYinHeaderChar) items.get(i);
				if (user == null)
				{
					continue;
				}
				String formatNameString = user.name.toString().toLowerCase();
				if (user.pyHeader == null)
				{
					continue;
				}
				String pyHeaderString = user.pyHeader.toString().toLowerCase();
				// Full pinyin is not searched here: prefix "zs" matches a user whose header is
				// "ZS", whatever the name.
				if (formatNameString.indexOf(prefixString) >= 0 || pyHeaderString.indexOf(prefixString) >= 0)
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
				Log.d(AtgroupCursorAdapter.LOG_TAG, "performFiltering newValues.size() = " + newValues.size());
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
		adapter.list = (List<Object>) results.values;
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
