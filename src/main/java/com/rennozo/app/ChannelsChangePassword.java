/*
 * Lets the user replace a stored channel's password. fillContent loads the channel named by the
 * "metadata_uuid" extra, shows its name and image, and presets result 88. The title bar's right
 * button gets a listener built on this activity. savePassword passes the trimmed input and the
 * account through CommonUtils.encryptAes and tests a copy of the channel that carries the new
 * value. Only when that test returns a channel does it copy the password, token and expiry into
 * the loaded channel, save it, set result 99 and finish.
 */
package com.rennozo.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennozo.BaseActivity;
import com.rennozo.R;
import com.rennozo.data.Channel;
import com.rennozo.provider.ChannelManager;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.ImageUtils;

public class ChannelsChangePassword extends BaseActivity {

    private EditText passwordInput;
    private Channel channel;
    
    @Override
    protected int getLayoutResId() {
        return R.layout.channels_change_password;
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_channels_modify;
    }

    @Override
    protected void fillContent() {
        Intent intent = getIntent();
        channel = ChannelManager.getChannelById(this, intent.getStringExtra("metadata_uuid"));
        String channelName = channel.profile.name;
        TextView nameView = (TextView) findViewById(R.id.channel_name);
        nameView.setText(channelName);
        
        ImageView imageView = (ImageView) findViewById(R.id.channel_image);
        int resId = ChannelManager.getChannelResId(channel);
        ImageUtils.setImageResourceSafely(imageView, resId);
        
        passwordInput = (EditText) findViewById(R.id.edt_input_password);
        
        // Presetting 88 means the caller gets 88 whenever the activity closes without a successful
        // save; savePassword replaces it with 99.
        setResult(88, getIntent());
    }

    @Override
    protected boolean initWithBundle(Bundle savedInstanceState) {
        return true;
    }

    @Override
    protected void setupButtons() {
        super.setupButtons();
        // 设置 ok 按钮, 点击以后保存密码并关闭窗口
        Button btnSave = (Button) findViewById(R.id.title_bar_right_button);
        if (btnSave != null) {
            btnSave.setText(R.string.btn_ok);
            btnSave.setVisibility(View.VISIBLE);
            // 设置动作监听
            btnSave.setOnClickListener(new ChangePasswordClickListener(this));
        }
    }
    
    final void savePassword() {
        String str = passwordInput.getText().toString().trim();
        String pass = CommonUtils.encryptAes(channel.account, str);
        // The test runs on a new Channel, so the loaded channel keeps its old password until the
        // test succeeds.
        Channel c = ChannelManager.testChannelConnection(this, channel.typeId,
                new Channel(channel.typeId, channel.profile, channel.account, pass));
        // A null result from the connection test means the new password failed. The field is
        // cleared and refocused, and nothing is saved.
        if (c==null) {
            Toast.makeText(ChannelsChangePassword.this, R.string.str_password_input_again, Toast.LENGTH_SHORT).show();
            passwordInput.setText("");
            passwordInput.requestFocus();
        } else {
            channel.password = pass;
            // The token and expiry come from the tested channel c, because the stored channel
            // still holds values issued for the old password.
            channel.accessToken = c.accessToken;
            channel.expireTime = c.expireTime;
            ChannelManager.saveChannel(this, channel);
            setResult(99, getIntent());
            finish();
        }
    }
}
