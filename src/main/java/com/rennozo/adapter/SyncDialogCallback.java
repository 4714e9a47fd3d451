package com.rennozo.adapter;

import android.view.View;
import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.util.IDialogCallback;

/**
 * Handles the confirm dialog for a queued task row: OK reruns the task through RerunTask, Cancel
 * resumes it in TaskQueueManager.
 */
class SyncDialogCallback implements IDialogCallback
{
	final TaskResumeRunnable owner;
	SyncDialogCallback(TaskResumeRunnable TaskResumeRunnable)
	{
		owner = TaskResumeRunnable;
	}

	@Override
	public void onOk()
	{
		if (AppStatusUtil.hasNetwork)
		{
			// Status views switch only when progressBar exists; the task runs regardless.
			if (owner.parent.progressBar != null)
			{
				owner.parent.progressBar.setVisibility(View.VISIBLE);
				owner.parent.okImageView.setVisibility(View.GONE);
				owner.parent.errorImageView.setVisibility(View.GONE);
			}

			new RerunTask(this).execute();
		}
		else
		{
			Toast.makeText(owner.parent.adapter.getContext(), R.string.network_exception, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCancel()
	{
		TaskQueueManager.getInstance(owner.parent.adapter.getContext()).resumeTask(owner.parent.taskId);
		owner.textView.setText("暂停");
	}
}
