/*
 * Adapter that shows each string in a single-text row layout.
 */
package com.rennozo.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennozo.R;

import java.util.List;

class StringListAdapter extends ArrayAdapter<String> {

	final CommentMessage owner;
	
	public StringListAdapter(CommentMessage owner, Context context, List<String> data) {
		super(context, R.layout.text_row_view, R.id.row_text_only, data);
		this.owner = owner;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// ArrayAdapter recycles the view and already binds the text from toString. The next lines
		// set the same text explicitly.
		View row = super.getView(position, convertView, parent);
		String data = getItem(position);
		TextView tv = (TextView) row.findViewById(R.id.row_text_only);
		tv.setText(data);
		return row;
	}
}
