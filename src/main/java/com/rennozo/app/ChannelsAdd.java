/*
 * Collects an account and a password and adds the account in the background. fillContent presets
 * result 88 on the launching intent, so closing the screen reports 88 unless finishWithResult sets
 * another code. saveChannel trims both fields, passes them to CommonUtils.encryptAes, and runs
 * AddChannelTask with the account and the encrypted value behind a spinner dialog.
 * finishWithResult replaces the preset code, reusing the launching intent, and closes.
 */
package com.rennozo.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.rennozo.BaseActivity;
import com.rennozo.R;
import com.rennozo.ui.ProgressDlg;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;

public class ChannelsAdd extends BaseActivity {
    EditText accountEdit;
    private EditText passwordEdit;

    ProgressDlg progressDlg;

    @Override
    protected int getLayoutResId() {
        return R.layout.channels_add;
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_channels_add;
    }

    @Override
    protected void fillContent() {
        accountEdit = (EditText)findViewById(R.id.edt_account);
        passwordEdit = (EditText)findViewById(R.id.edt_password);
        // Key presses in the password field go to EnterKeyListener with this activity.
        passwordEdit.setOnKeyListener(new EnterKeyListener(this));

        final Intent intent = getIntent();
        this.setResult(88, intent);
    }

    @Override
    protected boolean initWithBundle(Bundle savedInstanceState) {
        return true;
    }

    @Override
    protected void setupButtons() {
        super.setupButtons();

        Button btnRight = (Button)findViewById(R.id.title_bar_right_button);
        if (btnRight != null) {
            btnRight.setText(R.string.btn_ok);
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setOnClickListener(new ChannelsAddSaveClickListener(this));
        }
    }

    final void saveChannel() {
        if (Log.D()) {
            Log.d(logTag, "saveChannel");
        }

        final String account = accountEdit.getText().toString().trim();
        final String passwordClear = passwordEdit.getText().toString().trim();
        // Only this encrypted value, never the cleartext, is handed to the task.
        final String password = CommonUtils.encryptAes(account, passwordClear);

        BackgroundTask<Void, Integer, Object> task = new AddChannelTask(this, account, password);
        // The dialog is built around the task and shown before execute, so it is already visible
        // when the work starts; progressDlg keeps a reference to it.
        progressDlg = ProgressDlg.createSpinnerDlg(this, R.string.str_logining, task);
        progressDlg.show();
        task.execute(new Void[0]);
    }

    void finishWithResult(int result) {
        this.setResult(result, this.getIntent());
        this.finish();
    }
}
