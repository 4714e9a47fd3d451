/*
 * Toggles a queued task between paused and resumed from its row button, using the button's own
 * text as the state. With the label "暂停" it pauses the task in TaskQueueManager and switches the
 * label to "恢复". With "恢复" it posts a TaskResumeRunnable on the activity's UI thread, which shows
 * a confirmation dialog. Any other label does nothing.
 */
package com.rennozo.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennozo.app.TaskQueueActivity;
import com.rennozo.data.TaskItem;
import com.rennozo.storage.TaskQueueManager;

class TaskPauseClickListener implements View.OnClickListener {
    /**
     * Kept as fields so that TaskResumeRunnable can reach the task and the row's views through its
     * parent reference.
     */
    final TaskQueueAdapter adapter;
    final String taskId;
    final ProgressBar progressBar;
    final ImageView okImageView;
    final ImageView errorImageView;
    final TaskItem task;


    TaskPauseClickListener(TaskQueueAdapter adapter, String taskId, ProgressBar progressBar,
                           ImageView okImageView, ImageView errorImageView,
                           TaskItem task) {
        this.adapter = adapter;
        this.taskId = taskId;
        this.progressBar = progressBar;
        this.okImageView = okImageView;
        this.errorImageView = errorImageView;
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        TextView tv = (TextView) v;
        if (tv.getText().equals("暂停")) {
            TaskQueueManager.getInstance(adapter.getContext()).pauseTask(taskId);
            tv.setText("恢复");
        } else if (tv.getText().equals("恢复")) {
            ((TaskQueueActivity) adapter.getContext()).runOnUiThread(new TaskResumeRunnable(this, tv));
        }
    }
}
