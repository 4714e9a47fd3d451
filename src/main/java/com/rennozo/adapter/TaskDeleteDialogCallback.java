/*
 * Carries out a confirmed deletion: onOk removes the task from TaskQueueManager, drops its id from
 * the hosting TaskQueueActivity's id list, and then refreshes the adapter. onCancel changes
 * nothing. The adapter's context must be a TaskQueueActivity, or the cast throws
 * ClassCastException.
 */
package com.rennozo.adapter;

import com.rennozo.app.TaskQueueActivity;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.util.IDialogCallback;

class TaskDeleteDialogCallback implements IDialogCallback {
	final TaskDeleteClickListener clickListener;
	
	TaskDeleteDialogCallback(TaskDeleteClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	@Override
	public void onOk() {
		TaskQueueManager.getInstance(clickListener.adapter.getContext()).removeTask(clickListener.taskId);
		
		((TaskQueueActivity)clickListener.adapter.getContext()).getTaskIds().remove(clickListener.taskId);
		clickListener.adapter.notifyDataSetChanged();
	}

	@Override
	public void onCancel() {

	}
}
