/*
 * Edits a channel's profile: gender, nickname, description and portrait. initWithBundle finds the
 * channel by id, either from saved state after the activity was recreated or from the launch
 * intent, and onSaveInstanceState stores that id for the next recreation. fillContent binds the
 * profile to the views and loads the portrait directly or through a lazily created ResourceLoader
 * that follows onStart and onStop. Picking a portrait sends the chosen file at once through
 * WeiboMessages.updateProfileImage. saveProfile sends the text fields and gender, then stores the
 * returned profile.
 */
package com.rennozo.app;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.rennozo.BaseActivity;
import com.rennozo.R;
import com.rennozo.data.Channel;
import com.rennozo.data.Profile;
import com.rennozo.provider.ChannelManager;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;
import com.rennozo.util.ResourceLoader;
import com.rennozo.util.WeiboMessages;

import java.io.File;

public class ChannelsEdit extends BaseActivity {
    
    boolean nicknameEditable;
    boolean descEditable;
    /**
     * These are assigned only in bindProfile, so they stay null if no channel or profile was
     * bound.
     */
    EditText nicknameInput;
    EditText descInput;

    private Channel channel;
    private ImageView portraitView;
    private String picturePath;

    private ResourceLoader avatarLoader = null; // 头像加载管理类

    @Override
    protected int getLayoutResId() {
        return R.layout.channels_edit;
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_channels_edit;
    }

    @Override
    protected void fillContent() {
        bindProfile(channel);
    }

    @Override
    protected boolean initWithBundle(Bundle savedInstanceState) {
        // Gives false when no id is present or getChannelById does not resolve it.
        boolean result = false;
        if (savedInstanceState != null) {
            // activity被回收的情况
            String channelId = savedInstanceState.getString("state_channel_id");
            if (channelId != null) {
                channel = ChannelManager.getChannelById(this, channelId);
                result = (channel != null) ? true : false;
            }
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                // The launch intent uses the key "extra_channel_id", while saved state uses
                // "state_channel_id"; both carry the channel's _id.
                String channelId = intent.getStringExtra("extra_channel_id");
                if (channelId != null) {
                    channel = ChannelManager.getChannelById(this, channelId);
                    result = (channel != null) ? true : false;
                }
            }
        }
        return result;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (channel != null) {
            outState.putString("state_channel_id", channel._id);
        }
    }

    private void bindProfile(Channel channel) {
        if (channel == null) {
            return;
        }
        Profile profile = channel.profile;
        if (profile == null) {
            return;
        }
        // 性别填充
        if (profile.gender != 0) {
            RadioButton male = (RadioButton) findViewById(R.id.rad_male);
            RadioButton female = (RadioButton) findViewById(R.id.rad_female);
            // A gender of 1 checks male and any other non-zero value checks female. A gender of 0
            // leaves both buttons unchecked, which saveProfile then sends as a null gender.
            if (profile.gender == 1) {
                male.setChecked(true);
            } else {
                female.setChecked(true);
            }
        }

        findViewById(R.id.panel_head_icon).setOnClickListener(new PortraitPickClickListener(this));
        
        LinearLayout pi = (LinearLayout) findViewById(R.id.panel_person_info);
        if(pi!=null){
            pi.setPadding(0, 0, 0, 0);
        }
        nicknameInput = (EditText)findViewById(R.id.edt_nickname);
        nicknameInput.setText(profile.screen_name);
        descInput = (EditText)findViewById(R.id.edt_desc);
        descInput.setText(profile.description);
        
        ImageView editNickname = (ImageView)findViewById(R.id.img_nickname);
        editNickname.setOnClickListener(new EditToggleListener(this));
        ImageView editDesc = (ImageView)findViewById(R.id.img_desc);
        editDesc.setOnClickListener(new ChannelsEditToggleListener(this));
        
        String portrait = profile.profile_image_url;
        portraitView = (ImageView)findViewById(R.id.img_portrait);
        // A null URL leaves the layout's image. When ImageUtils.loadDrawable returns a drawable it
        // is shown at once; otherwise the URL is set as the view's tag and the load is queued with
        // ImageUtils.imageSetter.
        if(portrait!=null){
            Drawable drawable = ImageUtils.loadDrawable(this, portrait);
            if (drawable != null) {
                setPortrait(drawable);
            }else{
                portraitView.setTag(portrait);
                ResourceLoader loader = getAvatarLoader();
                loader.addImageTask(channel, portrait, 2, portraitView, ImageUtils.imageSetter);
            }
        }
    }
    
    @Override
    protected void setupButtons() {
        super.setupButtons();
        // 设置保存按钮
        Button btnSave = (Button) findViewById(R.id.title_bar_right_button);
        if (btnSave != null) {
            btnSave.setText(R.string.btn_save);
            btnSave.setVisibility(View.VISIBLE);
            // 设置动作监听
            btnSave.setOnClickListener(new ChannelsEditActionListener(this));
        }
    }

    final void startPictureLoad() {
        if(Log.D()) Log.d(logTag, "startPictureLoad");
        try{
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*"); 
            // onActivityResult matches request code 1003 to handle the picked image; a failure to
            // start the chooser is only printed.
            startActivityForResult(Intent.createChooser(intent, "选择图片："), 1003);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(Log.D()) Log.d(logTag, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1003:
                    Uri selectedImage = data.getData();
                    if(Log.D()) Log.d(logTag, "receive picture selected data.Uri = " + selectedImage);
                    if(selectedImage!=null){
                        // Only a path the media store resolves is used. The view shows the URI,
                        // and the upload call happens here rather than in saveProfile.
                        picturePath = getPathFromUri(selectedImage);
                        if (picturePath != null) {
                            portraitView.setImageURI(selectedImage);
                            File f = new File(picturePath);
                            if (f != null) {
                                WeiboMessages.updateProfileImage(this, channel, f);
                            }
                        }
                    }
                    break;
                default:
                    break;
            } // end switch
        } // end if
    }
    
    /**
     * 根据URI解析文件路径
     */
    private String getPathFromUri(Uri uri)
    {  
        String aImagePath = null;  
        // This queries only the DATA column; a null cursor, a missing column or an empty result
        // all give null.
        Cursor cursor = managedQuery(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);  
        if (cursor != null) {    
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);  
            if (column_index >= 0 && cursor.moveToFirst()) {
                aImagePath = cursor.getString(column_index);  
            }
        }  
        return aImagePath;  
    }  

    final void saveProfile() {
        String nickname = nicknameInput.getText().toString().trim();
        String desc = descInput.getText().toString().trim();
        // 性别: "m" 男, "f" 女, 未选则不改
        String gender = null;
        if (((RadioButton) findViewById(R.id.rad_male)).isChecked()) {
            gender = "m";
        } else if (((RadioButton) findViewById(R.id.rad_female)).isChecked()) {
            gender = "f";
        }
        // Sends the trimmed nickname and description; the saved profile replaces the channel's.
        Profile profile = WeiboMessages.updateProfile(this, channel, nickname, gender, desc);
        // A null profile is reported as a network error; the channel is left unchanged and the
        // activity stays open so the user can try again.
        if (profile != null) {
            channel.profile = profile;
            ChannelManager.saveChannel(this, channel);
            Toast.makeText(this, R.string.str_profile_saved, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, R.string.network_exception, Toast.LENGTH_SHORT).show();
        }
    }   
    
    private void setPortrait(Drawable drawable) {
        if (drawable != null) {
            // This looks up img_portrait again instead of using portraitView; a null drawable
            // leaves the view as it is.
            ImageView portraitImage = (ImageView) findViewById(R.id.img_portrait);
            portraitImage.setImageDrawable(drawable);
        }
    }
    
    private ResourceLoader getAvatarLoader(){
        // The loader is created and started on first need, so only an activity that queued a
        // portrait task holds one.
        if (avatarLoader == null) {
            avatarLoader = new ResourceLoader(this, true, false, false, false);
            avatarLoader.start();
        }
        return avatarLoader;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // This restarts the loader after a stop; before the first portrait task there is no loader
        // to start.
        if(avatarLoader!=null){
            avatarLoader.start();
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        if(avatarLoader!=null){
            // Queued portrait loads are cancelled each time the activity stops.
            avatarLoader.cancel();
        }
    }
}
