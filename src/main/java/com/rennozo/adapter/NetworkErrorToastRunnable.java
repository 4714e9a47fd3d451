package com.rennozo.adapter;

import android.widget.Toast;

import com.rennozo.R;

/**
 * Shows the network-error toast; RerunTask posts it through runOnUiThread.
 */
class NetworkErrorToastRunnable implements Runnable
{
	final RerunTask task;
	NetworkErrorToastRunnable(RerunTask verifyTask)
	{
		this.task = verifyTask;
	}

	@Override
	public void run()
	{
		Toast.makeText(task.callback.owner.parent.adapter.getContext(), R.string.network_exception, Toast.LENGTH_SHORT).show();
	}
}
