/*
 * Handles connectivity changes for TaskService. It clears any stored task failure time and
 * re-enables tasks, refreshes the shared network flags, and wakes the task worker when a network
 * is up.
 */
package com.rennozo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rennozo.business.AppStatusUtil;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;

class ConnectivityReceiver extends BroadcastReceiver {
    final TaskService service;

    ConnectivityReceiver(TaskService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log.D()) Log.d(TaskService.TAG, "connectivityChanged.onReceive");

        int errorTime = CommonUtils.getConfigInt(service, "task_run_fail_time", 0);
        // Any nonzero stored value is reset to 0 and tasksEnabled is set true, so every
        // connectivity change clears the recorded failure state.
        if (errorTime != 0) {
            AppStatusUtil.tasksEnabled = true;
            CommonUtils.putConfigInt(service, "task_run_fail_time", 0);
        }

        // This must run before the hasNetwork check below, which reads the flags this call sets.
        service.updateNetworkState();
        if (Log.D()) Log.d(TaskService.TAG, "Connecting changed: hasNetwork=" + AppStatusUtil.hasNetwork + ", hasWifi=" + AppStatusUtil.hasWifi);
        if (AppStatusUtil.hasNetwork) {
            TaskService.sendDelayed(context);
        }
    }
}
