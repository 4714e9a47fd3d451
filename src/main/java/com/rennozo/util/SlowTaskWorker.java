/*
 * Drains a TaskSyncManager's slow task queue while its running flag is set, saving each entry's
 * TaskItem through TaskQueueManager without running the operation. It sleeps syncInterval when the
 * queue is empty or slow processing is disabled. Nothing is published, so entry callbacks are not
 * invoked here.
 */
package com.rennozo.util;

import com.rennozo.storage.TaskQueueManager;

class SlowTaskWorker extends BackgroundTask<Void, Object, Void> {

	final TaskSyncManager manager;

	SlowTaskWorker(TaskSyncManager manager) {
		this.manager = manager;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (Log.D()) {
			Log.d(TaskSyncManager.TAG, "doInBackground slowtask start");
		}
		for (;;) {
			if (manager.running) {
				if (manager.slowEnabled) {
					TaskEntry entry = manager.pollSlowTask();
					if (entry != null) {
						TaskQueueManager.getInstance(manager.appContext).saveTask(entry.task);
						continue;
					}
				}
				try {
					Thread.sleep(manager.syncInterval);
				} catch (InterruptedException e) {
				}
			} else {
				break;
			}
		}
		
		if (Log.D()) {
			Log.d(TaskSyncManager.TAG, "doInBackground slowtask end");
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (Log.D()) {
			Log.d(TaskSyncManager.TAG, "onPostExecute slowtask");
		}
	}

}
