package com.rennozo.app;

import android.view.View;
import android.widget.AdapterView;

import com.rennozo.util.Log;

class MessageItemClickListener implements AdapterView.OnItemClickListener {

	final Search search;
	
	MessageItemClickListener(final Search _search) {
		this.search = _search;
	}
	
    @Override
    public void onItemClick(AdapterView<?> parent, View mView, int position,
            long id) {
        if(Log.D()) Log.d(search.logTag, "onItemClick position = " + position + ", msgids.size() = "
				+ this.search.messageIds.size());
		// Rows at or past messageIds.size() lie beyond the messages and trigger fetching more.
		if (position >= this.search.messageIds.size()) {
            this.search.startFetchMore(false);
		} else {
			// messageId is stored even when the row tag matches no action.
			this.search.messageId = (String) this.search.msgAdapter.getItem(position);
			if (Log.D())
				Log.d(search.logTag, "onItemClick currentMsgId = " + this.search.messageId);
			Object tag = mView.getTag();
			// The row's Integer tag picks the action: 2 opens the row's command panel, or the
			// message when the row is already selected, 3 opens the selected user's detail,
			// anything else does nothing.
			if (tag instanceof Integer) {
				int t = ((Integer) tag).intValue();
				switch (t) {
					case 2:
						if (null != this.search.messageId
								&& !this.search.msgAdapter.toggleCommandPanel(mView, this.search.messageId)) {
							this.search.launchViewMessage(this.search.messageId);
						}
						break;
					case 3:
						this.search.launchSelectedUserDetail();
						break;
					default:
						break;
				}
			}
		}
    }

}
