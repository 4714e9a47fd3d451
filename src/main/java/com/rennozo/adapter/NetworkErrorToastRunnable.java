package com.rennozo.adapter;

import android.widget.Toast;

import com.rennozo.R;

/**
 * Shows the network-error toast; VerifyTask posts it through runOnUiThread.
 */
class NetworkErrorToastRunnable implements Runnable
{
	final VerifyTask task;
	NetworkErrorToastRunnable(VerifyTask verifyTask)
	{
		this.task = verifyTask;
	}

	@Override
	public void run()
	{
		Toast.makeText(task.callback.owner.parent.adapter.getContext(), R.string.network_exception, Toast.LENGTH_SHORT).show();
	}
}
