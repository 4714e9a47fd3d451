/*
 * Inserts the tapped trend suggestion into the owner's text and then hides the suggestion list.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.AdapterView;

import com.rennozo.util.Log;

class SuggestionClickListener implements AdapterView.OnItemClickListener {

	final CommentMessage owner;
	
	SuggestionClickListener(CommentMessage owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (Log.D()) {
			Log.d(owner.logTag, "onListItemClick");
		}
		// The position is used directly as an index into the trend adapter.
		String list = (String) owner.trendAdapter.getItem(position);
		owner.insertTrend(list);
		owner.trendList.setVisibility(View.GONE);
	}
}
