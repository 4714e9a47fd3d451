/*
 * Delayed check posted by MessageAdapter for an unread row. It reports the item read once the row
 * is on screen, retrying every second until then. It stops when the row's messageRow tag no longer
 * names that item.
 */
package com.rennozo.adapter;

import android.view.View;

import com.rennozo.R;

class ReadReportTask implements Runnable
{
	final MessageAdapter adapter;
	private final View row;
	private final String itemId;
	
	public ReadReportTask(MessageAdapter adapter, View row, String itemId)
	{
		this.adapter = adapter;
		this.row = row;
		this.itemId = itemId;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		if (!itemId.equals(row.getTag(R.id.messageRow)))
		{
			return;
		}
		
		if (row.isShown())
		{
			adapter.loader.addFastFetchTask("read_" + itemId, itemId, adapter.owner.markReadCallback);
		} 
		else
		{
			row.postDelayed(this, 1000); // loop every second
		}
	}
	
}
