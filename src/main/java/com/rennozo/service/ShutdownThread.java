package com.rennozo.service;

import com.rennozo.util.Log;

/**
 * Ends the process shortly after the service has stopped itself, when the user quits completely.
 */
class ShutdownThread extends Thread {

    final TaskService service;

    ShutdownThread(TaskService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        if (Log.D()) Log.d(TaskService.TAG, "ShutdownThread killProcess");
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
