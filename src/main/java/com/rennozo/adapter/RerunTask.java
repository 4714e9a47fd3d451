/*
 * Reruns a queued task off the UI thread, then updates its queue entry and the row's status icons.
 * doInBackground returns the adapter's Boolean outcome, or wraps any thrown exception in a
 * WeiboException. onPostExecute branches on that type. Success removes the task from the queue,
 * failure marks it as an error, and an exception also shows a toast.
 */
package com.rennozo.adapter;

import android.view.View;

import com.rennozo.app.TaskQueueActivity;
import com.rennozo.channel.weibo.SinaWeiboErrorCode;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Profile;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.util.BackgroundTask;

class RerunTask extends BackgroundTask<String, Profile, Object>
{

	final SyncDialogCallback callback;
	RerunTask(SyncDialogCallback syncDialogCallback)
	{
		callback = syncDialogCallback;
	}

	@Override
	protected Object doInBackground(String... params)
	{

		Object result = null;
		try
		{
			result = callback.owner.parent.adapter.executeTask(callback.owner.parent.task);
		}
		catch (Exception weiboException)
		{
			// Wrapping every failure leaves onPostExecute with a Boolean or a WeiboException; any
			// other result, including null, changes nothing.
			result = new WeiboException(weiboException);
		}

		return result;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		if (result instanceof Boolean)
		{

			if ((Boolean) result)
			{
				TaskQueueManager.getInstance(callback.owner.parent.adapter.getContext()).removeTask(callback.owner.parent.taskId);

				callback.owner.parent.okImageView.setVisibility(View.VISIBLE);
				callback.owner.parent.errorImageView.setVisibility(View.GONE);
				callback.owner.parent.progressBar.setVisibility(View.GONE);
			}
			else
			{
				TaskQueueManager.getInstance(callback.owner.parent.adapter.getContext()).setErrorTask(callback.owner.parent.taskId);
				callback.owner.parent.errorImageView.setVisibility(View.VISIBLE);
				callback.owner.parent.okImageView.setVisibility(View.GONE);
				callback.owner.parent.progressBar.setVisibility(View.GONE);
			}
		}
		else if (result instanceof WeiboException)
		{
			TaskQueueManager.getInstance(callback.owner.parent.adapter.getContext()).setErrorTask(callback.owner.parent.taskId);
			callback.owner.parent.errorImageView.setVisibility(View.VISIBLE);
			callback.owner.parent.okImageView.setVisibility(View.GONE);
			callback.owner.parent.progressBar.setVisibility(View.GONE);

			int code = ((WeiboException) result).getStatusCode();
			// Status code -1 gets the generic network-error toast; any other code is turned into a
			// detail message.
			if (code == -1)
			{
				((TaskQueueActivity) callback.owner.parent.adapter.getContext()).runOnUiThread(new NetworkErrorToastRunnable(this));
			}
			else
			{
				String errMsg = ((WeiboException) result).getMessage();
				String errboe = null;
				// The error key is the text before the first ':' or before an encoded "%3A", so
				// "abc:details" gives "abc". A separator at index 0, or no separator, falls back
				// to the status code.
				if (errMsg.indexOf(':') > 0)
				{
					errboe = errMsg.substring(0, errMsg.indexOf(':'));
				}
				else if (errMsg.indexOf("%3A") > 0)
				{
					errboe = errMsg.substring(0, errMsg.indexOf("%3A"));
				}

				if (errboe == null || errboe.length() == 0)
				{
					errboe = String.valueOf(((WeiboException) result).getStatusCode());
				}
				String err = SinaWeiboErrorCode.getInstance(callback.owner.parent.adapter.getContext()).getDetailError(errboe);
				((TaskQueueActivity) callback.owner.parent.adapter.getContext()).runOnUiThread(new ErrorToastRunnable(this, err));
			}
		}
	}
}
