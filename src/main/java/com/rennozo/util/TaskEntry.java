/*
 * Pairs a queued TaskItem with the callback that is told whether it succeeded.
 */
package com.rennozo.util;

import com.rennozo.data.TaskItem;

class TaskEntry {

	public TaskItem task;
	public ResultCallback callback;
	
}
