/*
 * Closes TaskQueueActivity by calling finish when the attached close view is clicked.
 */
package com.rennozo.app;

import android.view.View;

class TaskQueueCloseListener implements View.OnClickListener {

	final TaskQueueActivity taskQueue;
	
	TaskQueueCloseListener(final TaskQueueActivity _taskQueue) {
		this.taskQueue = _taskQueue;
	}
	
	@Override
	public void onClick(View v) {
		this.taskQueue.finish();
	}
}
