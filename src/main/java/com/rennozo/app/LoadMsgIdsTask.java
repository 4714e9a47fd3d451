/*
 * Runs a message search for Search and merges the resulting ids into Search.messageIds.
 * doInBackground asks MessageUtil.searchMessages for ids matching searchKey and drops duplicates.
 * onPostExecute hides the fetch progress. Only while the screen is in message mode does it append
 * ids not already listed and rebuild the list.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.business.MessageUtil;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.Log;

import java.util.ArrayList;

class LoadMsgIdsTask extends BackgroundTask<Void, ArrayList<String>, ArrayList<String>> {
	
	final Search search;
	
	LoadMsgIdsTask(final Search _search) {
		this.search = _search;
	}
	
	@Override
	protected void onPostExecute(ArrayList<String> items) {
	    if(Log.D()) Log.d(search.logTag, "onPostExecute msgids.size() = " + this.search.messageIds.size());
	    this.search.hideFetchProgress();
	    
	    // If userSelect was set during the fetch, the results are dropped, but the progress
	    // indicator is still hidden.
	    if (!this.search.userSelect) {
	        if (this.search.listView.getEmptyView() != null)
	            this.search.listView.getEmptyView().setVisibility(View.GONE);
    		// The instanceof check fails only for a null result, which shows the network error
    		// toast.
    		if (!(items instanceof ArrayList<?>)) {
    			Toast.makeText(this.search, R.string.network_exception, Toast.LENGTH_SHORT).show();
    		} else {
    			for (String id : items) {
    				if (!this.search.messageIds.contains(id)) {
    				    this.search.messageIds.add(id);
    				}
    			}
    			this.search.initMsgList();
    			this.search.refreshMsgList();
    		}
	    }
	}
	
	@Override
	protected ArrayList<String> doInBackground(Void... params) {
	    if(Log.D()) Log.d(search.logTag, "doInBackground");
	    ArrayList<String> list = new ArrayList<String>();
		ArrayList<String> readedIds = MessageUtil.searchMessages(this.search, this.search.searchKey);
		// A null search result yields an empty list rather than null.
		if (null != readedIds) {
		    if(Log.D()) Log.d(search.logTag, "doInBackground queryMessagesForSearch list.size() = " + readedIds.size());
		    for (String mId : readedIds) {
		        if (!list.contains(mId)) {
		            list.add(mId);
		        }
		    }
		}
		return list;
	}
	
}
