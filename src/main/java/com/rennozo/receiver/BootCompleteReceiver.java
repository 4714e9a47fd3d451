/*
 * Hands any received broadcast to TaskService as an on-boot request. TaskService then rebases its
 * queued due times onto the current clock and starts the worker. The intent is read only for
 * logging.
 */
package com.rennozo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rennozo.service.TaskService;
import com.rennozo.util.Log;

public class BootCompleteReceiver extends BroadcastReceiver {
	
	private static final String TAG = "RennoZo." + BootCompleteReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Log.D()) Log.d(TAG, "onReceive");
		
		if (intent != null) {
			if (Log.D()) Log.d(TAG, "onReceive action=" + intent.getAction());
		}
		
		TaskService.sendOnBoot(context);
	}

}
