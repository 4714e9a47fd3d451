/*
 * Shows a short toast with a given message, using the adapter context reached through the rerun
 * task's callback chain.
 */
package com.rennozo.adapter;

import android.widget.Toast;

class ErrorToastRunnable implements Runnable
{
	final RerunTask task;
	final String message;
	ErrorToastRunnable(RerunTask verifyTask, String message)
	{
		this.task = verifyTask;
		this.message = message;
	}

	@Override
	public void run()
	{
		Toast.makeText(task.callback.owner.parent.adapter.getContext(), message, Toast.LENGTH_SHORT).show();
	}
}
