/*
 * Shows a list of mixed entries as rows with a name and a check image, and marks a user as checked
 * when its name matches an entry in the caller's checked list. Rows are inflated once and reused.
 * Each row and its image are tagged with the bound entry, so the single touch listener passed in
 * can tell which entry was touched. Filtering goes through AtgroupMemberFilter, which copies items
 * into originalValues on first use and then replaces items with each result.
 */
package com.rennozo.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.data.UserWithPinYinHeaderChar;
import com.rennozo.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class AtgroupMemberAdapter extends BaseAdapter implements Filterable
{
	/** Used for logging. */
	final String tag = "RennoZo." + this.getClass().getSimpleName();

	private Context context;

	/** Used for inflating standard layouts. */
	private LayoutInflater inflater;

	/** The id of the layout resource to inflate. */
	private int layoutResId;

	private final View.OnTouchListener touchListener;

	private AtgroupMemberFilter filter;

	/**
	 * Null until the first filter run, then the unfiltered list that every later filter searches.
	 */
	ArrayList<Object> originalValues;

	/** The items shown as checked. */
	private List<Object> checkedItems;

	/** The list of items this adapter maps to its views. */
	List<Object> items;

	public AtgroupMemberAdapter(Context context, List<Object> list, List<Object> checked, View.OnTouchListener tListener)
	{
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutResId = R.layout.atgroupfilter_row_view;
		this.items = list;
		this.touchListener = tListener;
		this.checkedItems = checked;
	}

	public int getCount()
	{
		// A null list counts as empty.
		return items == null ? 0 : items.size();
	}

	public Object getItem(int pos)
	{
		return items.get(pos);
	}

	public long getItemId(int pos)
	{
		return pos;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewGroup container = (ViewGroup) convertView;
		ImageUtils.recycleViewTree(container);
		convertView = obtainRowView(position, convertView, parent, layoutResId);

		ImageView imageView = (ImageView) convertView.findViewById(R.id.atgroup_member_name);
		TextView textView = (TextView) convertView.findViewById(R.id.txt_name);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

		Object obj = getItem(position);
		if (obj instanceof UserWithPinYinHeaderChar)
		{
			UserWithPinYinHeaderChar member = (UserWithPinYinHeaderChar) obj;
			textView.setText(member.name);

			// Checked state is matched by display name, so users with the same name are checked
			// together.
			if (isChecked(member.name))
			{
				ImageUtils.setBackgroundResourceSafely(imageView, R.drawable.btn_check_on);
			}
			else
			{
				ImageUtils.setBackgroundResourceSafely(imageView, R.drawable.btn_check_off);
			}
		}

		// Both views carry the entry so the shared touch listener can recover it from either one.
		imageView.setTag(obj);
		convertView.setTag(obj);
		convertView.setOnTouchListener(touchListener);

		return convertView;
	}

	private boolean isChecked(String member)
	{
		if (checkedItems != null)
		{
			int size = checkedItems.size();
			if (size != 0)
			{
				for (int i = 0; i < size; i++)
				{
					// Checked entries are compared through toString(), so they may be names or any
					// object whose string form equals the name.
					String item = checkedItems.get(i).toString();
					if (item.equals(member))
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	private View obtainRowView(int position, View convertView, ViewGroup parent, int row_layout)
	{
		if (convertView == null)
		{
			convertView = inflater.inflate(row_layout, parent, false);
		}

		return convertView;
	}

	@Override
	public Filter getFilter()
	{
		// Created once and kept, so every caller shares the same filter.
		if (filter == null)
		{
			filter = new AtgroupMemberFilter(this);
		}
		return filter;
	}
}
