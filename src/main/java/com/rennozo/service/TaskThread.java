package com.rennozo.service;

import android.os.SystemClock;

import com.rennozo.business.AppStatusUtil;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;

/**
 * Worker that drains the service's task queue. It stops when a stop or restart is signalled, when
 * the app leaves the background state, when the queue is empty, or when the head task is not yet
 * due.
 */
class TaskThread extends Thread {

    final TaskService service;

    TaskThread(TaskService service) {
        this.service = service;
    }
    
    // run all scheduled tasks in a loop
    @Override
    public void run() {
    	// the timestamp for next carry out task,SystemClock.elapsedRealtime()为系统做完boot后到当前的时间，包括休眠的时间。（虽然小于当前时间，但很够用了）

    	if (Log.D()) {
    		Log.d(TaskService.TAG, "TaskThread run");
    	}

    	for (;;) {
    		// The quitMode checks come before any queue work, so a pending stop or restart
    		// always wins over running tasks.
    		if(AppStatusUtil.quitMode==2)
    		{
        		service.cancelAndStop();
        		break;
    		}
    		if(AppStatusUtil.quitMode==1)
    		{
    			service.restartProcess();
    			break;
    		}
    		boolean shouldRestart =  service.shouldRestart();
    		if(shouldRestart)
    		{
    			service.restartProcess();
    			break;
    		}
    		if(!AppStatusUtil.hasNetwork)
    		{
    			//app启动前不需要运行任务
    			break;
    		}
    		// While the app is visible, this polls every 3 s without touching the queue. It leaves
    		// only when a restart is signalled or hasNetwork turns false.
    		if(AppStatusUtil.isAppVisible)
    		{
    			//app可见的时候只需要检查一下状态就可以了
    			try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
    			continue;
    		}
    		//从TaskQueue中取出任务
    		QueuedTask qt = service.peekFirstTask();
    		if (qt == null) {
    			break;
    		}
    				
    		//还没到执行时间，就设下一个闹钟并退出
    		long delta = qt.nextTick - SystemClock.elapsedRealtime();
    		if (delta > 0) {
    			if (Log.D()) {
    				Log.d(TaskService.TAG, "before scheduleDelay delta=" + delta);
    			}
    			// Returning skips the clearWorkThread call at the end of run(), so it is done here
    			// before arming the delay.
    			service.clearWorkThread();
    			service.scheduleDelay(qt.nextTick);
    			return;
    		}

    		// queue head task is scheduled to run, exec it
    		runTask(qt);
    	}
    	service.clearWorkThread();
    }


    private void runTask(QueuedTask qt) {
    	if (Log.D()) {
    		Log.d(TaskService.TAG, "runTask id=" + qt.id);
    	}

    	Task task = qt.task;
    	// A queued task may carry no instance; it is loaded on demand, and a failed load drops it
    	// from the queue.
    	if (task == null) {
    		task = service.loadTask(qt);
    	}

    	// load task fails, remove it
    	if (task == null) {
    		if (Log.D()) {
    			Log.d(TaskService.TAG, "runTask task= null removeTask" + qt.id);
    		}
    		service.removeQueuedTask(qt);
    		
    	} else {
    		//检查任务是否需要Wifi下运行
			if (task.requireWifi() && !AppStatusUtil.hasWifi) //needwifi but no wifi
			{
				// try run later
				long nextTick = SystemClock.elapsedRealtime() + task.getSuccInterval();
				qt.updateNextTick(nextTick);
				service.requeueTask(qt);
				return;
			}

    		//检查设置
    		if(task.requireWifi() && !CommonUtils.getDefaultBoolean(service, "checkbox_preference_wifi", true)) 
    		{
    			if(Log.D())
    				Log.d(TaskService.TAG, "Auto download in wifi closed");
    			long nextTick = SystemClock.elapsedRealtime() + task.getSuccInterval();
				qt.updateNextTick(nextTick);
				service.requeueTask(qt);
    			return;
    		}
    		
    		//如果停止提示，看一下是不是到了该检查的时候了。
    		if(!AppStatusUtil.tasksEnabled)
    		{
    			// failtime is wall-clock millis, unlike nextTick. 1800000 ms keeps notifications
    			// paused for 30 minutes after the last pause began.
    			long failtime = CommonUtils.getConfigLong(service, "task_run_fail_sleeptime", 0L);
    			if(System.currentTimeMillis()-failtime>1800000L)
    			{
    				AppStatusUtil.tasksEnabled = true;
    				CommonUtils.putConfigInt(service, "task_run_fail_time", 0);
    			}
    			else
    			{
    				//不运行，等待下次
    				long nextTick = task.getSuccInterval() + SystemClock.elapsedRealtime();
    				qt.updateNextTick(nextTick);
    				service.requeueTask(qt);
    				return;
    			}
    		}

    		if (task.run(service)) {
    			// task runs successfully
    			long interval = task.getSuccInterval();
    			if (interval == 0) {
    				// if interval is 0, this task only run once, do not schedule it again
    				service.removeQueuedTask(qt);
    				return;
    			}

    			// schedule next run
    			long nextTick = interval + SystemClock.elapsedRealtime();
    			qt.updateNextTick(nextTick);
        		service.requeueTask(qt);

    		} else {
    			//需要WIFI的任务，失败了次数多了，就直接停止任务了
    			if (task.requireWifi()) {
    				// Only wifi tasks count failures, and success never resets the count. Once the
    				// stored count exceeds 10 (the 12th failure), notifications pause and counting
    				// stops. The count is reset only when the pause ends.
    				int times = CommonUtils.getConfigInt(service, "task_run_fail_time", 0);
    				if (times > 10) {
    					AppStatusUtil.tasksEnabled = false;
    					CommonUtils.putConfigLong(service, "task_run_fail_sleeptime", System.currentTimeMillis());
    				} else {
    					times++;
    					CommonUtils.putConfigInt(service, "task_run_fail_time", times);
    				}
    			}

    			// task fails, depending on the task
    			long interval = task.getFailInterval();
    			long nextTick = interval + SystemClock.elapsedRealtime();
    			qt.updateNextTick(nextTick);
        		service.requeueTask(qt);
    		}
    	}
    }

}
