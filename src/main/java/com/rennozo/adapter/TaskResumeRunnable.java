/*
 * Runs on the UI thread after a resume click and shows a confirmation dialog; its
 * SyncDialogCallback receives this runnable and so reaches the pause listener and the label view.
 */
package com.rennozo.adapter;

import android.widget.TextView;

import com.rennozo.util.CommonUtils;

class TaskResumeRunnable
        implements Runnable {

    final TextView textView;
    final TaskPauseClickListener parent;

    TaskResumeRunnable(TaskPauseClickListener parent, TextView textView) {
        this.parent = parent;
        this.textView = textView;
    }

    @Override
    public void run() {
        CommonUtils.createCustomDialog(parent.adapter.getContext(),
                "系统提示:",
                "是否要立即发送?",
                new SyncDialogCallback(this)).show();
    }
}
