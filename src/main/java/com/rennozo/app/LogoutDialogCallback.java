/*
 * Carries out a confirmed logout from Settings. It asks TaskService to quit, sets the
 * log_out_manual config flag, opens Login, sets result code 99 and finishes Settings. Cancelling
 * does nothing.
 */
package com.rennozo.app;

import android.content.Intent;

import com.rennozo.Login;
import com.rennozo.service.TaskService;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.IDialogCallback;

class LogoutDialogCallback implements IDialogCallback {

	final Settings settings;
	
	LogoutDialogCallback(final Settings _settings) {
		this.settings = _settings;
	}
	
    @Override
    public void onOk() {
        TaskService.sendQuit(this.settings);
        CommonUtils.putConfigBoolean(this.settings, "log_out_manual", true);
        Intent i = new Intent(this.settings, Login.class);
        this.settings.startActivity(i);
        this.settings.setResult(99);
        this.settings.finish();
    }

    @Override
    public void onCancel() {
    }

}
