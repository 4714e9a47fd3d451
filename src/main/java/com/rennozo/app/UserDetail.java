/*
 * Activity that shows one user's profile as seen from a chosen channel account, and lets the
 * viewer follow, unfollow, mark as special notice, message or mention that user. Startup goes
 * through initWithBundle, then fillContent, which either shows a restored profile or runs
 * LoadProfileTask through loadOnlineData. showProfile fills the header, relation button and stats
 * grid. The followings and followers id lists decide the relation button's label and icon, and
 * they survive recreation through the saved state bundle. Clicks go to small listener classes that
 * call back into methods here, such as chooseChannels, startRemoveFollowing, startAddNotice and
 * the launch methods.
 */
package com.rennozo.app;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.rennozo.BaseActivity;
import com.rennozo.MessagesOnline;
import com.rennozo.R;
import com.rennozo.business.MessageUtil;
import com.rennozo.data.Channel;
import com.rennozo.data.Member;
import com.rennozo.data.Profile;
import com.rennozo.provider.ChannelManager;
import com.rennozo.provider.MemberCache;
import com.rennozo.provider.NoticeCache;
import com.rennozo.ui.ImgPopupWindow;
import com.rennozo.ui.NormalCustomDialogSelect;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;
import com.rennozo.util.ResourceLoader;
import com.rennozo.util.WeiboMessages;

import popup.action.menu.ActionDialog;
import popup.action.menu.ActionMenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class UserDetail extends BaseActivity {
    /**
     * Stays null until initRelationButton runs from showProfile, which is why updateRelationButton
     * checks it before use.
     */
    private TextView relationButton;

    String userId;
    Channel channel;
    private boolean isSelf = false;
    private boolean loading;
    Profile profile;
    /**
     * User ids the channel follows (followings) and ids that follow it (followers);
     * isChannelFollowing and isChannelFollower test profile.user_id against them, and
     * initWithBundle skips duplicate ids when restoring.
     */
    final ArrayList<String> followings = new ArrayList<String>();
    final ArrayList<String> followers = new ArrayList<String>();
    /**
     * Typed as Object so it can be handed to NormalCustomDialogSelect; addToChannels only acts on
     * entries that are Channel instances.
     */
    final ArrayList<Object> selectedChannels = new ArrayList<Object>();
    private final ArrayList<String> channelIds = new ArrayList<String>();
    String msgProfile;
    /**
     * Cache key built in showProfile from the channel and profile id; isNoticed, startNotice and
     * cancelNotice all do nothing special while it is null.
     */
    private String memberKey;

    /**
     * showPortraitPopup creates a popup only while this is null, so at most one is built per
     * non-null state.
     */
    ImgPopupWindow portraitPopup = null;
    boolean channelsAdding;
    private final PopupWindow.OnDismissListener dismissListener = new UserDetailDismissListener(this);
    boolean removingFollowing;

    private ResourceLoader imageLoader = null;

    @Override
    protected int getLayoutResId() {
        return R.layout.user_detail;
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_user_detail;
    }
    
    @Override
    protected void fillContent() {
        // A restored profile is shown directly, but if state was saved during a load, or no
        // profile exists yet, the profile is fetched again.
        if (profile != null && !loading) {
            showProfile();
        } else {
            loadOnlineData();
        }
    }

    final void showProfile() {
        if (profile != null) {
            // isSelf is true when the shown user is the channel's own account; it hides the
            // relation button and the command panel.
            isSelf = profile.user_id.equals(channel.profile.user_id);
            initRelationButton();
            
            final View panelPersonLLView = findViewById(R.id.panel_person_ll);
            panelPersonLLView.setVisibility(View.VISIBLE);
            // memberKey must be set before isNoticed is called, because isNoticed returns false
            // while the key is null.
            memberKey = WeiboMessages.friendCacheKey(channel, profile.user_id);
            Member m = null;
            // The following member is rebuilt and saved to MemberCache only for users already
            // marked as special notice.
            if (isNoticed()) {
                m = WeiboMessages.createFollowingMember(this, memberKey, channel, profile.user_id);
                if (m != null) {
                    MemberCache.saveMember(this, m);
                }
            }

            WeiboMessages.cacheProfile(this, profile);

            final TextView nicknameTV = (TextView) findViewById(R.id.txt_nickname);
            TextPaint paint = nicknameTV.getPaint();
            if (paint != null) {
                paint.setFakeBoldText(true);
            }
            nicknameTV.setText(profile.screen_name);
            if (Log.D()) {
                Log.d(logTag, "profile.verified = "
                        + profile.verified);
            }
            // The verified badge is only ever made visible here, never hidden again.
            if (profile.verified) {
                findViewById(R.id.img_v).setVisibility(View.VISIBLE);
            }
            // gender 0 leaves the icon hidden; 1 shows the male icon and any other non-zero value
            // shows the female icon.
            if (profile.gender != 0) {
                ImageView img = (ImageView) findViewById(R.id.img_gender);
                img.setVisibility(View.VISIBLE);
                if (profile.gender == 1) {
                    ImageUtils.setImageResourceSafely(img, R.drawable.icon_male);
                } else {
                    ImageUtils.setImageResourceSafely(img, R.drawable.icon_female);
                }
            }

            ((TextView) findViewById(R.id.txt_location))
                    .setText(profile.location);

            final LinearLayout pic = (LinearLayout) findViewById(R.id.panel_person_info);
            pic.setVisibility(View.VISIBLE);
            if (pic != null) {
                pic.setPadding(0, 0, 0, 0);
            }

            ((TextView) findViewById(R.id.txt_desc))
                    .setText(getResources().getString(R.string.str_desc) + profile.description);
            final LinearLayout cmdPanel = (LinearLayout) findViewById(R.id.panel_cmd);
            // On the channel's own account the account line and divider appear and the command
            // panel is hidden; otherwise the command panel is shown.
            if (isSelf) {
                TextView account = (TextView) findViewById(R.id.txt_account);
                account.setText(getResources().getString(R.string.str_channel_account) + channel.account);
                account.setVisibility(View.VISIBLE);
                findViewById(R.id.view1).setVisibility(View.VISIBLE);
                cmdPanel.setVisibility(View.GONE);
            } else {
                cmdPanel.setVisibility(View.VISIBLE);
            }

            // portrait
            String url = profile.profile_image_url;
            // A cached drawable is shown at once, or head_icon if there is none; the url is
            // recorded as the view's tag, and an image task for the same url is then queued on the
            // shared loader.
            if (url != null) {
                ImageView img = (ImageView) findViewById(R.id.img_portrait);
                Drawable d = ImageUtils.loadDrawable(this, url);
                if (d != null) {
                    img.setImageDrawable(d);
                } else {
                    ImageUtils.setImageResourceSafely(img, R.drawable.head_icon);
                }
                img.setTag(url);
                getImageLoader().addImageTask(channel, url, 2, img, ImageUtils.imageSetter);
            }
        }
        // Result code 88 is returned with the launching intent, and the stats grid is filled after
        // the profile fields.
        setResult(88, getIntent());
        showStats();
    }


	private boolean isChannelFollowing()
	{
		if(Log.D())
			Log.d(logTag,"isChannelFollowing channelFollowings = "+(followings.toString()));
		if(Log.D())
			Log.d(logTag,"isChannelFollowing profile = "+(profile));
		boolean isChannelFollowing = false;
		// Returns false when the list is empty or no profile is loaded yet, without searching.
		if(followings.size() != 0 && profile != null)
		{
			if(Log.D())
				Log.d(logTag,"isChannelFollowing profile.user_id = "+(profile.user_id));
			isChannelFollowing = followings.contains(profile.user_id);
		}
		
		return isChannelFollowing;
	}
	
    /**
     * Same rule as isChannelFollowing, applied to the followers list.
     */
    private boolean isChannelFollower() {
    	boolean isChannelFollower = false;
    	if(followers.size() != 0 && profile != null)
  	  	{
    		isChannelFollower = followers.contains(profile.user_id);
  	  	}
    	return isChannelFollower;
    }
    
	/**
	 * Maps the two relation flags to a label and a left icon; for example following only gives 1
	 * (label_friend, notice_from), follower only gives 2 (label_follower, notice_to), and both
	 * give 3 (btn_notice_both, notice_both).
	 */
	final void updateRelationButton()
	{
		if(relationButton != null)
		{
			int resId = 0;
		  	int stringRes = 0;
			if(isSelf)
			{
				relationButton.setVisibility(View.GONE);
			}
			else
			{
		        boolean isChannelFollowing = isChannelFollowing();
		        boolean isChannelFollower = isChannelFollower();
		        int userRelationShip = 0;

		        // Following adds 1 and being followed adds 2, so the sum is always 0 to 3 and each
		        // switch case is reached by exactly one combination.
		        userRelationShip = isChannelFollowing ? (userRelationShip + 1) : userRelationShip;
		        userRelationShip = isChannelFollower ? (userRelationShip + 2) : userRelationShip;
			  	switch(userRelationShip)
			  	{
			  		case 0:
			  			stringRes = R.string.btn_notice_add;
			  			resId = R.drawable.notice_none;
			  			break;
			  		case 1:			  			
			  			stringRes =R.string.label_friend;
			  			resId = R.drawable.notice_from;
			  			break;
			  		case 2:
			  			stringRes = R.string.label_follower;
			  			resId = R.drawable.notice_to;
			  			break;
			  		case 3:
			  			stringRes = R.string.btn_notice_both;
			  			resId = R.drawable.notice_both;
			  			break;	
			  	}
			  	relationButton.setText(stringRes);
			  	// resId is always set here, because the switch covers every possible sum from 0 to
			  	// 3.
			  	Drawable d = getResources().getDrawable(resId);
			  	if(Log.D())
		   			Log.d(logTag,"setImage d = "+d);
			  	relationButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
		    }
		 }
		 
	}
	
    /**
     * Needs the inflated layout; the button is made visible, labelled from the current lists, and
     * then gets its click listener.
     */
    private void initRelationButton() {
    	relationButton = (TextView) findViewById(R.id.img_relation);
      	relationButton.setVisibility(View.VISIBLE);
      	updateRelationButton();
        relationButton.setOnClickListener(new UserDetailRelationClickListener(this));
    }

    void showActionMenu(View v) {
        if (Log.D())
            Log.d(logTag, "ActionMenu click.");
        CharSequence seq = relationButton.getText();
        // When the button shows the fixed add-follow literal, the channel chooser opens directly
        // with no menu.
        if (seq.equals("加关注")) {
            chooseChannels();
     	} else if (v.findViewById(R.id.img_relation) != null) {
            ActionDialog actionDialog = new ActionDialog(v,handler);
            if (isChannelFollowing()) {           	
                 ActionMenuItem menu = new ActionMenuItem();
                 if( isNoticed() )
                 {
                	menu.setTitle("取消特别关注");
                 }
                 else
                 {
                   	menu.setTitle("特别关注");
                 }
                 menu.setOnClickListener(new AddNoticeActionListener(this ,actionDialog));
                 actionDialog.addActionItem(menu);  	
                 menu = new ActionMenuItem();
                 menu.setTitle("取消关注");
                 menu.setOnClickListener(new RemoveFollowingActionListener(this,actionDialog));
                 actionDialog.addActionItem(menu);
            }
            else
            {
            	ActionMenuItem menu = new ActionMenuItem();
            	menu.setTitle("加入关注");
            	menu.setOnClickListener(new ChooseChannelsActionListener(this,actionDialog));
            	actionDialog.addActionItem(menu);
            }
			
              
			actionDialog.setAnimationStyle(3);
			actionDialog.setOnDismissListener(new DismissNoOpListener(this));
			actionDialog.showMenu();
  		}
    }
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The profile is stored as JSON; if serialising throws, the stack trace is printed and the
        // key is left out of the bundle.
        if (profile != null) {
            try {
                outState.putString("state_profile", CommonUtils.toJson(profile));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        outState.putString("state_channel_id", channel._id);
        outState.putString("state_user_id", userId);
        outState.putBoolean("state_is_loading", loading);
        
        // The lists are stored only when non-empty, and initWithBundle treats a missing key as an
        // empty list.
        if (followings.size() > 0) {
            outState.putStringArrayList("state_followings", followings);
        }
        if (followers.size() > 0) {
            outState.putStringArrayList("state_followers", followers);
        }
    }

    @Override
    protected boolean initWithBundle(Bundle savedInstanceState) {
        boolean initRet = true;
        // Restore path: profile, loading flag, id lists, channel and user id all come from the
        // bundle.
        if (savedInstanceState != null) {
            String profileStr = savedInstanceState.getString("state_profile");
            try {
                profile = CommonUtils.fromJson(profileStr, Profile.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            loading = savedInstanceState.getBoolean("state_is_loading", false);
            
            ArrayList<String> list = savedInstanceState.getStringArrayList("state_followings");
            if (list != null) {
                for (String id : list) {
                    if (!followings.contains(id)) {
                        followings.add(id);
                    }
                }
            }
            
            list = savedInstanceState.getStringArrayList("state_followers");
            if (list != null) {
                for (String id : list) {
                    if (!followers.contains(id)) {
                        followers.add(id);
                    }
                }
            }

            channel = ChannelManager.getChannelById(this,
                    savedInstanceState.getString("state_channel_id"));
            userId = savedInstanceState.getString("state_user_id");
            // An empty user id fails initialisation; otherwise both channel and userId must be
            // non-null.
            if (userId.length() > 0) {
                initRet = (channel != null && userId != null);
            } else {
                initRet = false;
            }
        } else {
            // Fresh launch: channel and user id come from the intent extras, and msgProfile is
            // read but not required.
            Intent intent = getIntent();
            if (intent != null) {
                channel = ChannelManager.getChannelById(this,
                        intent.getStringExtra("ExtraChannelId"));
                userId = intent.getStringExtra("ExtraUserId");
                msgProfile = intent.getStringExtra("ExtraMsgUserProfile");
                if (channel == null || userId == null) {
                    initRet = false;
                }
            } else {
                initRet = false;
            }
        }
        return initRet;
    }

    /**
     * The pattern [0-9]* also matches an empty string, so "12345" and "" count as numeric while
     * "abc1" does not.
     */
    boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * A digits-only userId is looked up as an id, and anything else as a screen name; for example
     * "10086" uses fetchProfileById, "alice" uses fetchProfileByName.
     */
    Profile loadProfile(String userId) {
        Profile p;
        if (isNumeric(userId)) {
            p = WeiboMessages.fetchProfileById(this, channel, userId);
        }else{
            p = WeiboMessages.fetchProfileByName(this, channel, userId);
        }

        return p;
    }
    
    @Override
    protected void setupButtons() {
        super.setupButtons();
        Button settingButton = (Button) findViewById(R.id.title_bar_right_button);
        if (settingButton != null) {
            settingButton.setOnClickListener(new ChooseChannelsClickListener(this));
        }

        Button at = (Button) findViewById(R.id.btn_at);
        if (at != null) {
            at.setOnClickListener(new AtMessageClickListener(this));
        }

        Button black = (Button) findViewById(R.id.btn_black);
        if (black != null) {
            black.setOnClickListener(new ToggleBlackClickListener(this));
        }

        Button pm = (Button) findViewById(R.id.btn_private);
        if (pm != null) {
            pm.setOnClickListener(new PrivateMessageButtonClickListener(this));
        }
        
        findViewById(R.id.img_portrait)
                .setOnClickListener(new UserDetailPortraitClickListener(this));
    }

    /**
     * Opens NewMessage in launch mode 5, addressed to userId on the current channel.
     */
    final void startPrivateMessage() {
        if (Log.D()) {
            Log.d(logTag, "startPrivateMsg");
        }
        Intent intent = new Intent(UserDetail.this, NewMessage.class);
        intent.putExtra("extra_launch_mode", 5);
        intent.putExtra("ExtraUserId", userId);
        intent.putExtra("ExtraChannelId", channel._id);
        startActivity(intent);
    }

    /**
     * Only logs the call when debug logging is on.
     */
    final void toggleBlack() {
        if (Log.D()) {
            Log.d(logTag, "toggleBlack");
        }
    }

    final void startAtMessage() {
        if (Log.D()) {
            Log.d(logTag, "startATTA");
        }
        if (profile != null) {
            String repost = "@" + profile.name + " ";
            Intent intent = new Intent(this, NewMessage.class);
            intent.putExtra("extra_launch_mode", 4);
            intent.putExtra("extra_repost_string", repost);
            startActivity(intent);
        }
    }
    
    void showPortraitPopup(View anchor) {
        if (portraitPopup == null && profile != null && channel != null) {
            String url = profile.profile_image_url;
            portraitPopup = new ImgPopupWindow(this, channel, url, getImageLoader());
            portraitPopup.setOnDismissListener(dismissListener);
            portraitPopup.showPortrait(anchor);
        }
    }
    
    /**
     * The loader is created and started on first use; onStart restarts it and onStop cancels it,
     * but only once it exists.
     */
    private ResourceLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ResourceLoader(this, true, false, false, false);
            imageLoader.start();
        }
        return imageLoader;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        if (imageLoader != null) {
            imageLoader.start();
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        if (imageLoader != null) {
            imageLoader.cancel();
        }
    }

    /**
     * Resolves each stored channel id and adds the Channel unless it is already selected; an empty
     * id list leaves the selection unchanged.
     */
    private void loadSelectedChannels() {
        if (channelIds.size() > 0) {
            Channel c = null;
            for (String id : channelIds) {
                c = ChannelManager.getChannelById(this, id);
                if (!selectedChannels.contains(c)) {
                    selectedChannels.add(c);
                }
            }
        }
    }

    /**
     * With a single configured channel, the current channel is followed from at once; with more, a
     * selection dialog opens with any already-chosen channels preselected.
     */
    final void chooseChannels() {
        ArrayList<Channel> list = ChannelManager.getChannels(this);
        if (list.size() == 1) {
            if (!selectedChannels.contains(channel)) {
                selectedChannels.add(channel);
            }
            addToChannels(selectedChannels);
        } else {
            loadSelectedChannels();

            ArrayList<Object> channels = new ArrayList<Object>();
            channels.addAll(list);
            NormalCustomDialogSelect dialog = new NormalCustomDialogSelect(this, R.string.title_dialog_channel, new UserDetailDialogCallback(this), channels, selectedChannels);
            dialog.show();
            
        }
    }

    /**
     * Starts one follow task for each Channel in the list; an empty list, or channelsAdding
     * already set, starts nothing.
     */
    void addToChannels(List<Object> list) {
        if (Log.D())
            Log.d(logTag, "addToChannels list.size() = " + list.size());
        if (list.size() > 0 && !channelsAdding) {
            channelsAdding = true;
            for (Object o : list) {
                if (o instanceof Channel) {
                    startAddFollowing((Channel) o);
                }
            }
        }
    }
    
    /**
     * removingFollowing is set before the task starts, so repeated requests while it is set start
     * no second unfollow task.
     */
    final void startRemoveFollowing() {
        if (Log.D()) {
            Log.d(logTag, "startRemoveFollowing");
        }
        if (!removingFollowing) {
            removingFollowing = true;
            String oldId = profile.user_id;
            new DestroyFriendshipTask(this, oldId).startTask(new String[0]);
        }
    }
    
    /**
     * Has no guard of its own; addToChannels calls it once for each selected channel.
     */
    private void startAddFollowing(Channel c) {
        if (Log.D()) {
            Log.d(logTag, "startAddFollowing");
        }
        
        String oldId = profile.user_id;
        new CreateFriendshipTask(this, oldId, c).startTask(new String[0]);
    }

    /**
     * Toggles special notice: a user already in the notice cache is removed, and otherwise added.
     */
    final void startAddNotice() {
        if (Log.D()) {
            Log.d(logTag, "startAddNotice");
        }
        if (this.isNoticed()) {
        	cancelNotice();
        } else {
            startNotice();
        }
    }
    
    private boolean isNoticed() {
        if (Log.D()) {
            Log.d(logTag, "isNoticed");
        }
        // Returns false without querying NoticeCache while memberKey is null.
        return memberKey != null && NoticeCache.getNoticeByTargetId(this, memberKey) != null;
    }
    
    private void startNotice() {
        if (Log.D()) {
            Log.d(logTag, "startNotice member = " + memberKey);
        }
        if (memberKey != null) {
            Member m = WeiboMessages.getMember(this, channel, profile.user_id);
            if (Log.D()) {
                Log.d(logTag, "startNotice member.account = " + m.account);
            }
            MessageUtil.addMember(this, m);
            // A return value of 0 from addNotice leads to the success toast; any other value shows
            // the failure toast.
            if (NoticeCache.addNotice(this, NoticeCache.createNoticeFromMember(this, m)) == 0) {
            	Toast.makeText(this, R.string.msg_create_special_ok, Toast.LENGTH_SHORT).show();
            } else {
            	Toast.makeText(this, R.string.msg_create_special_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    private void cancelNotice() {
      if(Log.D()) {
        Log.d(logTag, "startCancelNotice");
      }
      if(memberKey!=null) {
    	Member m = WeiboMessages.getMember(this, channel, profile.user_id);
    	// The notice is deleted and the member removed; the success toast is shown without
    	// checking either result.
    	NoticeCache.deleteNotice(this, NoticeCache.getNoticeForData(this, m));
      	MessageUtil.removeMember(this, m);
      	Toast.makeText(this, R.string.msg_cancel_special_ok, Toast.LENGTH_SHORT).show();
      }
    }

    /**
     * Swaps the empty placeholder for the stats grid and fills the following, follower and message
     * counts; tapping each cell opens the matching list.
     */
    private void showStats() {
        findViewById(R.id.empty).setVisibility(View.GONE);
        findViewById(R.id.panel_grid).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.txt_followingcount)).setText("" + profile.following_count);
        findViewById(R.id.panel_grid11).setOnClickListener(new FollowingsClickListener(this));
        ((TextView)findViewById(R.id.txt_followercount)).setText("" + profile.followers_count);
        findViewById(R.id.panel_grid12).setOnClickListener(new FollowerCountClickListener(this));
        ((TextView)findViewById(R.id.txt_weibocount)).setText("" + profile.message_count);
        findViewById(R.id.panel_grid13).setOnClickListener(new MessagesClickListener(this));
    }

    final void launchFollowers() {
        if (Log.D()) {
            Log.d(logTag, "launchFollowers");
        }
        if (userId != null && channel != null) {
            // userId is replaced by the loaded profile's id, so a name passed at launch becomes
            // the profile's id for this and later launches.
            userId = profile.user_id;
            final Intent intent = new Intent(UserDetail.this, Followers.class);
            intent.putExtra("ExtraUserId", userId);
            intent.putExtra("ExtraChannelId", channel._id);
            startActivityForResult(intent, 0);
        }
    }

    final void launchFollowings() {
        if (Log.D()) {
            Log.d(logTag, "launchFollowings");
        }
        if (userId != null && channel != null) {
            userId = profile.user_id;
            final Intent intent = new Intent(UserDetail.this, Followings.class);
            intent.putExtra("ExtraUserId", userId);
            intent.putExtra("ExtraChannelId", channel._id);
            startActivityForResult(intent, 0);
        }
    }

    final void launchMessages() {
        if (Log.D()) {
            Log.d(logTag, "launchMessages");
        }
        if (userId != null && channel != null) {
            userId = profile.user_id;
            final Intent intent = new Intent(UserDetail.this, MessagesOnline.class);
            intent.putExtra("extra_notice_type", 104);
            intent.putExtra("extra_target_id", userId);
            intent.putExtra("extra_name", profile.name);
            intent.putExtra("ExtraChannelId", channel._id);
            intent.putExtra("extra_type", 1);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Shows the empty placeholder, hides the grid (INVISIBLE, so it still takes space) and starts
     * LoadProfileTask for this activity.
     */
    private void loadOnlineData() {
        if (Log.D()) {
            Log.d(logTag, "loadOnlineData");
        }
        findViewById(R.id.empty).setVisibility(View.VISIBLE);
        findViewById(R.id.panel_grid).setVisibility(View.INVISIBLE);
        new LoadProfileTask(this).startTask(new Void[0]);
    }
}
