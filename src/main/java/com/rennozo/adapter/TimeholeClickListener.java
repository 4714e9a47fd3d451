/*
 * Click handler for a row's timehole text. It shows the row's progress bar and queues a slow
 * fetch, keyed by the message id, for the gap's timehole. The owner's moreOnlineCallback receives
 * the result.
 */
package com.rennozo.adapter;

import android.view.View;
import android.widget.ProgressBar;

import com.rennozo.data.Timehole;
import com.rennozo.data.UMessage;
import com.rennozo.util.Log;

class TimeholeClickListener implements View.OnClickListener
{
	final ProgressBar progressBar;
	final Timehole timehole;
	final UMessage message;
	final MessageAdapter adapter;

	TimeholeClickListener(MessageAdapter adapter, ProgressBar progressBar, UMessage message, Timehole timehole)
	{
		this.adapter = adapter;
		this.progressBar = progressBar;
		this.message = message;
		this.timehole = timehole;
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v)
	{
		// A visible bar means a fetch is already queued, so repeated taps add nothing; getView
		// resets the bar to INVISIBLE each time the row is bound.
		if (progressBar.getVisibility() == View.INVISIBLE)
		{
			progressBar.setVisibility(View.VISIBLE);
			if (Log.D()) Log.d(MessageAdapter.TAG, "find timehole position=" + adapter.position + " msg=" + message.body);
			adapter.loader.addSlowFetchTask(message._id, timehole, adapter.owner.moreOnlineCallback);
		}
	}
}
