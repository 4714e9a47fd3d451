/*
 * Composes and sends a post, a repost, or a direct message from one screen; an integer launch mode
 * picks the variant, the character limit, the title and which API or queue task gets used. Startup
 * runs initWithBundle (restored state or intent extras), then fillContent, which layers content in
 * a fixed order: shared intent data, repost text, saved draft, restored edit content, then the
 * initial sending channel. The chosen targets live in parallel id, name and "type:id" lists that
 * survive rotation through onSaveInstanceState. An attached image is tracked as imageFile plus an
 * accumulated rotation angle. At send time the image is re-encoded into the upload directory
 * before the background task posts it to each channel.
 */
package com.rennozo.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennozo.BaseActivity;
import com.rennozo.R;
import com.rennozo.business.CurrentUserUtil;
import com.rennozo.business.MessageUtil;
import com.rennozo.channel.weibo.Emotion;
import com.rennozo.storage.EmotionStore;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.data.Channel;
import com.rennozo.data.Member;
import com.rennozo.data.UMessage;
import com.rennozo.provider.ChannelManager;
import com.rennozo.provider.MemberCache;
import com.rennozo.ui.ImeRelativeLayout;
import com.rennozo.ui.ImgPopupWindowWithDrawable;
import com.rennozo.ui.NormalCustomDialog;
import com.rennozo.ui.NormalCustomDialogSelect;
import com.rennozo.ui.ProgressDlg;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;
import com.rennozo.util.SpanParser;
import com.rennozo.util.TextSpan;
import com.rennozo.util.WeiboMessages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NewMessage extends BaseActivity {
	
	/**
	 * Set when the attachment is a GIF; GIF attachments skip the rotate and re-encode steps in
	 * sendOrShareMessage.
	 */
	private boolean isGif;
	
	View sendToLayout;	
	ImageView attachImage;
	
	ListView suggestList;	
	EditText contentInput;
	TextView countText;
	/**
	 * Selects the screen variant. The code handles 1 as the default new post, 2 and 3 as
	 * message-based modes that need msgId, 5 as a direct message to userId, 4 and 6 as other post
	 * modes, and 7 as the mode forced by an incoming share intent.
	 */
	int sendCount;
	int maxLength;
	
	private Uri cameraUri;
	
	/**
	 * 标志启动方式
	 */
	private int launchMode;
	/**
	 * 要发送的 Channel Id 集合
	 */
	private final ArrayList<String> sendMemberIds = new ArrayList<String>();
	/**
	 * Display names of the targets; kept in step with the id list and shown joined in sendToText.
	 */
	private final ArrayList<String> sendMemberNames =new ArrayList<String>();
	
	String channelId;
	/**
	 * 已经选择了的 channel 集合，用于实现发送界面上对于已经选择的列表的缓存
	 */
	private final ArrayList<String> selectedIds = new ArrayList<String>();
	final List<String> trendNames = new ArrayList<String>();
	
	/**
	 * Filled on the UI thread by startSend and read later by the send task and handleSendResult,
	 * hence volatile.
	 */
	private volatile List<Member> sendMembers;
	volatile List<Channel> sendChannels;
	/**
	 * Channels shown as preselected in the channel picker; getSendChannelList and
	 * loadSelectedChannels add to it without ever removing.
	 */
	final ArrayList<Object> selectedChannels = new ArrayList<Object>();

	/**
	 * Sum of all user rotations in degrees; only its value mod 360 matters, e.g. three left turns
	 * of -90 give -270, which is still non-zero, so the file is re-rotated before upload.
	 */
	private int lastAngle=0;

	/**
	 * Current attachment on disk; it is swapped for a re-encoded copy in the upload directory once
	 * saveBitmapToFile succeeds.
	 */
	File imageFile;
	
	private String repostString;
	private String msgId;
	private String content;
	private String filePath;
	private String userId; 
	
	private TextView sendToText;
	private Location location;

	boolean emotionsShown;
	
	private NewMessageEmotionAdapter emotionAdapter;
	private List<Emotion> emotions;
	
	ProgressDlg progressDlg;
	/**
	 * 选择的转发图片大图预览弹出窗口
	 */
	ImgPopupWindowWithDrawable imagePopup=null;
	/**
	 * 短地址转换对话框
	 */
	NormalCustomDialog urlDialog=null;
	NormalCustomDialogSelect selectDialog=null;
	
	boolean cancelLoadNew = false;
	
	/**
	 * The listeners are built once per activity instance and hold this activity so they can call
	 * back into it.
	 */
	private TextWatcher textWatcher = new InputTextWatcher(this);

    private final PopupWindow.OnDismissListener dismissListener = new DismissClearListener(this);
	
    private final LocationListener locationListener = new LocationUpdateListener(this);
    
    /**
     * Created lazily by initTrendSuggestList; refreshSuggestList relies on that having run first.
     */
    ArrayAdapter<String> suggestAdapter = null;
    
	@Override
	protected int getLayoutResId() {
		return R.layout.newmessage;
	}
    
    /**
     * Modes without a case here, including 1, 4, 6 and 7, keep the new-message title.
     */
    @Override
    protected int getTitleResId() {
    	int resId = R.string.title_new_message;
    	
    	switch (launchMode) {
    		case 2:
    			resId = R.string.title_share_message;
    			
    			break;    			
    		case 3:
    			resId = R.string.title_repost_message;
    			
    			break;
    		case 5:
    			resId = R.string.title_private_message;
    			
    			break;
    		default:
    			break;
    	}
    	
    	return resId;
    }
    
	@Override
	protected void fillContent() {
		sendToLayout = findViewById(R.id.rl_sendto);
		
		attachImage = (ImageView) findViewById(R.id.img_attach);
		
		sendToText = (TextView) findViewById(R.id.txt_sendto_sg);
		
		suggestList = (ListView) findViewById(android.R.id.list);
		
		contentInput = (EditText) findViewById(R.id.edt_content);
		countText = (TextView) findViewById(R.id.txt_count);

		contentInput.requestFocus();

		//初始化界面
		initImeLayoutListener();
		handleShareIntent();
		loadRepostString();
		
		loadDraftPrompt();
		loadEditContent();
		loadInitialChannel();
		
		if (launchMode==5) {
			// A direct message allows 300 characters and every other mode allows 140, matching the
			// checks in startSend.
			maxLength = 300;
		} else {
			maxLength = 140;
		}
		updateCountText();
		contentInput.addTextChangedListener(textWatcher);
		contentInput.setOnClickListener(new NewMessageBackClickListener(this));
 
		sendToText.setVisibility(View.INVISIBLE);
    	if (sendMemberNames.size()>0) {
    		// List.toString gives "[A, B]"; trimming the first and last characters leaves "A, B"
    		// for the label.
    		String sgroupStrings = sendMemberNames.toString();
    		int length = sgroupStrings.length();
    		sgroupStrings = sgroupStrings.substring(1, length-1);
    		sendToText.setText(sgroupStrings);
        	sendToText.setVisibility(View.VISIBLE);
    	}
    
    	initRotateButtons();
		
		//添加图片预览功能
    	attachImage.setOnClickListener(new NewMessageImageClickListener(this));
	}

	@Override
	protected void setupButtons() {
		super.setupButtons();
		
		Button sendBtn = (Button)findViewById(R.id.title_bar_right_button);
		sendBtn.setText(R.string.btn_send);
		sendBtn.setVisibility(View.VISIBLE);
		sendBtn.setOnClickListener(new NewMessageSendClickListener(this));

		RelativeLayout rltSendto = (RelativeLayout) findViewById(R.id.rl_sendto);
		rltSendto.setOnClickListener(new NewMessageSendToClickListener(this));
		
		ImageView imgShortUrl = (ImageView) findViewById(R.id.img_http);
		if (launchMode==5) {
			imgShortUrl.setVisibility(View.GONE);
		}
		imgShortUrl.setOnClickListener(new NewMessageShortUrlClickListener(this));
		
		ImageView imgPicture = (ImageView) findViewById(R.id.img_picture);
		if (launchMode==5) {
			imgPicture.setVisibility(View.GONE);
		}
		imgPicture.setOnClickListener(new NewMessagePictureClickListener(this));
		
		ImageView imgAt = (ImageView) findViewById(R.id.img_at);
		imgAt.setOnClickListener(new NewMessageAtClickListener(this));
		
		ImageView imgEmotion = (ImageView) findViewById(R.id.img_emotion);
		imgEmotion.setOnClickListener(new NewMessageEmotionClickListener(this));
		
		ImageView imgTopic = (ImageView) findViewById(R.id.img_trend);
		imgTopic.setOnClickListener(new NewMessageTopicClickListener(this));

		ImageView imgLoc = (ImageView) findViewById(R.id.img_location);
		imgLoc.setOnClickListener(new NewMessageLocationClickListener(this));
	}
	
	/**
	 * The remaining count is maxLength minus the trimmed length, so it goes negative when the text
	 * is too long, e.g. 150 characters in a 140 limit shows -10.
	 */
	private void updateCountText() {
		int count = maxLength-contentInput.getText().toString().trim().length();
		countText.setText(String.valueOf(count));
		countText.setOnClickListener(new ClearInputClickListener(this));
	}
	
	private void initRotateButtons() {
		ImageView leftRotate = (ImageView) findViewById(R.id.img_turn_left);
		leftRotate.setOnClickListener(new RotateLeftClickListener(this));

		ImageView rightRotate = (ImageView) findViewById(R.id.img_turn_right);
		rightRotate.setOnClickListener(new RotateRightClickListener(this));
	}
	
	/**
	 * Rotates only the bitmap on screen; the file on disk changes only at send time. Pass
	 * saveAngle=false when replaying a stored angle, so it is not counted twice.
	 */
	void rotateImage(int angle, boolean saveAngle) {
		if (Log.D()) {
			Log.d(logTag, "rotateImage angle = " +angle);
		}
		Drawable d = attachImage.getDrawable();
		if (d != null) {
			Bitmap bmp = ((BitmapDrawable) d).getBitmap();
			if (bmp != null) {
				int width = bmp.getWidth();
				int height = bmp.getHeight();
				Matrix matrix = new Matrix();
				matrix.postRotate(angle);
				// The filtered rotation makes a new bitmap, and the old one is recycled right
				// after, so nothing else may still draw it.
				Bitmap rotatedBMP = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
				bmp.recycle();
				ImageUtils.recycleImage(attachImage);
				attachImage.setImageBitmap(rotatedBMP);
				//累计旋转角度，发送时据此生成旋转后的图片
				if (saveAngle) {
					lastAngle += angle;
				}
				if (Log.D()) {
					Log.d(logTag, "rotateImage lastAngle = " +lastAngle +", lastAngle % 360 = " +lastAngle % 360);
				}
			}
		}
	}
	
	/**
	 * The attachment view is shown only when a file exists. The rotate buttons are hidden for
	 * GIFs, when there is no file, or when the caller disables them (as the GIF camera result
	 * does).
	 */
	void updateRotateButtons(boolean hasPic, boolean showAttachImageBtn) {
		ImageView leftRotate = (ImageView) findViewById(R.id.img_turn_left);
		ImageView rightRotate = (ImageView) findViewById(R.id.img_turn_right);
		
		if (hasPic && imageFile!=null)
			attachImage.setVisibility(View.VISIBLE);
		else 
			attachImage.setVisibility(View.GONE);
		
		// This local shadows the field; it is computed from the path here, so a ".gif" anywhere in
		// the path, even in a directory name, hides the rotate buttons.
		boolean isGif = (imageFile!=null && imageFile.getAbsolutePath().toLowerCase().indexOf(".gif")>=0) ? true : false;
		
		if (isGif ||imageFile==null || !showAttachImageBtn) {
			leftRotate.setVisibility(View.GONE);
			rightRotate.setVisibility(View.GONE);
		} else {
			leftRotate.setVisibility(View.VISIBLE);
			rightRotate.setVisibility(View.VISIBLE);
		}
	}
	
	private void initImeLayoutListener() {
		final ImeRelativeLayout rlDetect = (ImeRelativeLayout) findViewById(R.id.ime_rl_detect);
	
		rlDetect.setLayoutListener(new ImeLayoutListener(this));
	}
	
	/**
	 * Handles another app sharing into this screen: an image in EXTRA_STREAM and/or text in
	 * EXTRA_TEXT. Either one switches launchMode to 7, which sendOrShareMessage treats as a status
	 * post.
	 */
	private void handleShareIntent() {
		Intent intent = getIntent();
		
	    if (intent!=null) {
	        Bundle bundle = intent.getExtras();
	        
	        if (bundle!=null) {
		        Object imageObject = bundle.get(Intent.EXTRA_STREAM);
		        
		        if (imageObject instanceof Uri) {
		        	Uri imageUri = (Uri) imageObject;
		        	Bitmap pic=decodeSampledBitmapFromUri(imageUri);
		        	attachImage.setImageBitmap(pic);
		
		     		// The file path comes from the media provider when it is available; otherwise
		     		// the raw URI path is used, and that file may not exist on disk.
		     		String filename = getFilePathFromUri(imageUri);
		    		if (Log.D()) Log.d(logTag , "initContent imageUri = " +imageUri +", filename = " +filename);
					
		     		if (filename!=null) {
		     			imageFile = new File(filename);
		     		} else {
		     			imageFile = new File(imageUri.getPath());
		     		}
		     		isGif = imageFile.getAbsolutePath().toLowerCase().indexOf(".gif")>0 ? true : false;
		     		
		    		launchMode = 7;		     		
		            
					updateRotateButtons(true, true);
		        }
		        
		        Object msgObject	= bundle.get(Intent.EXTRA_TEXT);
		        
		        if (msgObject instanceof String) {
		        	String msg = (String) msgObject;
		        	if (!TextUtils.isEmpty(msg)) {
		            	contentInput.setText(convertEmotions(msg));
		    			// The cursor goes after the plain text; convertEmotions keeps the string
		    			// unchanged, so the index is still valid.
		    			int pos = msg.length();
		    			contentInput.setSelection(pos);
		    			launchMode = 7;		    				
		            }
		        }
	        }
	      }		
	}
	
	private void loadRepostString() {
		if (Log.D()) {
			Log.d(logTag , "initContent repostString = " +repostString +", edtContent = " +contentInput);
		}
		
		if (repostString != null) {
			contentInput.setText(convertEmotions(repostString));
			// Only mode 4 moves the cursor to the end of the repost text; in other modes the
			// cursor stays wherever setText left it.
			if (launchMode == 4) {
				int length = repostString.length();
				contentInput.setSelection(length);
			}
		}
		
	}

	private void loadDraftPrompt() {
		// A draft is offered only for a fresh new post (mode 1) with no restored text or file.
		// cancelLoadNew, carried through saved state, stops the prompt from coming back after a
		// restart.
		if (launchMode== 1 && TextUtils.isEmpty(content) && TextUtils.isEmpty(filePath)) {
			final boolean isSavedDraft =
			CommonUtils.getConfigBoolean(NewMessage.this, "pref_draft_config", false);
			if (Log.D()) {
				Log.d(logTag, "initContent isSavedDraft = " +isSavedDraft);
			}
			
			if (isSavedDraft && !cancelLoadNew) {
				// The draft is loaded before the dialog shows; DraftClearCallback handles what
				// happens if the user declines it.
				loadDraft();
				
				CommonUtils.createCustomDialog(this,
					R.string.title_dialog, R.string.dialog_hint_load_or_new, new DraftClearCallback(this)).show();
			}
		}		
	}

	/**
	 * Restores what onSaveInstanceState stored. The image is decoded from its file again, and a
	 * stored non-zero angle is replayed without being added a second time.
	 */
	private void loadEditContent() {
		if (!TextUtils.isEmpty(content) || !TextUtils.isEmpty(filePath) ) {
			if (!TextUtils.isEmpty(filePath)) {
				imageFile = new File(filePath);

				Bitmap bitmap=decodeSampledBitmap(imageFile);
				attachImage.setImageBitmap(bitmap);
				updateRotateButtons(true, true);
				if (lastAngle%360 != 0) rotateImage(lastAngle, false);
			} 
			if (!TextUtils.isEmpty(content)) {
				contentInput.setText(convertEmotions(content));
				int pos = content.length();
				contentInput.setSelection(pos);
			}
		}		
	}

	@Override
	protected boolean initWithBundle(Bundle savedInstanceState) {
		boolean success = true;
		if (Log.D()) {
			Log.d(logTag , "restoreState...........");
		}

		//根据 Bundle 进行初始化
		if (savedInstanceState != null) {
			// The saved lists are appended to the final lists rather than replacing them, because
			// those lists are final fields.
			ArrayList<String> sids = savedInstanceState.getStringArrayList("state_memberids");
	    	if (sids!=null) {
	    		int len = sids.size();
	    		for (int i=0; i<len; i++) {
	    			sendMemberIds.add(sids.get(i));
	    		}
	    	}
			ArrayList<String> sgroupnames = savedInstanceState.getStringArrayList("state_member_names");
			if (sgroupnames!=null) {
				int len = sgroupnames.size();
				for (int i=0; i<len; i++) {
					sendMemberNames.add(sgroupnames.get(i));
				}				
			}
			
			ArrayList<String> selectedGroupIds = savedInstanceState.getStringArrayList("extra_selected_ids");
	    	if (selectedGroupIds!=null) {
	    		int len = selectedGroupIds.size();
	    		for (int i=0; i<len; i++) {
	    			selectedIds.add(selectedGroupIds.get(i));
	    		}
	    	}

			// A missing key reads as 0, which matches no mode case, but onSaveInstanceState always
			// writes this key.
			launchMode = savedInstanceState.getInt("extra_launch_mode");
			repostString = savedInstanceState.getString("extra_repost_string");			
			msgId = savedInstanceState.getString("extra_msg_id");
			userId = savedInstanceState.getString("ExtraUserId");
			content = savedInstanceState.getString("state_content");
			filePath = savedInstanceState.getString("state_file");
			channelId = savedInstanceState.getString("state_channel_id");
			lastAngle = savedInstanceState.getInt("state_last_angle", 0);
		    cancelLoadNew = savedInstanceState.getBoolean("state_cancel_load_new", false);
		} else {
			//读取intent中的数据
			Intent intent = getIntent();
			if (intent == null) {
				success = false;
			} else {
				//默认为使用新建微博来启动发送界面
				launchMode = intent.getIntExtra("extra_launch_mode", 1);
	
				if (launchMode==3 || launchMode== 2) {
					msgId = intent.getStringExtra("extra_msg_id");
				}
				repostString = intent.getStringExtra("extra_repost_string");
				userId = intent.getStringExtra("ExtraUserId");
				channelId = intent.getStringExtra("ExtraChannelId");
			}
		}
			
		return success;
	}
	
	/**
	 * Picks the channel to pre-select. Modes 2 and 3 use the channel that owns the message, modes
	 * 1 and 5 use the requested channelId, and every case falls back to the current user. In modes
	 * 2 and 3 a null msgId returns early and selects nothing.
	 */
	private void loadInitialChannel() {
		Channel initalChannel = null;
		
		if (launchMode==3 || launchMode == 2) {
			if (msgId == null) return;
			
			UMessage msg = MessageUtil.getMessageById(this, msgId);
			if (msg != null) {
				initalChannel = ChannelManager.getChannelByMessage(this, msg);
			}
			if (initalChannel==null) {
				initalChannel = CurrentUserUtil.getCurrentUser(this);
			}
		} else if (launchMode == 1 || launchMode == 5) {
			initalChannel = ChannelManager.getChannelById(this, channelId);
			if (initalChannel == null) {
				initalChannel = CurrentUserUtil.getCurrentUser(this);
			}
		} else {
			initalChannel = CurrentUserUtil.getCurrentUser(this);
		}
		
		if (initalChannel != null) {
			// An explicit channelId is kept; only a missing one takes the chosen channel's id.
			if (this.channelId == null) {
				channelId = initalChannel._id;
			}
			if (Log.D()) {
				Log.d(logTag, "initSendList...........channel._id = " +initalChannel._id
						+", channel.name = " +initalChannel.toString() +", channel.memberId = " +initalChannel.memberId);
			}
			if (!sendMemberIds.contains(initalChannel._id)) {
				sendMemberIds.add(initalChannel._id);
			}
			String cname = initalChannel.profile.name;
			if (!sendMemberNames.contains(cname)) {
				sendMemberNames.add(cname);
			}
			// Unlike the id and name lists, this add is not checked for duplicates.
			selectedIds.add(initalChannel.doc_type +":" +initalChannel._id);
			if (Log.D()) {
				Log.d(logTag, "initSendList...........selectedIds.size() = "
					+selectedIds.size());
			}
		}		
	}

	private void loadSelectedChannels() {
		// Fills selectedChannels from the target ids so the picker can show them checked; a null
		// result from the lookup is also stored if not already present.
		if (sendMemberIds.size()>0) {
			for (String ids : sendMemberIds) {
				Channel g = ChannelManager.getChannelById(this,ids);
				if (!selectedChannels.contains(g)) {
					selectedChannels.add(g);
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Names are saved only together with ids, so the two lists are restored as a matching
		// pair.
		if (sendMemberIds.size()>0) {
			outState.putStringArrayList("state_memberids", sendMemberIds);
			outState.putStringArrayList("state_member_names", sendMemberNames);
		}
		if (selectedIds.size()>0) 
			outState.putStringArrayList("extra_selected_ids", selectedIds);
		outState.putInt("extra_launch_mode", launchMode);
		outState.putInt("state_last_angle", lastAngle);
		outState.putBoolean("state_cancel_load_new", cancelLoadNew);
		if (userId!=null) outState.putString("ExtraUserId", userId); 
		if (msgId!=null) 
			outState.putString("extra_msg_id", msgId);
		if (repostString!=null) 
			outState.putString("extra_repost_string", repostString);
		// Text is saved only when non-blank after trimming, but it is saved untrimmed.
		if (contentInput.getText().toString().trim().length()>0) 
			outState.putString("state_content", contentInput.getText().toString());
		if (imageFile!=null) outState.putString("state_file", imageFile.getAbsolutePath());
		if (channelId!=null) outState.putString("state_channel_id", channelId);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (Log.D()) {
			Log.d(logTag, "onConfigurationChanged newConfig = " +newConfig);
		}
	}

	@Override
	protected void onDestroy() {
		// Location updates requested in startLocation must be removed here; otherwise the listener
		// keeps a reference to this activity after it is destroyed.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}
	
	/**
	 * While imagePopup is non-null, further calls do nothing; dismissListener is attached so the
	 * popup's close can be handled. imageFile must be non-null when this is called.
	 */
	final void showImagePopup(){
		if(imagePopup==null){
			Drawable d = attachImage.getDrawable();
			String s = imageFile.getAbsolutePath();
			imagePopup = new ImgPopupWindowWithDrawable(this, d, s);
			imagePopup.setOnDismissListener(dismissListener);
			imagePopup.show(attachImage);
		}
	}
	
	//短地址转换
	final void showShortUrlDialog() {
		urlDialog = CommonUtils.createCustomDialog(this, "短地址转换", "请在下面输入框中输入要转换的网址：", "http://", true, new ShortUrlDialogCallback(this));
		urlDialog.show();
	}
	
	void loadShortUrl(String shorturl) {
		if (Log.D()) {
			Log.d(logTag, "loadShortUrl url = " +shorturl);
		}
		if (shorturl != null) {
			// A trailing space separates the URL from the next word. The URL is appended at the
			// end rather than at the cursor, and the cursor moves after it.
			shorturl += " ";
			CharSequence cs = contentInput.getText().toString();
			cs = cs +shorturl;
			int pos = cs.length();
			contentInput.setText(convertEmotions(cs.toString()));
			contentInput.setSelection(pos);
		}
	}
	
	/**
	 * When the text is blank, a fixed fallback sentence is sent: one for an image post and another
	 * otherwise. A second tap while the progress dialog is showing starts nothing.
	 */
	final void startSendTask() {
		String content;
		
		content = contentInput.getText().toString().trim();
		if (content==null || content.length()==0) {
			if (imageFile!=null) 
				content = "分享图片。";
			else 
				content = "转发微博。";
		}
		
    	if (progressDlg==null || !progressDlg.isShowing()) {
    		final String fcontent = content;
    		final BackgroundTask<Void, Integer, String> task = new SendMessageTask(this, fcontent);
    		
	    	// Only mode 5 shows the private-message progress text; every other mode, listed or
	    	// not, uses the post text.
	    	switch (launchMode) {
	    		case 1:
	    		case 2:
	    		case 3:
	    		case 6:
	    			progressDlg = ProgressDlg.createSpinnerDlg(this, R.string.str_sending_weibo, task);
	    			
	    			break;
	    		case 5:
	    			progressDlg = ProgressDlg.createSpinnerDlg(this, R.string.str_sending_private, task);
	    			
	    			break;
	    		default :
	    			progressDlg = ProgressDlg.createSpinnerDlg(this, R.string.str_sending_weibo, task);
	    			
	    			break;
	    	}
	    	progressDlg.show();
	    	task.executeTask(new Void[0]);
    	}
	}


    /**
     * A result containing the queue marker text (after its first character) opens a confirm
     * dialog. Other non-null results are shown as a toast, and the screen closes only when the
     * success text appears after the first character. A null result closes the screen at once. If
     * any send members remain, the user is asked whether to send again.
     */
    void handleSendResult(String result) {
    	if (Log.D()) {
    		Log.d(logTag ,"doSent");
    	}
    	if (result != null) {
    		if(result.indexOf("已放到任务队列")>0) {
    			CommonUtils.createCustomDialog(this, "系统提示:", result, false, true, new ExitConfirmCallback(this)).show();
    		} else {
        		Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
        		if (result.indexOf("发送成功")>0) {
        			finish();
        		}    			
    		}
    	} else {
			finish();
    	}
    	
    	if (sendMembers.size()==0) {}
    	else {
			CommonUtils.createAlertDialog(this, R.string.msg_ask_send_again, new SendAgainCallback(this)).show();
    	}
    }
    
	/**
	 * 根据发送的不同方式进行不同的 API 调用。
	 */
	final Object sendOrShareMessage(Context context, Channel channel, String content) {
		// Returns 0 without calling any API when the channel is null or its typeId is not 101.
		// Modes 1, 4, 6 and 7 post a status (with upload when an image is attached), mode 5 sends a
		// direct message to userId, and every other mode reposts msgId.
		Object stb;
		// 0 stands for "nothing sent", and is returned for a null channel or one whose typeId is
		// not 101.
		if (channel==null) stb=0;
		else {
			if (channel.typeId != 101)	stb=0;
			else {
				if (Log.D()) {
					Log.d(logTag, "sendOrShareMessage channel = " +channel.toString() 
							+", msgId = " +msgId +", content = " +content);
				}
			
				if (launchMode==1 || launchMode == 4 || launchMode == 6 || launchMode == 7) {
					if (imageFile != null) {
						if (Log.D()) {
							Log.d(logTag, "sendOrShareMessage file = " +imageFile.getAbsolutePath() +", lastAngle % 360 = " +lastAngle % 360);
						}
						
						// Rotation runs before the quality pass because saveBitmapToFile swaps
						// imageFile, so the quality pass reads the rotated copy.
						if (!isGif) {
							if (lastAngle%360 != 0) {
								createRotatedImageFile();
							}
							createQualityImageFile();
						}
						
						stb = WeiboMessages.uploadStatus(context, channel, content, imageFile);
					} else {
						stb= WeiboMessages.sendStatus(context, channel, content);							
					}
				} else if (launchMode==5) {
					stb = WeiboMessages.sendDirectMessage(context, channel, userId, content);
				} else {
					if (msgId == null) stb = 0;
					else {
						// A composite id like "abc_123" is resolved through the stored message's
						// innerId when possible, and otherwise cut to the part after the first
						// underscore ("123"). The field itself is overwritten, so later sends
						// reuse the short id.
						if (msgId.indexOf("_")>=0){
							if (MessageUtil.getMessageById(this, msgId)!=null) {
								msgId = MessageUtil.getMessageById(this, msgId).innerId;
							} else {
								msgId = msgId.substring(msgId.indexOf("_")+1);
							}					
						}
						if (Log.D()) {
							Log.d(logTag, "sendOrShareMessage channel = " +channel.toString() 
									+", msgId = " +msgId +", content = " +content);
						}						
						stb = WeiboMessages.repost(context, channel, msgId, content);						
					}
				}
			}
		}
		
		return stb;
	}

	/**
	 * Decodes the full image at falling sample sizes and tries again on failure. The first attempt
	 * uses the default of 1, then 2, 4 and 6, since inSampleSize is set to 2*startSample after
	 * each failure. It then rotates by the total angle and writes the result at full JPEG quality.
	 */
	private void createRotatedImageFile() {
		if (Log.D()) Log.d(logTag, "getNewRotateImageFile");
		
		Bitmap bmp = null;
		int startSample = 1;
		BitmapFactory.Options bpo = new BitmapFactory.Options();
		bpo.inJustDecodeBounds = false;
		do{		
			FileInputStream fis = null;
			try{
				fis = new FileInputStream(imageFile);
				bmp = BitmapFactory.decodeStream(fis, null, bpo);
				if(bmp != null){
				    break;
				}
			}
			catch(OutOfMemoryError e){
				Log.e(logTag, "OutOfMemoryError", e);
			}catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				CommonUtils.closeQuietly(fis);
			}
			
			bpo.inSampleSize = 2 * startSample;
			startSample++;
		}while(startSample <= 4);
			
		Bitmap rotatedBMP = null;
		if(bmp != null){
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			do{
				// Scales down by 3/5 per step until width*height*3 is under 16 MiB (16777216).
				// Example: 3000x2000 gives 18,000,000, too big; 1800x1200 gives 6,480,000, so the
				// bitmap is drawn at 0.6 scale and rotated.
				if(width * height * 3 < 16 * 1024 * 1024){
					Matrix matrix = new Matrix();
					matrix.postScale((float) width / bmp.getWidth(), (float) height / bmp.getHeight());
					matrix.postRotate(lastAngle);
					try{
						rotatedBMP = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
						bmp.recycle();
						break;
					}
					catch(OutOfMemoryError e){
						Log.e(logTag, "OutOfMemoryError", e);
					}catch (Exception e) {
						break;
					}
				}						
				width = width * 3 / 5;
				height = height * 3 / 5;
			}while(width * height >= 50 * 50);
			
			if (Log.D()) {
				Log.d(logTag, "getNewRotateImageFile rotatedBMP = " +rotatedBMP);
			}
	
			if (rotatedBMP != null) {
				saveBitmapToFile(rotatedBMP, 100);
			} 				
		}		
	}

	/**
	 * Re-encodes the attachment as JPEG at the configured quality (default 50). At 100 the file is
	 * uploaded as is. Decoding is tried twice with the same options, so the second attempt only
	 * helps after a passing memory failure.
	 */
	private void createQualityImageFile() {
		//读取配置中的上传图像质量
		int quality = CommonUtils.getDefaultInt(this, "list_preference_uploading", 50);
		if (Log.D()) {
			Log.d(this.logTag, "getNewQualityImage imageQuality = " +quality);
		}
		if (quality == 100) return;
		
		Bitmap bmp = null;
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = false;
		int i = 2;
		while (bmp == null && i > 0) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(imageFile);
				bmp = BitmapFactory.decodeStream(fis, null, opts);
				
			} catch (OutOfMemoryError e) {
	    		Log.e(this.logTag , "OutOfMemoryError", e);
			} catch (Exception e) {
	    		Log.e(this.logTag , "Exception", e);
			} finally {
				CommonUtils.closeQuietly(fis);
			}
			i--;
			if (Log.D()) Log.d(this.logTag, String.valueOf(i));
		}		
		
		if (bmp != null) {
			try {
				saveBitmapToFile(bmp, quality);
			} finally {
				bmp.recycle();
			}
		}
		
	}
	    
	/**
	 * Writes into the upload directory under the current file's name, so the name and extension
	 * are kept even though the content is JPEG. imageFile moves to the new file only when compress
	 * reports success.
	 */
	private void saveBitmapToFile(Bitmap bmp, int qualityImage) {
		String filename = imageFile.getName();
		
		FileOutputStream fos;
		File saveFile = new File(CommonUtils.getUploadDir(), filename);
		try {
			fos = new FileOutputStream(saveFile);
		} catch (FileNotFoundException e) {
			Log.e(logTag , "FileNotFoundException", e);
			return;
		}
		
		if (Log.D()) {
			Log.d(logTag, "getNewFileFromBMP file = " +imageFile);
		}
		
		if (bmp.compress(Bitmap.CompressFormat.JPEG, qualityImage, fos)) {
			if (Log.D()) {
				Log.d(logTag, "getNewRotateImageFile file = saveFile = " +saveFile);
			}

			imageFile = saveFile;
			
			try {
				fos.close();
			} catch (IOException e) { 
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Looks up each target id in the member cache, skips ids with no cached member, and appends
	 * the results to the list already held.
	 */
	private List<Member> getSendMemberList() {
		if (this.sendMembers == null) this.sendMembers = new ArrayList<Member>();

		if (sendMemberIds.size() != 0) {
			if (Log.D()) {
				Log.d(logTag, "getSendList sendGrouplist = " +sendMemberIds.toString());
			}
			
			for (String id : sendMemberIds) {
				Member m = MemberCache.getMember(this, id);
				if (m != null) {
					if (Log.D()) {
						Log.d(logTag, "getSendList memberId = " +id +", member = " +m.toString());
					}
					this.sendMembers.add(m);
				}
			}
			
			if (Log.D()) {
				Log.d(logTag, "getSendList sendList = " +this.sendMembers.toString());
			}
		}
		
		return this.sendMembers;		
	}
	
	/**
	 * Rebuilds the channel list from the target ids on each call and skips unknown ids. Each
	 * channel found is also added to selectedChannels so the picker reflects it.
	 */
	private List<Channel> getSendChannelList() {
		if (this.sendChannels == null) {
			this.sendChannels = new ArrayList<Channel>();
		} 
		if (sendMemberIds.size() != 0) {
			this.sendChannels.clear();
			
			if (Log.D()) {
				Log.d(logTag, "getSendListChannel sendGrouplist = " +sendMemberIds.toString());
			}
			
			for (String gid : sendMemberIds) {
				Channel g = ChannelManager.getChannelById(this, gid);
				if (g != null) {
					if (!this.sendChannels.contains(g)) {
						this.sendChannels.add(g);
					}
					if (!selectedChannels.contains(g)) {
						selectedChannels.add(g);
					}
				}
			}
		}
		
		return this.sendChannels;		
	}

	
	/**
	 * Checks the length before sending. Mode 5 needs 1 to 300 characters, mode 3 allows empty text
	 * up to 140, and every other mode needs text or an image, with at most 140 characters. The
	 * send task starts only if at least one target id resolves to a channel.
	 */
	final void startSend() {
		if (Log.D()) {
			Log.d(logTag, "startSend");
		}
		int strLen = contentInput.getText().toString().trim().length();
		if (launchMode==5) {
			if (strLen>300) {
				Toast.makeText(this, "字数超过了300的限制。", Toast.LENGTH_SHORT).show();
				return;
			} else if (strLen==0) {
				Toast.makeText(this, "私信内容不能为空。", Toast.LENGTH_SHORT).show();
				return;		
			}
		} else if (launchMode==3) {
			if (strLen>140) {
				Toast.makeText(this, "字数超过了140的限制。", Toast.LENGTH_SHORT).show();
				return;
			}			
		} else {
			if (strLen>140) {
				Toast.makeText(this, "字数超过了140的限制。", Toast.LENGTH_SHORT).show();
				return;
			} else if (strLen==0 && imageFile==null) {
				Toast.makeText(this, "微博内容不能为空。", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		this.sendMembers = getSendMemberList();
		this.sendChannels = getSendChannelList();
		
		if (sendChannels.size()<=0) {
			Toast.makeText(this, R.string.need_send_list, Toast.LENGTH_SHORT).show();
		} else {
			startSendTask();
		}		
	}

    /**
     * 在光标处插入话题，并选中话题名称
     * 
     */  
	final void insertTrendTopic() {
		if (Log.D()) {
			Log.d(logTag, "startTrend");
		}
		if (contentInput!=null) {
			String content = contentInput.getText().toString();
			int start = contentInput.getSelectionStart();
			// The placeholder is inserted at the cursor, and its inner text without the two '#' is
			// selected. With the 9-character placeholder at start 5, the selection runs from 6 to
			// 13, so typing replaces just the topic name.
			int end = contentInput.getSelectionStart()+ "#请插入话题名称#".length();
			String sub1 = content.substring(0, start);
			String sub2 = content.substring(start);
			content = sub1+"#请插入话题名称#" +sub2;

			contentInput.setText(convertEmotions(content));			
			contentInput.setSelection(start+1, end-1);
			if (Log.D()) {
				Log.d(logTag, "startTrend start = " +start +", end = " +end);
			}
			// Loading trends in the background lets the suggestion list offer real topic names for
			// the selected placeholder.
			loadTrends();
		}
	}
	
	/**
	 * Asks for the best enabled provider that meets the criteria; if none is enabled it returns
	 * quietly. Otherwise it applies the last known fix at once and asks for updates every 2000 ms
	 * or 10 m.
	 */
	final void startLocation() {
		if (Log.D()) {
			Log.d(logTag, "startLocation");
		}		
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		String provider = locationManager.getBestProvider(criteria, true);
		if (Log.D()) {
			Log.d(logTag, "startLocation provider = " +provider);
		}		
		if (provider == null) return;
		location = locationManager.getLastKnownLocation(provider);
		
		this.updateWithNewLocation(location);
		locationManager.requestLocationUpdates(provider, 2000, 10, locationListener);					
	}
	
	void updateWithNewLocation(Location newlocation) {
		if (Log.D()) {
			Log.d(logTag, "updateWithNewLocation getLocation location = " +newlocation );
		}
		String loc = null;
		if (newlocation != null){
			double lat = newlocation.getLatitude();
			double lng = newlocation.getLongitude();
			// Converts degrees to integer microdegrees, e.g. a latitude of 39.9042 becomes
			// 39904200. Only the location field is kept; the string is used just for the log.
			int latInt = (int)(lat * 1E6);
			int lngInt = (int)(lng * 1E6);
			loc = String.valueOf(latInt) +"," + String.valueOf(lngInt);
			location = newlocation;
			
			if (Log.D()) {
		       	Log.d(logTag, "updateWithNewLocation getLocation success: " +loc);
			}			
		}
	}
	
	final void startEmotion() {
		if (Log.D()) {
			Log.d(logTag, "startEmotion");
		}
		toggleEmotions();
	}  
	
	final void startAtgroups() {
		// Closes the emoticon grid first, so it is not left open when the picker returns.
		if (emotionsShown) toggleEmotions();
		Intent intent = new Intent(this, Atgroups.class);
		startActivityForResult(intent, REQUEST_AT);
	}
	
	final void showPictureSourceDialog(){

		List<String> items = new ArrayList<String>();
		items.add("相机拍摄");
		items.add("手机相册");
		items.add("gif拍摄");
		// The dialog takes Object items, so the strings are copied into an Object list.
		// PictureSourceCallback reacts to which of the three entries the user picks.
		ArrayList<Object> itemsCopy = new ArrayList<Object>();
		itemsCopy.addAll(items);
		
		selectDialog = new NormalCustomDialogSelect(this, R.string.title_dialog_picture, new PictureSourceCallback(this), itemsCopy, null, true);
		selectDialog.show();		
	}
	
	/**
	 * 开始装入图片
	 * 
	 */
	final void startPictureLoad() {
		if (Log.D()) {
			Log.d(logTag, "startPictureLoad");
		}
	    
	    try {
	        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	        intent.addCategory( Intent.CATEGORY_OPENABLE );
	        intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "选择图片："), PICTURE_SELECT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 开始使用相机拍摄
	 * 
	 */ 
	final void startCamera() {
		if (Log.D()) {
			Log.d(logTag, "startCamera");
		}
		
	    try {
			Intent intent = new Intent();
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

			// A MediaStore row is created first so the camera writes its output to cameraUri. That
			// URI is kept in a field because the PICTURE_CAPTURE result reads the photo from it.
			ContentValues values = new ContentValues(3);
			values.put(MediaStore.Images.Media.DISPLAY_NAME, "upload");
			values.put(MediaStore.Images.Media.DESCRIPTION,"camera picture to upload");
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			
			cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);			
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			
			startActivityForResult(intent, PICTURE_CAPTURE);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	final void startGifCamera() {
		if (Log.D()) {
			Log.d(logTag, "startGifCamera");
		}
		startActivityForResult(new Intent(this, GifCamera.class),
				GIF_CAPTURE);
	}
	
	private String getFilePathFromUri(Uri pathUri) {
    	String filepath = null;
    	
		if (pathUri.toString().startsWith("file:///")) {
	    	filepath = pathUri.getPath();
		} else {
	    	String[] projection = { MediaStore.Images.Media.DATA };
	    	Cursor cursor = managedQuery(pathUri, projection, null, null, null);
	    	if (cursor != null) {
		    	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    	cursor.moveToFirst();
		
		    	filepath = cursor.getString(column_index);		    			    		
	    	}    		
		}
		
		return filepath;
		
	}
	
	/**
	 * Two passes: a bounds-only decode reads the size, then a real decode samples it down to about
	 * the screen size. Example on a 480x800 screen: a 2000x3000 image gives ratios 5 and 4, so it
	 * is sampled by 5; a 2000x600 image has a height ratio of 1 and is not sampled.
	 */
	private Bitmap decodeSampledBitmap(File file) {
		Bitmap bitmap = null;
		
		//获取当前窗口管理器
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		//获取屏幕的宽和高
		int width = display.getWidth();
		int height = display.getHeight();

		//BitmapFactory.Options类，只解析一些属性(例如图像大小)，但能够计算采样率，并返回一个较小的图像
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    InputStream boundsIn = null;
	    try {
	    	boundsIn = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(boundsIn, null, options);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			CommonUtils.closeQuietly(boundsIn);
		}
	    if (Log.D()) Log.d(logTag, "getBitmapFromStream pic = " +bitmap);

	    int widthRatio = (int) Math.ceil((float)options.outWidth / (float) width);
	    int heightRatio = (int) Math.ceil((float)options.outHeight / (float) height);
	 
	    Log.v("Width Ratio:", "" + widthRatio);
	    Log.v("Height Ratio:", "" + heightRatio);
	    // if both of the ratios are greater than 1,
	    // both sides of the image are greater than the screen

	    if (widthRatio > 1 && heightRatio > 1) {
	        if (widthRatio > heightRatio) {
	            // 取较大的倍数作为采样率
	            options.inSampleSize = widthRatio;
	        }else {
	            options.inSampleSize = heightRatio;
	        }
	    }
	    options.inJustDecodeBounds = false;
		InputStream decodeIn = null;
		try {
			decodeIn = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(decodeIn, null, options);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			CommonUtils.closeQuietly(decodeIn);
		}
	    if (Log.D()) Log.d(logTag, "getBitmapFromStream pic = " +bitmap);
		
		return bitmap;		
	}
	
	/**
	 * Same two-pass sampling as decodeSampledBitmap, but it reads through the content resolver,
	 * which opens a new stream for each pass because a decoded stream cannot be rewound.
	 */
	private Bitmap decodeSampledBitmapFromUri(Uri uri) {
		Bitmap bitmap = null;
		
		//获取当前窗口管理器
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		//获取屏幕的宽和高
		int width = display.getWidth();
		int height = display.getHeight();

		//BitmapFactory.Options类，只解析一些属性(例如图像大小)，但能够计算采样率，并返回一个较小的图像
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    InputStream boundsIn = null;
	    try {
	    	boundsIn = getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(boundsIn, null, options);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			CommonUtils.closeQuietly(boundsIn);
		}
	    if (Log.D()) Log.d(logTag, "getBitmapFromStream pic = " +bitmap);

	    int widthRatio = (int) Math.ceil((float)options.outWidth / (float) width);
	    int heightRatio = (int) Math.ceil((float)options.outHeight / (float) height);
	 
	    Log.v("Width Ratio:", "" + widthRatio);
	    Log.v("Height Ratio:", "" + heightRatio);
	    // if both of the ratios are greater than 1,
	    // both sides of the image are greater than the screen

	    if (widthRatio > 1 && heightRatio > 1) {
	        if (widthRatio > heightRatio) {
	            // 取较大的倍数作为采样率
	            options.inSampleSize = widthRatio;
	        }else {
	            options.inSampleSize = heightRatio;
	        }
	    }
	    options.inJustDecodeBounds = false;
		InputStream decodeIn = null;
		try {
			decodeIn = getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(decodeIn, null, options);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			CommonUtils.closeQuietly(decodeIn);
		}
	    
	    if (Log.D()) Log.d(logTag, "getBitmapFromStream pic = " +bitmap);
		
		return bitmap;		
	}

	/**
	 * The request codes run from 1001 to 1007 and must stay distinct, because onActivityResult
	 * dispatches on them.
	 */
	private static final int REQUEST_FIRST_USER = 1000;

	static final int DRAFT_LOAD = REQUEST_FIRST_USER + 1;
	static final int PICTURE_CAPTURE = REQUEST_FIRST_USER + 2;
	static final int PICTURE_SELECT = REQUEST_FIRST_USER + 3;
	static final int EMOTION_SELECT = REQUEST_FIRST_USER + 4;
	static final int REQUEST_AT = REQUEST_FIRST_USER + 5;
	static final int REQUEST_SENDTO = REQUEST_FIRST_USER + 6;
	static final int GIF_CAPTURE = REQUEST_FIRST_USER + 7;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (Log.D()) {
			Log.d(logTag, "onActivityResult resultCode = " +resultCode +", requestCode = " +requestCode);
		}
		
		// Only RESULT_OK is handled; cancelled or failed results are dropped without reaching
		// super.
		switch (resultCode) {
			case RESULT_OK:
				switch (requestCode) {
				    case DRAFT_LOAD :
				    	loadDraft();
				    	break;
					case PICTURE_CAPTURE :
						if (Log.D()) {
			    			Log.d(logTag , "receive camera capture data.Uri = " +cameraUri);
			    		}
			    		
			    		isGif = false;
			    		if (cameraUri != null) {
		    		    	String filepath = getFilePathFromUri(cameraUri);
		    		    	if (filepath != null) {
				                Bitmap bitmap=decodeSampledBitmapFromUri(cameraUri);
				                attachImage.setImageBitmap(bitmap);
				                imageFile = new File(filepath);
				                // A new photo resets the stored rotation so an earlier image's
				                // angle is not applied to it.
				                lastAngle = 0;
		    		    	}
		    		    	
			            updateRotateButtons(true, true);
			    		}
				
						break;
				    case PICTURE_SELECT:
				        //读取选择图像的路径
						isGif = false;
						
				        Uri pathUri = data.getData();
			    		if (Log.D()) {
			    			Log.d(logTag , "receive picture selected data.Uri = " +pathUri);
			    		}
			    		
				    	if (pathUri != null) {
			    		    	String filepath = getFilePathFromUri(pathUri);
			    		    	if (filepath != null) {
			    		    		// Only the two common spellings of the extension mark a GIF; a
			    		    		// mixed-case ".Gif" is not detected.
			    		    		if (filepath.endsWith(".gif") || filepath.endsWith(".GIF")) {
			    		    			isGif = true;
			    		    		} 
			    		    		
			    		    		Bitmap bitmap=decodeSampledBitmapFromUri(pathUri);
				                    attachImage.setImageBitmap(bitmap);
				                    imageFile = new File(filepath);
				                    lastAngle = 0;
			    		    	}

					    		updateRotateButtons(true, true);
				    	}
				    	
				    	break;
				    case EMOTION_SELECT:
					    toggleEmotions();
					    break;
				    case REQUEST_AT:
				    	loadAtGroupResult(data);
				    	break;
				    case REQUEST_SENDTO:
				    	loadSendGroupResult(data);
				    	break;
				    case GIF_CAPTURE:
				    	isGif = true;
				    	String path = data.getStringExtra("path");
				    	if(path != null){
							Bitmap bmp = BitmapFactory.decodeFile(path);							
							attachImage.setImageBitmap(bmp);
							imageFile = new File(path);
						}
					    // The GIF camera result shows the image with the rotate buttons off,
					    // because GIF frames are sent without re-encoding.
					    updateRotateButtons(true, false);
				    	
				    	break;
				    default:
				    	super.onActivityResult(requestCode, resultCode, data);
				    	
				    	break;
				}
				
				break;
			default:
				break;
		}
	}

	/**
	 * Replaces the target ids and names with the channels in the list and ignores non-channel
	 * items. An empty list changes nothing. The caller's list is cleared afterwards, so it cannot
	 * be reused.
	 */
	void loadSendObjects(List<Object> sgroups) {
		if (Log.D()) {
			Log.d(logTag, "loadSendObject");
		}
		
		if (sgroups.size() > 0) {
			sendMemberIds.clear();
			sendMemberNames.clear();
			for (Object o : sgroups) {
				if (o instanceof Channel) {
					Channel g = (Channel) o;
					String id = g._id;
					if (!sendMemberIds.contains(id)) {
						sendMemberIds.add(id);
					}
					String nm = g.profile.name;
					if (!sendMemberNames.contains(nm)) {
						sendMemberNames.add(nm);
					}
				}
			}
	    	if (sendMemberIds.size() > 0) {
	    		if (Log.D()) {
	    			Log.d(logTag, "loadSendgroup.....sendGrouplist = " +sendMemberNames.toString());
	    		}
	    		String sgroupStrings = sendMemberNames.toString();
	    		int length = sgroupStrings.length();
	    		sgroupStrings = sgroupStrings.substring(1, length-1);
	    		sendToText.setText(sgroupStrings);
	        	sendToText.setVisibility(View.VISIBLE);
	    	} else {
	    		sendToText.setText("");
	    		sendToText.setVisibility(View.INVISIBLE);
	    	}	    	
	    	sgroups.clear();
		}
	}

	private void loadAtGroupResult(Intent data) {
		String atgroup = data.getStringExtra("extra_atgroup");
		if (Log.D()) {
			Log.d(logTag, "loadAtgroup atgroup = " +atgroup);
		}
		if (atgroup != null) {
			CharSequence cs = contentInput.getText().toString();
			cs = cs +atgroup;
			int pos = cs.length();
			
			contentInput.setText(convertEmotions(cs.toString()));
			contentInput.setSelection(pos);
		}
	}

	/**
	 * Each extra replaces its list only when present, and duplicates are dropped, so a result
	 * without selected ids keeps the old "type:id" entries.
	 */
	private void loadSendGroupResult(Intent data) {
		if (Log.D()) {Log.d(logTag, "loadSendgroup");}
    	ArrayList<String> ARIds = data.getStringArrayListExtra("extra_memberids");
    	if (ARIds != null) {
    		if (Log.D()) {
    			Log.d(logTag, "loadSendgroup.....EXTRA_MEMBERIDS = " +ARIds.toString());
    		}
    		sendMemberIds.clear();
    		int len = ARIds.size();
    		for (int i=0; i<len; i++) {
    			String s=ARIds.get(i);
    			if (!sendMemberIds.contains(s)) {
    				sendMemberIds.add(s);
    			}
    		}
    	}
    	ArrayList<String> ARSgs = data.getStringArrayListExtra("extra_member_names");
    	if (ARSgs != null) {
    		if (Log.D()) {
    			Log.d(logTag, "loadSendgroup.....EXTRA_MEMBERNAMES = " +ARSgs.toString());
    		}
    		sendMemberNames.clear();
    		int len = ARSgs.size();
    		for (int i=0; i<len; i++) {
    			String s=ARSgs.get(i);
    			if (!sendMemberNames.contains(s)) {
    				sendMemberNames.add(s);
    			}
    		}
    	}
    	ArrayList<String> ARSIds = data.getStringArrayListExtra("extra_selected_ids");
    	if (ARSIds != null) {
    		if (Log.D()) {
    			Log.d(logTag, "loadSendgroup.....EXTRA_SELECTED_IDS = " +ARSIds.toString());
    		}
    		selectedIds.clear();
    		int len = ARSIds.size();
    		for (int i=0; i<len; i++) {
    			String s=ARSIds.get(i);
    			if (!selectedIds.contains(s)) {
    				selectedIds.add(s);
    			}
    		}
    	}    	
    	if (sendMemberIds.size() > 0) {
    		if (Log.D()) {
    			Log.d(logTag, "loadSendgroup.....sendGrouplist = " +sendMemberNames.toString());
    		}
    		String sgroupStrings = sendMemberNames.toString();
    		int length = sgroupStrings.length();
    		sgroupStrings = sgroupStrings.substring(1, length-1);
    		sendToText.setText(sgroupStrings);
        	sendToText.setVisibility(View.VISIBLE);
    	} else {
    		sendToText.setText("");
    		sendToText.setVisibility(View.INVISIBLE);
    	}	    	
	}
	
	/**
	 * Flips the grid's visibility. Opening it hides the keyboard and the suggestion list, so only
	 * one panel is on screen.
	 */
	final void toggleEmotions() {
		emotionsShown = ! emotionsShown;
		
		if (emotionsShown) {
			hideKeyboard();
		}
		
		final LinearLayout flGrid = (LinearLayout) findViewById(R.id.ll_grid);
		
		final GridView grid = (GridView) findViewById(R.id.grid_emotions);
		grid.setFastScrollEnabled(true);
		grid.setVerticalFadingEdgeEnabled(false);
		grid.setCacheColorHint(0);
		grid.getSelector().setAlpha(0);
		
		if (!emotionsShown) {
			flGrid.setVisibility(View.GONE);
		} else {
			flGrid.setVisibility(View.VISIBLE);
			
    		if (suggestList.getVisibility() == View.VISIBLE) {
    			//不让两个框同时显示
    			suggestList.setVisibility(View.GONE);
    		}
			
			// With more than 20 emoticons the grid gets a fixed height of (screenHeight - 200) /
			// 2, e.g. 300 px on an 800 px screen; otherwise it wraps its content. An empty list
			// hides the whole panel.
			int height = ((WindowManager) getSystemService(WINDOW_SERVICE))
					.getDefaultDisplay().getHeight();

			grid.setVisibility(View.VISIBLE);	
			
			List<Emotion> ls = getEmotions();
			if (Log.D()) {
				Log.d(logTag, "loadEmotions list.size() = " +ls.size());
			}
			if(ls.size() > 0){
				grid.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				int gridHeight = (height - 200) / 2;
				if(ls.size() > 4*5){
					grid.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, gridHeight));
				}
			}else{
				flGrid.setVisibility(View.GONE);
			}			
			
			// The adapter is built once from the first emoticon list; later toggles reuse it.
			if (this.emotionAdapter == null) {
		    	this.emotionAdapter = new NewMessageEmotionAdapter(this, this, ls);
			} 
			
			grid.setAdapter(emotionAdapter);
			
			grid.setOnItemClickListener(new NewMessageEmotionItemClickListener(this));
		}
	}
	
	private List<Emotion> getEmotions() {	    		
		if (this.emotions == null) {
			// The hot emoticon list is loaded once and cached for the life of the activity;
			// findEmotionByPhrase searches only this list.
			this.emotions = EmotionStore.getInstance(this).getHotEmotions(this);
		}
		
		return this.emotions;
	}
	
	/**
	 * Inserts the phrase at the cursor and puts the cursor after it, e.g. a 4-character phrase at
	 * position 10 leaves the cursor at 14.
	 */
	void insertEmotion(int position) {
		Emotion e = (Emotion) emotionAdapter.getItem(position);
		
		if (e != null) {
			String content = contentInput.getText().toString();
			int start = contentInput.getSelectionStart();
			int end = contentInput.getSelectionStart()+ e.phrase.length();

			if (Log.D()) {
				Log.d(logTag, "getEmotion position = " +position +", emotion = " +String.valueOf(emotionAdapter.getItem(position)) +", start:end = " +start +":" +end);
			}
			
			String sub1 = content.substring(0, start);
			String sub2 = content.substring(start);
			content = sub1+e.phrase +sub2;
			contentInput.setText(convertEmotions(content));
			contentInput.setSelection(end);		
		}		
	}	
	
	private Emotion findEmotionByPhrase(String phrase) {
		if (phrase == null) return null;
		
		List<Emotion> emotions = getEmotions();

		if (emotions != null) {
			for (Emotion e : emotions) {
				if (e.phrase.equals(phrase)) return e;
			}
		}
		
		return null;
	}
	
	/**
	 * Overlays an image span on each bracketed phrase that has a known emoticon and a loadable
	 * drawable. The underlying text is unchanged, so character offsets stay the same. Empty input
	 * returns null, and a parser result of null returns plain text.
	 */
	private SpannableString convertEmotions(String s) {
		if (TextUtils.isEmpty(s)) return null;
		
		ArrayList<TextSpan> spans = SpanParser.parseBrackets(s);
		
		SpannableString ss = new SpannableString(s);
		
		if (spans == null) return ss;
		
		int size = spans.size();
		
		if (size > 0) {
			if (Log.D()) {
				Log.d(logTag, "convertEmotion size = " +size);
			}			
			
			for (int i=0; i<size; i++) {
				TextSpan span = spans.get(i);
				if (span.getType() == TextSpan.TYPE_EMOTICON) {
					Emotion e = findEmotionByPhrase(span.getText());
					
					if (e != null) {
						Drawable d = ImageUtils.loadEmotion(this, e.url);
						
						if (d != null) {
							d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
							ImageSpan is = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM);
							
							// EXCLUSIVE_EXCLUSIVE keeps text typed right next to the phrase out of
							// the image span.
							ss.setSpan(is, span.getStart(), span.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				}
			}
		}
		
		
		return ss;
	}
	
	/**
	 * Merges the draft's comma-separated channel ids into the target lists, and the first id
	 * becomes channelId. It then restores the image, re-checking for GIF, and the text. The stored
	 * location key is not read back here.
	 */
	private void loadDraft() {
		if (Log.D()) {
			Log.d(logTag, "loadDraft");
		}		
		Context context = getApplicationContext();
		SharedPreferences settings = context.getSharedPreferences("pref_draft", 0);
    	
		String channelIds = settings.getString("pref_draft_channel_id", "");
    	if ( channelIds!=null && channelIds.length()>0 ) {
    		String[] ids = channelIds.split(",");
    		this.channelId = ids[0];
			for (String s : ids) {
				Channel g = ChannelManager.getChannelById(this, s);
				
				if (g != null) {
					if (!sendMemberIds.contains(g._id)) {
						sendMemberIds.add(g._id);
					}
					String nm = g.profile.name;
					if (!sendMemberNames.contains(nm)) {
						sendMemberNames.add(nm);
					}
					selectedIds.add(g.doc_type +":" +g._id);
				}
			}
    	}
    	
    	String content = settings.getString("pref_draft_content", "");
    	String file = settings.getString("pref_draft_file", "");
    	
    	if (!TextUtils.isEmpty(file)) {
    		if (file.endsWith(".gif") || file.endsWith(".GIF")) {
    			isGif = true;
    		} 
    		
    		imageFile = new File(file);
    		Bitmap bitmap=decodeSampledBitmap(imageFile);

    		attachImage.setImageBitmap(bitmap);
    		updateRotateButtons(true, true);
    	}
    	
		if (!TextUtils.isEmpty(content)) {contentInput.setText(convertEmotions(content));}
		
    	// Both preference reads default to "", so content is never null and the cursor lands at
    	// its end, which is 0 for an empty draft.
    	int pos = content.length();
    	contentInput.setSelection(pos);
	}

	final void showChannelSelectDialog() {
    	List<Channel> cahnnels = ChannelManager.getChannels(this);
		// selectedChannels is refreshed before the dialog so the current targets show as checked;
		// ConfirmSendCallback gets the user's choice.
		loadSelectedChannels();

		ArrayList<Object> channelItems = new ArrayList<Object>();
		channelItems.addAll(cahnnels);
		
		NormalCustomDialogSelect selectDialog = new NormalCustomDialogSelect(
				this, R.string.title_dialog_channel, new ConfirmSendCallback(this), channelItems, selectedChannels);
    	selectDialog.show();
	}	
	
	private void loadTrends() {
		new LoadTrendsTask(this).executeTask(new Void[0]);
	}	

	/**
	 * 根据当前的 Suggest 设置，刷新Suggest列表
	 * 
	 */
	protected void refreshSuggestList() {
		if (suggestAdapter != null) {
			suggestAdapter.notifyDataSetChanged();
		}
		// The list is hidden first and shown again only when the adapter has rows. It then hides
		// the emoticon grid so the two panels never overlap.
		suggestList.setVisibility(View.GONE);
			
		if(suggestAdapter.getCount() > 0){
			int lineC = contentInput.getLineCount();
			int line = contentInput.getLineHeight();
			// Top padding of lineCount*lineHeight moves the rows below the typed text, e.g. 3
			// lines of 40 px give 120 px.
			suggestList.setPadding(0, lineC*line, 0, 0);
			suggestList.setVisibility(View.VISIBLE);
			if (emotionsShown){//显示下拉联想列表窗口，同时使表情窗口的可见性变为否
				LinearLayout flGrid = (LinearLayout)findViewById(R.id.ll_grid);
				flGrid.setVisibility(View.GONE);
				
        		emotionsShown = ! emotionsShown;
			}
		}
	}

	final void initTrendSuggestList(){
		if (suggestAdapter==null) {
			if (Log.D()) {
				Log.d(logTag, "trendNames.size() = " +trendNames.size());
			}
			// The adapter wraps trendNames directly, so filling that list and calling
			// refreshSuggestList updates the rows.
			suggestAdapter = new TextRowAdapter(this, this, trendNames);
			suggestList.setVerticalFadingEdgeEnabled(false);
			suggestList.setDivider(null);
			suggestList.setCacheColorHint(0);
			suggestList.getSelector().setAlpha(0);
			suggestList.setOnItemClickListener(new TrendSuggestClickListener(this));
			suggestList.setAdapter(suggestAdapter);
		}
	}
	
	/**
	 * 根据点击后选中的Suggest内容进行替换处理，进行 EditText 中内容的替换操作
	 * 
	 */
	final void setAtName(String names) {
		if (Log.D()) {
			Log.d(logTag,"setAtName");
		}
		
		int start = contentInput.getSelectionStart();
		int end =contentInput.getSelectionEnd();
		if (Log.D()) {
			Log.d(logTag, "setAtName start = " +start +", end = " +end);
		}
		// Works only on a non-empty selection, such as the topic placeholder. That range is
		// replaced with the chosen name plus a space, and the cursor moves to the end of the whole
		// text.
		if (end > 0 && end > start) {
            if (Log.D()) {
            	Log.d(logTag, "setAtName start = " +start +", end = " +end);
            }
			String oldStr = contentInput.getText().toString();
			String oldfield = oldStr.substring(start, end);
            if (Log.D()) {
            	Log.d(logTag, "setAtName start = " +start +", end = " +end +", oldStr = " +oldfield);
            }
			CharSequence cs;
			if(!TextUtils.isEmpty(oldfield))
				cs = oldStr.substring(0, start) + names + oldStr.substring(end);
			else
				cs = oldStr +names;
			cs = cs +" ";
			contentInput.setText(convertEmotions(cs.toString()));			
			int pos = cs.length();
			contentInput.setSelection(pos);
		}
	}
	 
    /**
     * 保存草稿功能的实现
     * 
     */   
	final void saveDraft() {
		// Nothing is written when text, image and location are all empty. Otherwise the old draft
		// is cleared first, so keys missing from this save do not survive from an earlier one.
		String content = contentInput.getText().toString().trim();
		if (TextUtils.isEmpty(content) && imageFile==null && location==null) {
			return;
		}
		clearDraft();
		this.sendChannels = getSendChannelList();

		StringBuilder sb = new StringBuilder();
		for (Channel g : sendChannels) {
			sb.append(g._id);
			sb.append(",");
		}
		String channelIds = sb.toString();
		int len = channelIds.length();
		// Drops the trailing comma, e.g. "a,b," becomes "a,b"; with no channels the stored value
		// is an empty string.
		if (len > 0) {channelIds = channelIds.substring(0, len-1);}
		
		SharedPreferences settings = getApplicationContext().getSharedPreferences("pref_draft", 0);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("pref_draft_channel_id", channelIds);
		if (!TextUtils.isEmpty(content)) {
			editor.putString("pref_draft_content", content);			
		}		
		if (imageFile!=null) {
			editor.putString("pref_draft_file", imageFile.getAbsolutePath());
		}
		
		if (location!=null) {
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			// Location is stored as "latMicro,lngMicro", using the same microdegree conversion as
			// updateWithNewLocation.
			int latInt = (int)(lat * 1E6);
			int lngInt = (int)(lng * 1E6);				
			String loc = String.valueOf(latInt) +"," + String.valueOf(lngInt);
			editor.putString("pref_draft_location", loc);
		}
		editor.commit();
		
		// This flag is what loadDraftPrompt checks; it is set only after the commit, so a draft is
		// offered only once it has been written.
		CommonUtils.putConfigBoolean(this, "pref_draft_config", true);
	}
	
    /**
     * 清除草稿功能的实现
     * 
     */	
	final void clearDraft() {
		SharedPreferences settings = getApplicationContext().getSharedPreferences("pref_draft", 0);

		SharedPreferences.Editor editor = settings.edit();
		editor.remove("pref_draft_channel_id");
		editor.remove("pref_draft_content");
		editor.remove("pref_draft_file");
		editor.remove("pref_draft_location");
		editor.commit();

		CommonUtils.putConfigBoolean(this, "pref_draft_config", false);		
	}
	
	@Override
	public void onBackPressed() {
	    // Back closes the open panel first, suggestions before emoticons, and only then leaves.
	    // Mode 6 leaves without touching drafts, while every other mode clears an empty draft or
	    // saves a non-empty one.
	    if (suggestList.getVisibility() == View.VISIBLE) {
	    	suggestList.setVisibility(View.GONE);
	    } else if (emotionsShown) {
	    	final LinearLayout flGrid = (LinearLayout) findViewById(R.id.ll_grid);
			flGrid.setVisibility(View.GONE);
			emotionsShown = ! emotionsShown;
	    } else {
	    	if (launchMode == 6) {
	    		finish();
	    	} else {
				if (TextUtils.isEmpty(contentInput.getText().toString().trim())
						&& imageFile==null && location==null) {
					clearDraft();
				} else {
					saveDraft();
				}
				finish();	    		
	    	}
	    }
	}	
	
	/**
	 * 隐藏输入键盘
	 * 
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)   
			getSystemService(Context.INPUT_METHOD_SERVICE);   
		imm.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);   			
	}	
	
	/**
	 * Queued counterpart of sendOrShareMessage, with the same mode split: status with or without
	 * an image for modes 1, 4, 6 and 7, private message for mode 5, repost otherwise. Without a msgId
	 * a repost is not queued.
	 */
	void sendMessageToChannel(Channel channel, String content) {
		if (launchMode==1 || launchMode == 4 || launchMode == 6 || launchMode==7) {
			if (imageFile!=null) {
				// The image path goes into the queued task, so the file must still exist when the
				// queue processes it.
				TaskQueueManager.getInstance(this).addTaskType4(this,channel._id, content, imageFile.getAbsolutePath());
			} else {
				TaskQueueManager.getInstance(this).addTaskType3(this,channel._id, content);
			}
		} else if (launchMode==5) {
			TaskQueueManager.getInstance(this).addTaskType11(this,channel._id, userId,content);
		} else {
			if (msgId == null) return;
			
			// Uses the same msgId normalization as the direct send, so queued and immediate
			// reposts target the same id.
			if (msgId.indexOf("_")>=0){
				if (MessageUtil.getMessageById(this, msgId)!=null) {
					msgId = MessageUtil.getMessageById(this, msgId).innerId;
				} else {
					msgId = msgId.substring(msgId.indexOf("_")+1);
				}					
			}
			TaskQueueManager.getInstance(this).addTaskType6(this,channel._id, msgId, content);
		}
	}

}
