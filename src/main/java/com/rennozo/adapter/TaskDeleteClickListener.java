/*
 * Opens a confirmation dialog when a task's delete button is clicked; the task is removed only if
 * the user confirms, through TaskDeleteDialogCallback, which reads this listener's adapter and
 * task id.
 */
package com.rennozo.adapter;

import android.view.View;

import com.rennozo.util.CommonUtils;

class TaskDeleteClickListener
        implements View.OnClickListener {

    final TaskQueueAdapter adapter;
    final String taskId;

    TaskDeleteClickListener(TaskQueueAdapter adapter, String taskId) {
        this.adapter = adapter;
        this.taskId = taskId;
    }

    @Override
    public void onClick(View v) {
        CommonUtils.createCustomDialog(adapter.getContext(),
                "系统提示:",
                "是否要删除该任务?",
                new TaskDeleteDialogCallback(this)).show();
    }
}
