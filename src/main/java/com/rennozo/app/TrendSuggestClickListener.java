/*
 * When an entry in the trend suggestion list is tapped, the chosen name goes to setAtName and the
 * list is hidden.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.AdapterView;

import com.rennozo.util.Log;

class TrendSuggestClickListener implements AdapterView.OnItemClickListener {
	
	final NewMessage message;
	
	TrendSuggestClickListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos,
			long id) {
		if (Log.D() ) {
			Log.d(message.logTag, "onListItemClick");
		}
		// Items are cast to String, so suggestAdapter must hold strings.
		String name = (String) message.suggestAdapter.getItem(pos);
		
		message.setAtName(name);
		message.suggestList.setVisibility(View.GONE);
	}
}
