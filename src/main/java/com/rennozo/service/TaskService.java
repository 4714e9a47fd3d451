/*
 * Keeps a persistent queue of background tasks sorted by due tick on the elapsed-realtime clock.
 * Static helpers send action intents to onStartCommand, which adds, removes or rebases tasks and
 * starts at most one TaskThread, handing it this service. Task info strings live in task_prefs and
 * JSON states in task_state_prefs under the same id. restoreQueue rebuilds the queue from both
 * files in onCreate. Package-level methods such as loadTask, peekFirstTask, requeueTask,
 * scheduleDelay and clearWorkThread are open to code in this package. The service also registers
 * receivers for connectivity, new-message and auth-error broadcasts and posts their notifications.
 */
package com.rennozo.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.SystemClock;

import com.rennozo.Messages;
import com.rennozo.R;
import com.rennozo.app.Followers;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.business.TaskManager;
import com.rennozo.data.Channel;
import com.rennozo.init.VideoUrlResolver;
import com.rennozo.provider.ChannelManager;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;
import com.rennozo.util.TaskSyncManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.codehaus.jackson.JsonNode;

public class TaskService extends Service implements TaskMarker {

    /**
     * The receivers in this package also use this as their log tag.
     */
    static final String TAG = "RennoZo." + TaskService.class.getSimpleName();

    /**
     * Maps each task id to its task info string. startTask writes it, and restoreQueue and
     * loadTask read it back.
     */
    private SharedPreferences prefs;
    /**
     * Maps each task id to its JSON state text. Every key here becomes a queue entry when the
     * service is created.
     */
    private SharedPreferences statePrefs;

    private AlarmManager alarmManager;

    /**
     * Sorted by ascending nextTick, so index 0 is the next task due. Insertions and removals go
     * through synchronized methods.
     */
    private final Vector<QueuedTask> queue = new Vector<QueuedTask>();
    /**
     * Elapsed-realtime tick of the last checkQueue run that passed the throttle. A value of 0
     * means none yet, so the first check always runs.
     */
    private long lastQueueCheck = 0;

    /**
     * Non-null while a worker has been started and not yet cleared. startWorkThread only creates a
     * worker when this is null.
     */
    private volatile TaskThread workThread;

    /**
     * Each receiver holds this service. They are registered in onCreate and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
    private final BroadcastReceiver newMessageReceiver = new NewMessageReceiver(this);
    private final BroadcastReceiver oauthErrorReceiver = new OauthErrorReceiver(this);

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService.
        return null;
    }

    /**
     * Asks onStartCommand to create or reschedule the task described by taskInfo, due delay
     * milliseconds from now.
     */
    public static void startTaskAction(Context context, String taskInfo, long delay) {
        if (Log.D()) Log.d(TAG, "actionStart taskInfo = " + taskInfo);
        Intent intent = new Intent(context, TaskService.class);
        intent.setAction("com.rennozo.START");
        intent.putExtra("ExtraTaskInfo", taskInfo);
        intent.putExtra("ExtraTaskDelay", delay);
        context.startService(intent);
    }

    /**
     * Asks the service to drop every queued task whose channelId matches, together with both
     * stored strings for each.
     */
    public static void removeTaskAction(Context context, String channelId) {
        if (Log.D()) Log.d(TAG, "actionRemove");
        Intent intent = new Intent(context, TaskService.class);
        intent.setAction("com.rennozo.REMOVE");
        intent.putExtra("ExtraChannelID", channelId);
        context.startService(intent);
    }

    /**
     * Makes the service rebase all queued due ticks onto the current clock and then start the
     * worker.
     */
    public static void sendOnBoot(Context context) {
        if (Log.D()) Log.d(TAG, "actionOnBoot");
        Intent intent = new Intent(context, TaskService.class);
        intent.setAction("com.rennozo.ONBOOT");
        context.startService(intent);
    }

    /**
     * Wakes the worker. The alarm set by scheduleDelay sends this same action.
     */
    public static void sendDelayed(Context context) {
        if (Log.D()) Log.d(TAG, "actionDelayed");
        Intent intent = new Intent(context, TaskService.class);
        intent.setAction("com.rennozo.DELAYED");
        context.startService(intent);
    }

    /**
     * Clears the accumulated notification text and runs checkQueue. The alarm armed before a
     * process restart sends this action.
     */
    public static void sendInitCheck(Context context) {
        if (Log.D()) Log.d(TAG, "actionInitCheck");
        Intent intent = new Intent(context, TaskService.class);
        intent.setAction("com.rennozo.CHKINIT");
        context.startService(intent);
    }

    /**
     * onStartCommand handles this exactly like DELAYED.
     */
    public static void sendQuit(Context context) {
        if (Log.D()) Log.d(TAG, "actionQuit");
        Intent intent = new Intent(context, TaskService.class);
        intent.setAction("com.rennozo.QUIT");
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Log.D()) Log.d(TAG, "onCreate");

        VideoUrlResolver.updateMainBundle(this);

        prefs = getSharedPreferences("task_prefs", MODE_PRIVATE);
        statePrefs = getSharedPreferences("task_state_prefs",  MODE_PRIVATE);

        alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);

        // The flags are set first because startWorkThread refuses to start a worker without
        // hasNetwork.
        updateNetworkState();

        // The queue is rebuilt before the receivers are registered, so their callbacks see the
        // restored entries.
        restoreQueue();

        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(newMessageReceiver, new IntentFilter("RENNOZO.aciton_newmessage"));
        registerReceiver(oauthErrorReceiver, new IntentFilter("RENNOZO.aciton_oautherror"));

        // Only a non-empty restored queue gets rebased and a worker. An empty queue leaves the
        // service idle until an action arrives.
        if (queue.size() > 0) {
            adjustQueueOnBoot();

            startWorkThread();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Log.D()) Log.d(TAG, "onDestroy");

        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(newMessageReceiver);
        unregisterReceiver(oauthErrorReceiver);
    }

    private void restoreQueue() {
        if (Log.D()) Log.d(TAG, "initQueue");
        // Each key in task_state_prefs is one task. The matching info string in prefs supplies the
        // channel id.
        Map<String, String> states = (Map<String, String>) statePrefs.getAll();
        if (states != null) {
            Set<String> keys = states.keySet();
            for (String id : keys) {
                if (Log.D()) Log.d(TAG, id);
                String state = states.get(id);
                String taskInfo = prefs.getString(id, null);
                long nextTick;
                String channelId;
                JsonNode stateObj;
                JsonNode taskObj;
                // If either string fails to parse, the entry is logged and skipped but stays in
                // both preference files.
                try {
                    stateObj = CommonUtils.parseJson(state);
                    taskObj = CommonUtils.parseJson(taskInfo);
                    // A state without nextTick gets 0, which sorts it ahead of any real tick.
                    nextTick = CommonUtils.getJsonLong(stateObj, "nextTick", 0L);
                    channelId = CommonUtils.getJsonString(taskObj, "channelId", null);
                } catch (IOException e) {
                    Log.e(TAG, "invalid task state or taskInfo", e);
                    continue;
                }
                // The Task object is left null here; loadTask can build it later from the stored
                // info.
                QueuedTask queuedTask = new QueuedTask();
                queuedTask.channelId = channelId;
                queuedTask.nextTick = nextTick;
                queuedTask.id = id;
                queuedTask.taskState = stateObj;
                // kept in nextTick order; tasks due at the same tick all stay
                enqueueTask(queuedTask);
                if (Log.D()) Log.d(TAG, "" + queue.size());
            }
        }
    }

    /**
     * Shifts every due tick by the same amount so the first entry becomes due now and the gaps
     * between entries are kept. Each updated state is saved.
     */
    private void adjustQueueOnBoot() {
        if (Log.D()) Log.d(TAG, "adjustQueueOnBoot");
        if (queue.size() > 0) {
            long nowTick = SystemClock.elapsedRealtime();
            QueuedTask firstTask = queue.get(0);
            long deltaTick = firstTask.nextTick;
            for (QueuedTask qt : queue) {
                // Example: with a first tick of 5000 and now at 200, an entry at 8000 becomes 8000
                // - 5000 + 200 = 3200. Ticks saved before a reboot are meaningless afterwards,
                // because elapsed-realtime counts from boot.
                qt.updateNextTick(qt.nextTick - deltaTick + nowTick);
                saveTaskState(qt.id, qt.taskState);
            }
        }
    }

    /**
     * Sets the shared hasNetwork and hasWifi flags. Both are false when there is no active network
     * or it is not connected. hasWifi is true only for a connected Wi-Fi network.
     */
    final void updateNetworkState() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            AppStatusUtil.hasNetwork = false;
            AppStatusUtil.hasWifi = false;
        } else if (info.isConnected()) {
            AppStatusUtil.hasNetwork = true;
            AppStatusUtil.hasWifi = info.getType() == ConnectivityManager.TYPE_WIFI;
        } else {
            AppStatusUtil.hasNetwork = false;
            AppStatusUtil.hasWifi = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Log.D()) Log.d(TAG, "onStartCommand flags=" + flags + ", startId=" + startId);

        if (intent == null) {
            startWorkThread();
        } else {
            String action = intent.getAction();
            if (Log.D()) Log.d(TAG, "onStartCommand action=" + action);
            if ("com.rennozo.START".equals(action)) {
                startTask(intent.getStringExtra("ExtraTaskInfo"),
                        intent.getLongExtra("ExtraTaskDelay", 0));
            } else if ("com.rennozo.DELAYED".equals(action)) {
                startWorkThread();
            } else if ("com.rennozo.ONBOOT".equals(action)) {
                adjustQueueOnBoot();

                startWorkThread();
            } else if ("com.rennozo.REMOVE".equals(action)) {
                removeTask(intent.getStringExtra("ExtraChannelID"));
            } else if ("com.rennozo.CHKINIT".equals(action)) {
                // Reset so the next notification starts a new text instead of appending to earlier
                // ones.
                notifyKeys = null;
                checkQueue();
            } else if ("com.rennozo.QUIT".equals(action)) {
                startWorkThread();
            }
        }

        return START_STICKY;
    }

    /**
     * Asks TaskManager to schedule tasks and special tasks missing from the queue, then obtains
     * the TaskSyncManager instance. When the queue is empty the throttle is skipped and
     * lastQueueCheck is left unchanged.
     */
    private void checkQueue() {
        // while tasks are queued, check at most once every two hours
        if (queue.size() > 0) {
            long nowTick = SystemClock.elapsedRealtime();
            // 120 * 60000 ms is two hours. Example: a check at tick 1,000,000 blocks further
            // checks until tick 8,200,000.
            if (lastQueueCheck > 0 && (nowTick - lastQueueCheck) < 120 * 60000) {
                return;
            }
            lastQueueCheck = nowTick;
        }
        TaskManager.scheduleMissingTasks(this, queue);
        TaskManager.scheduleMissingSpecialTasks(this, queue);
        TaskSyncManager.getInstance(this);
    }

    /**
     * The index advances only when nothing was removed, because a removal shifts the next entry
     * into slot i. A null channelId removes nothing.
     */
    private synchronized void removeTask(String channelId) {
        if (Log.D()) Log.d(TAG, "removeTask");
        if (channelId != null) {
            for (int i = 0; i < queue.size();) {
                QueuedTask qt = queue.get(i);
                if (channelId.equals(qt.channelId)) {
                    removeQueuedTask(qt);
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Linear search by id that returns null when no entry matches. id must not be null.
     */
    private synchronized QueuedTask findTask(String id) {
        int n = queue.size();
        for (int i = 0; i < n; ++i) {
            QueuedTask qt = queue.get(i);
            if (id.equals(qt.id)) {
                return qt;
            }
        }
        return null;
    }

    /**
     * An info string that yields no id is ignored. An existing entry keeps its state and gets a
     * new due tick, creating its Task first if it is not loaded. A new entry is persisted,
     * initialized through onCreate and then inserted. The worker is started only when one of these
     * succeeds.
     */
    private void startTask(String taskInfo, long delay) {
        if (Log.D()) Log.d(TAG, "start");

        String id = TaskManager.getTaskIdFromInfo(this, taskInfo);
        if (id != null) {
            QueuedTask queuedTask = findTask(id);
            if (queuedTask != null) {
                if (queuedTask.task == null) {
                    Task task = TaskManager.createTask(this, taskInfo);
                    if (task != null) {
                        queuedTask.task = task;
                    } else {
                        return;
                    }
                }
                // requeueTask is needed because an entry's position depends on nextTick; changing
                // the tick in place would break the sort order.
                queuedTask.updateNextTick(SystemClock.elapsedRealtime() + delay);

                requeueTask(queuedTask);
            } else {
                Task newTask = TaskManager.createTask(this, taskInfo);
                if (newTask != null) {
                    // The info is stored before onCreate so that loadTask and restoreQueue can
                    // rebuild the task later.
                    CommonUtils.putPrefString(prefs, id, taskInfo);
                    newTask.onCreate(this);

                    queuedTask = new QueuedTask();
                    queuedTask.id = id;
                    queuedTask.task = newTask;
                    queuedTask.channelId = newTask.getChannelId();
                    // taskState is still null here, so updateNextTick creates a JSON object and
                    // hands it to the task through setTaskState. The next statement then takes
                    // whatever state the task reports.
                    queuedTask.updateNextTick(SystemClock.elapsedRealtime() + delay);
                    queuedTask.taskState = newTask.getTaskState();
                    enqueueTask(queuedTask);
                } else {
                    return;
                }
            }

            startWorkThread();
        }
    }

    /**
     * A new TaskThread is started only when none is recorded and a network is present. Otherwise
     * the call does nothing, and a later connectivity change or alarm can retry.
     */
    private synchronized void startWorkThread() {
        if (Log.D()) Log.d(TAG, this.toString());

        if (workThread == null && AppStatusUtil.hasNetwork) {
            if (Log.D()) Log.d(TAG, "forceWorkThreadRun new thread");
            workThread = new TaskThread(this);
            workThread.start();
        }
    }

    /**
     * Rebuilds an entry's Task from its stored info and attaches the entry's current state.
     * Returns null when the info is missing or no task can be created from it.
     */
    synchronized Task loadTask(QueuedTask queuedTask) {
        String taskInfo = prefs.getString(queuedTask.id, null);
        if (taskInfo != null) {
            Task task = TaskManager.createTask(this, taskInfo);
            if (task != null) {
                task.setTaskState(queuedTask.taskState);
                queuedTask.task = task;
                return task;
            }
        }
        return null;
    }

    /**
     * Clearing the field lets the next startWorkThread create a new worker. It is synchronized to
     * pair with the check in that method.
     */
    final synchronized void clearWorkThread() {
        if (Log.D()) Log.d(TAG, "clearWorkThread");
        workThread = null;
    }

    /**
     * Inserts the entry before the first one due at or after it. Example: ticks [100, 300] plus a
     * new 300 give [100, new 300, old 300]. A duplicate id met before that position stops the
     * insert, and the state is saved only when the entry is actually added.
     */
    private synchronized void enqueueTask(QueuedTask queuedTask) {
        int n = queue.size();
        for (int i = 0; i < n; ++i) {
            QueuedTask qt2 = queue.get(i);
            if (qt2.id.equals(queuedTask.id)) {
                return;
            }
            if (queuedTask.nextTick <= qt2.nextTick) {
                queue.add(i, queuedTask);
                saveTaskState(queuedTask.id, queuedTask.taskState);
                return;
            }
        }
        queue.add(queuedTask);
        saveTaskState(queuedTask.id, queuedTask.taskState);
    }

    /**
     * Drops the entry and both of its stored strings, so it will not come back on the next
     * restore.
     */
    synchronized void removeQueuedTask(QueuedTask queuedTask) {
        if (Log.D()) Log.d(TAG, "removeTask=" + queuedTask.id);
        queue.remove(queuedTask);
        CommonUtils.removePref(statePrefs, queuedTask.id);
        CommonUtils.removePref(prefs, queuedTask.id);
    }

    /**
     * Removing first lets enqueueTask reinsert the entry at its new tick instead of stopping on
     * its own id.
     */
    synchronized void requeueTask(QueuedTask queuedTask) {
        queue.remove(queuedTask);
        enqueueTask(queuedTask);
    }

    /**
     * Returns the earliest entry without removing it, or null when the queue is empty. The loop
     * only logs each id.
     */
    final synchronized QueuedTask peekFirstTask() {
        QueuedTask queuedTask = null;
        if (queue.size() > 0) {
            int n = queue.size();
            for (int i = 0; i < n; ++i) {
                queuedTask = queue.get(i);
                if (Log.D()) Log.d(TAG, queuedTask.id);
            }
            queuedTask = queue.get(0);
        }
        return queuedTask;
    }

    /**
     * Sets a wakeup alarm at an elapsed-realtime tick that sends DELAYED to this service. Request
     * code 0 with no flags yields an equal PendingIntent each time, so a new call replaces the
     * previous alarm and cancelAndStop can cancel it.
     */
    synchronized void scheduleDelay(long expectedTick) {
        if (Log.D()) Log.d(TAG, "scheduleDelay nextTick=" + expectedTick);
        Intent intent = new Intent();
        intent.setClass(this, TaskService.class);
        intent.setAction("com.rennozo.DELAYED");
        PendingIntent pend= PendingIntent.getService(this, 0,
                intent, 0);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, expectedTick, pend);
    }

    /**
     * Stores the JSON text of the state under the task id.
     */
    private void saveTaskState(String taskId, JsonNode taskState) {
        CommonUtils.putPrefString(statePrefs, taskId, taskState.toString());
    }

    /**
     * True only when more than an hour (60 * 60 * 1000 ms) separates now from last_restart_time in
     * either direction, and the app is in the background. With no stored time, the default of 0
     * passes the time test.
     */
    final boolean shouldRestart() {
        long lastTime = CommonUtils.getConfigLong(this, "last_restart_time", 0L);
        if (Math.abs(System.currentTimeMillis() - lastTime) > 60 * 60 * 1000) {
            if (Log.D()) Log.d(TAG, "checkRestart");
            return isAppInBackground();
        }
        return false;
    }

    /**
     * Arms a CHKINIT alarm ten seconds out and records the time so shouldRestart waits another
     * hour. It then kills its own process; the alarm starts the service again, which restores the
     * queue from prefs.
     */
    final void restartProcess() {
        if (Log.D()) Log.d(TAG, "doRestart restart");

        scheduleRestartCheck();
        CommonUtils.putConfigLong(this, "last_restart_time", System.currentTimeMillis());
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void scheduleRestartCheck() {
        Intent intent = new Intent();
        intent.setClass(this, TaskService.class);
        intent.setAction("com.rennozo.CHKINIT");
        PendingIntent pend= PendingIntent.getService(this, 0,
                intent, 0);
        // 10 * 1000 ms from now on the clock that counts from boot; the wakeup type fires even
        // while the device sleeps.
        long nextTime = SystemClock.elapsedRealtime() + 10 * 1000;
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTime, pend);
    }

    /**
     * True only when a running process named exactly like the package has background or service
     * importance. False when the manager or the list is missing, or no such process is found.
     */
    private boolean isAppInBackground() {
        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
        if (procList != null) {
            int n = procList.size();
            String packageName = getPackageName();

            for (int i = 0; i < n; ++i) {
                ActivityManager.RunningAppProcessInfo processInfo = procList.get(i);
                if (processInfo != null
                        && (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
                        || processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE)) {
                    if (packageName.equals(processInfo.processName)) {
                        return true;
                    }
                }
            }

            return false;
        }
        return false;
    }

    /**
     * Comma-joined texts of the notifications posted since the last CHKINIT. The joined string
     * becomes the text of notification 999.
     */
    private String notifyKeys;

    void notifyChannel(Context context, String text, String channelId) {
        // indexOf is a substring test, so a text already contained anywhere in the string is not
        // appended again.
        if (notifyKeys != null && notifyKeys.indexOf(text) == -1) {
            notifyKeys = notifyKeys + "," + text;
        } else if (notifyKeys == null) {
            notifyKeys = text;
        }
        // A null channelId only records the text. An unknown channel also returns before posting,
        // although its text was already added.
        if (channelId != null) {
            Intent intent = new Intent();
            // Special notices open Messages. Any other channel opens Followers for that channel's
            // user.
            if (channelId.equals("uuid_notice_allspecial")) {
                intent.setClass(this, Messages.class);
                intent.putExtra("extra_notice_id", "uuid_notice_allspecial");
            } else {
                Channel channel = ChannelManager.getChannelById(context, channelId);
                if (channel == null) {
                    return;
                }
                String user_id = channel.profile.user_id;
                intent = new Intent(this, Followers.class);
                intent.putExtra("ExtraUserId", user_id);
                intent.putExtra("ExtraChannelId", channelId);
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            showNotification(context, notifyKeys, intent, 999);
        }
    }

    /**
     * Cancels both alarms by rebuilding PendingIntents equal to the ones used when they were set.
     * It then stops the service and starts a ShutdownThread.
     */
    final void cancelAndStop() {
        Intent intent = new Intent();
        intent.setClass(this, TaskService.class);
        intent.setAction("com.rennozo.DELAYED");
        PendingIntent pend= PendingIntent.getService(this, 0,
                intent, 0);
        alarmManager.cancel(pend);

        intent = new Intent();
        intent.setClass(this, TaskService.class);
        intent.setAction("com.rennozo.CHKINIT");
        pend= PendingIntent.getService(this, 0,
                intent, 0);
        alarmManager.cancel(pend);

        this.stopSelf();

        new ShutdownThread(this).start();
    }

    /**
     * Opens Messages with notice type 401 and the given folder type. It shares id 999 with
     * notifyChannel, so each call replaces the previous notification with the combined text.
     */
    void notifyAllChannel(Context context, String text, int folderType) {
        if (notifyKeys != null && notifyKeys.indexOf(text) == -1) {
            notifyKeys = notifyKeys + "," + text;
        } else if (notifyKeys == null) {
            notifyKeys = text;
        }

        Intent intent = new Intent(this, Messages.class);
        intent.putExtra("extra_notice_type", 401);
        intent.putExtra("extra_name", getString(R.string.notice_allchannel));
        intent.putExtra("extra_target_id", "");
        intent.putExtra("state_folder_type", folderType);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        showNotification(context, notifyKeys, intent, 999);
    }

    /**
     * Posts an auto-cancelling notification whose tap starts intent. Reusing an id replaces the
     * earlier notification.
     */
    final void showNotification(Context context, String text, Intent intent, int id) {
        long when = System.currentTimeMillis();

        Notification nt = new Notification(R.drawable.logo,text, when);
        CharSequence nt_title = "\u5154\u5154\u7cbe\u7075";
        nt.setLatestEventInfo(context,
                nt_title,
                text,
                PendingIntent.getActivity(this,  0, intent, PendingIntent.FLAG_CANCEL_CURRENT));

        // Sound is on unless the preference is stored as false.
        if (CommonUtils.getDefaultBoolean(this, "checkbox_preference_notification_sound", true)) {
            nt.defaults = Notification.DEFAULT_SOUND;
        }
        nt.flags = Notification.FLAG_AUTO_CANCEL;

        NotificationManager nm = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, nt);
    }
}
