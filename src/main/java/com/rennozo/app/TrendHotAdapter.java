/*
 * Adapter for the hot trends list. The base ArrayAdapter fills the name text view of the row
 * layout, and each item is then rewritten as "#name#" at 20sp with no padding.
 */
package com.rennozo.app;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.channel.weibo.TrendHot;
import com.rennozo.util.Log;

import java.util.List;

class TrendHotAdapter extends ArrayAdapter<TrendHot> {

	/**
	 * Log tag built from the runtime class name.
	 */
	private final String tag = "RennoZo" + "."
			+ getClass().getSimpleName();
	final HotTrends trends;

	public TrendHotAdapter(HotTrends _trends, Context context,
			List<TrendHot> objects) {
		super(context, R.layout.hottrends_row_view, R.id.hottrend_name, objects);
		this.trends = _trends;
		
		if (Log.D())
			Log.d(tag, "SpecialOtherAdapter objects = " + objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (Log.D())
			Log.d(tag, "getView position = " + position);
		// The base class inflates or reuses the row and sets its text from the item's toString;
		// the lines below then replace that text.
		View view = super.getView(position, convertView, parent);

		TrendHot trend = getItem(position);
		if (trend != null) {
			TextView textView = (TextView) view
					.findViewById(R.id.hottrend_name);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
			textView.setPadding(0, 0, 0, 0);
			// For example, "abc" becomes "#abc#".
			textView.setText("#" + trend.name + "#");
		}

		return view;
	}
}
