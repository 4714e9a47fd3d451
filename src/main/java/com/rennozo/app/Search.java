/*
 * Activity that searches either users or messages for a typed key and shows the results in one
 * ListView with a "more" footer row. The userSelect flag picks the mode: it decides which button
 * is highlighted, which load task performSearch and startFetchMore start, and which adapter is
 * bound. Results live in users and messageIds, and the adapters are constructed with those lists.
 * The mode, page numbers, flags, selected message id, message ids and users (as JSON) are written
 * in onSaveInstanceState and read back in initWithBundle. Message rows lead to a floating viewer
 * popup, a share menu, repost, comment, image preview and favorite toggling, which queues
 * per-channel retry tasks when the immediate attempt fails.
 */
package com.rennozo.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rennozo.BaseActivity;
import com.rennozo.R;
import com.rennozo.adapter.ListMessageAdapter;
import com.rennozo.adapter.SearchUserAdapter;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.business.CurrentUserUtil;
import com.rennozo.business.MessageUtil;
import com.rennozo.channel.weibo.User;
import com.rennozo.data.Channel;
import com.rennozo.data.TaskItem;
import com.rennozo.data.UMessage;
import com.rennozo.provider.ChannelManager;
import com.rennozo.storage.CacheStore;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.ui.ImgPopupWindow;
import com.rennozo.ui.NormalCustomDialogSelect;
import com.rennozo.ui.ProgressDlg;
import com.rennozo.ui.TagActionItem;
import com.rennozo.ui.VerticalQuickAction;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.ClipboardUtil;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;
import com.rennozo.util.ResourceLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Search extends BaseActivity
{
	Button searchButton;
	EditText searchEdit;
	ListView listView;
	/**
	 * Adapters are created on first bind and then kept, so switching modes reattaches the existing
	 * adapter instead of rebuilding it.
	 */
	SearchUserAdapter userAdapter;
	ListMessageAdapter msgAdapter;
    /**
     * Account whose id goes to the user-detail and comment screens; restored from a saved id,
     * otherwise taken from the current user in fillContent.
     */
    Channel channel;
	/**
	 * Its visibility doubles as the in-flight marker for paging: startFetchMore ignores calls
	 * while it is VISIBLE, and the load methods skip forcing the empty view while it is VISIBLE.
	 */
	private ProgressBar extraProgress;
	private View extraView;
	
    ArrayList<User> users = new ArrayList<User>();
    /**
     * Row order of the message list; an index here is used directly as a list position by
     * showFloatToolbar and selectMessage, which works because the only extra row is a footer after
     * the data rows.
     */
    ArrayList<String> messageIds = new ArrayList<String>();
    /**
     * Currently selected message; the clipboard, SMS, email and sender-detail actions all read
     * this id rather than taking one as a parameter.
     */
    String messageId;	
	/**
	 * Non-null while a viewer popup exists; showFloatToolbar refuses to build a second one until
	 * this is cleared.
	 */
	FlingMessagePopup floatToolbar = null;
	ProgressDlg progressDlg;
	/**
	 * Passed to every MessageUtil lookup, the popup and the repost intent; not reassigned in this
	 * class.
	 */
	int folderType = 1;	
	/**
	 * Built once by buildShareActions and reused for every share menu.
	 */
	private ArrayList<TagActionItem> tagItems = null;	
	/**
	 * Non-null while an image preview exists, which makes showImagePopup a no-op until it is
	 * cleared.
	 */
	ImgPopupWindow imagePopup = null;
	VerticalQuickAction quickAction;
	private Button weiboButton;
	private Button userButton;
	/**
	 * True searches users, false searches messages.
	 */
	boolean userSelect;
	boolean onlineUser;
	private boolean onlineMsg;
	private boolean loading;
	private boolean toggling;
	/**
	 * Paging counters start at 1; performSearch resets userPage to 1 on every search.
	 */
	int userPage = 1;
	private int msgPage = 1;
	String searchKey;
	/**
	 * Key of the previous successful search; comparing against it decides whether old results are
	 * cleared or kept.
	 */
	private String lastSearchKey;
	
	/**
	 * Channels preselected in the favorite dialog; rebuilt on each showFavoriteDialog call.
	 */
	ArrayList<Object> favoriteChannels = new ArrayList<Object>();
	
	/**
	 * Created lazily by getImageLoader, cancelled in onStop and restarted in onStart.
	 */
	private ResourceLoader imageLoader = null;
	
	@Override
	protected int getLayoutResId() {
		return R.layout.search;
	}

	@Override
	protected int getTitleResId() {
		return R.string.title_search;
	}

	@Override
	protected void fillContent() {
		searchButton = (Button)findViewById(R.id.btn_search);
		searchEdit = (EditText)findViewById(R.id.edt_search);
		searchEdit.setOnKeyListener(new SearchKeyListener(this));
		listView = (ListView)findViewById(android.R.id.list);
		// Fast scroll on; fading edge, divider and selector highlight off; a cache color hint of 0
		// makes the scrolling cache transparent.
		listView.setFastScrollEnabled(true);
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setDivider(null);
		listView.setCacheColorHint(0);
		listView.getSelector().setAlpha(0);
		
		// The footer is added here, before any adapter is set, since older ListView versions
		// accept footer views only before setAdapter.
		extraView = getLayoutInflater().inflate(R.layout.message_extra_row_view, null);
		TextView txtExtra = (TextView)extraView.findViewById(R.id.txt_extra);
		txtExtra.setText(R.string.str_more);
		extraProgress = (ProgressBar)extraView.findViewById(R.id.progress_extra);
		listView.addFooterView(extraView);
		
		// initWithBundle may already have restored the channel from its saved id; only when it has
		// not is the current user used.
		if ( channel == null ) {
			channel = CurrentUserUtil.getCurrentUser(this);
		}

		weiboButton = (Button)findViewById(R.id.btn_search_weibo);
		userButton = (Button)findViewById(R.id.btn_search_user);
		
		updateModeButtons();

		// Only the active mode's restored results are bound; the other mode's list stays in memory
		// until the user switches.
		if ( userSelect && users.size() > 0 ) {
			initUserList();
		}
		
		if ( !userSelect && messageIds.size() > 0 ) {
			initMsgList();
		}		
	}
	
	@Override
	protected boolean initWithBundle(Bundle bundle) {
        // Returns true when restoring from a bundle or when an intent is present; false only when
        // there is no bundle and getIntent returns null.
        boolean shouldInit = false;
        
        if ( bundle != null ) {
        	messageId = bundle.getString("state_message_id");
        	loading = bundle.getBoolean("state_is_loading", false);
        	toggling = bundle.getBoolean("state_is_toggling", false);
        	userSelect = bundle.getBoolean("state_is_user_select", false);
        	onlineUser = bundle.getBoolean("state_online_user", false);
        	onlineMsg = bundle.getBoolean("state_online_msg", false);
        	userPage = bundle.getInt("state_user_page", 1);
        	msgPage = bundle.getInt("state_msg_page", 1);        	
        	ArrayList<String> mids = bundle.getStringArrayList("state_message_ids");
            if ( mids != null && mids.size() > 0 ) {
            	if ( Log.D() ) Log.d(logTag, "restoreState STATE_MESSGAE_IDS = " + mids.toString());
            	// Merges without duplicates: a saved list ["a","b","a"] adds only "a" and "b" to
            	// messageIds.
            	for( String mid : mids ) {
            		if ( !messageIds.contains(mid) ) {
            			messageIds.add(mid);
            		}
            	}
            }
        	
        	ArrayList<String> userList = bundle.getStringArrayList("state_users_list");
        	User user = null;
        	if ( userList != null ) {
 			   // Each user was saved as a JSON string; an entry that fails to parse is logged and
 			   // skipped, and users already present by equals are not added again.
 			   for( String json : userList ) {
 				  try {
 					 user = CommonUtils.fromJson(json, User.class);
 					 if ( user != null && !users.contains(user) ) {
 						users.add(user); 						 
 					 }
 				  } catch (IOException e) {
					e.printStackTrace();
 				  }
 			   }
        	}        	

	
            if ( channel == null ) {
            	channel = ChannelManager.getChannelById(this, bundle.getString("state_channel_id"));
            }
        	
        	shouldInit = true;
        }
        else {
        	Intent intent = getIntent();
        	if ( intent != null ) {
        		shouldInit = true;
        	}
        }
        
        return shouldInit;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Keys here mirror those read in initWithBundle; message ids and users are written only
		// when non-empty, so a restore then finds null and leaves the lists empty.
		if ( messageId != null ) {
			outState.putString("state_message_id", messageId);
		}
		
        if ( messageIds.size() > 0 ) {
        	if ( Log.D() ) Log.d(logTag, "onSaveInstanceState msgIds = " + messageIds.toString());
        	outState.putStringArrayList("state_message_ids", messageIds);
        }     
        
        if ( channel != null ) {
        	outState.putString("state_channel_id", channel._id);
        }
        
        outState.putBoolean("state_is_loading", loading);
        outState.putBoolean("state_is_toggling", toggling);
        outState.putBoolean("state_is_user_select", userSelect);
        outState.putBoolean("state_online_msg", onlineMsg);
        outState.putBoolean("state_online_user", onlineUser);
        outState.putInt("state_msg_page", msgPage);
        outState.putInt("state_user_page", userPage);
        
        // users
        if ( users.size() > 0 ) {
        	// A user whose JSON encoding fails is dropped from the saved state, so the restored
        	// list can be shorter.
        	ArrayList<String> userList = new ArrayList<String>();
        	for( User user : users ) {
        		try {
					userList.add(CommonUtils.toJson(user));
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        	outState.putStringArrayList("state_users_list", userList);
        } 
	}
	
	@Override
	protected void setupButtons() {
		super.setupButtons();
    	// Each listener is constructed with this activity and acts on its fields when clicked.
    	searchButton.setOnClickListener(new SearchRefreshClickListener(this));
    	weiboButton.setOnClickListener(new SearchMessagesModeClickListener(this));
    	userButton.setOnClickListener(new SearchUsersModeClickListener(this));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{		
		// Closes the viewer and asks for it to reopen on the selected message; showFloatToolbar
		// only builds a new popup if floatToolbar has been cleared by the time it runs.
		if ( floatToolbar != null  ) {
			floatToolbar.close();
			showFloatToolbar(-1);
		}

		super.onConfigurationChanged(newConfig);
	}

	final void updateModeButtons() {
		Resources res = getResources();
		Drawable drawableOn = res.getDrawable(R.drawable.search_select);
		Drawable drawableOff = res.getDrawable(R.drawable.search_normal);
		// The active mode shows the search_select drawable on the left of its button, the other
		// shows search_normal.
		if ( userSelect ) {
			userButton.setCompoundDrawablesWithIntrinsicBounds(drawableOn, null, null, null);
			weiboButton.setCompoundDrawablesWithIntrinsicBounds(drawableOff, null, null, null);
		}
		else {
			userButton.setCompoundDrawablesWithIntrinsicBounds(drawableOff, null, null, null);
			weiboButton.setCompoundDrawablesWithIntrinsicBounds(drawableOn, null, null, null);
		}
	}

	final void performSearch(boolean showEmptyMsg)
	{
		// These resets happen before the empty-key check, so even a rejected search sets userPage
		// back to 1.
		onlineUser = false;
		userPage = 1;		
		// Trims the key, so "  cat " searches for "cat" and a key made only of spaces counts as
		// empty.
		searchKey = searchEdit.getText().toString().trim();
		if ( TextUtils.isEmpty(searchKey) ) {		
			if ( showEmptyMsg ) {
				Toast.makeText(this, R.string.msg_empty_search_key_words, Toast.LENGTH_SHORT).show();
			}

			// Returns before lastSearchKey is updated, so an empty key does not change the stored
			// key or clear the results.
			return;
		}
		
		// A new key clears both result lists; repeating the same key keeps them.
		if ( !searchKey.equals(lastSearchKey) ) {
			users.clear();
			messageIds.clear();
		}
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

		// Hides whatever empty view was set before (such as no_data from a previous bind) and
		// shows R.id.empty while the search runs.
		if ( listView.getEmptyView() != null ) {
			listView.getEmptyView().setVisibility(View.GONE);
		}
		
		listView.setEmptyView(findViewById(R.id.empty));		
		if ( listView.getEmptyView() != null ) {
			listView.getEmptyView().setVisibility(View.VISIBLE);
		}
		
		if ( userSelect ) {
			loadSearchUsers();
		}
		else {
			loadSearchMessages();
		}
		
		lastSearchKey = searchKey;
	}
	
	private void loadSearchMessages()
	{ 
		if ( Log.D() ) Log.d(logTag, "load remote msgids");
		// listView is looked up again here if fillContent has not assigned it yet.
		if ( listView == null ) {
			listView = (ListView)findViewById(android.R.id.list);			
		}
		
		View emptyView = listView.getEmptyView();
		if ( emptyView == null ) {
			emptyView = findViewById(R.id.empty);
			listView.setEmptyView(emptyView);
		}
                  
        // The empty view is forced visible only for a fresh load; when startFetchMore has already
        // shown the footer progress it stays as it is.
        if ( (extraProgress != null) && (extraProgress.getVisibility() != View.VISIBLE) ) {
        	emptyView.setVisibility(View.VISIBLE);
        }
        
		LoadMsgIdsTask task = new LoadMsgIdsTask(this);
		task.execute();
	}
	
	private void loadSearchUsers()
	{
		if ( Log.D() ) Log.d(logTag, "load search users");
		if ( listView == null ) {
			listView = (ListView)findViewById(android.R.id.list);			
		}
		
		View emptyView = listView.getEmptyView();
		if ( emptyView == null ) {
			emptyView = findViewById(R.id.empty);
			listView.setEmptyView(emptyView);
		}
                  
        if ( (extraProgress != null) && (extraProgress.getVisibility() != View.VISIBLE) ) {
        	emptyView.setVisibility(View.VISIBLE);
        }
        
		LoadUsersTask task = new LoadUsersTask(this);
		task.execute();
	}
		
	final void refreshUserList() 
	{
		if ( Log.D() ) Log.d(logTag, "refreshListUsers");		
		if ( userAdapter != null ) {
			userAdapter.notifyDataSetChanged();
		}
 		
		// The "more" footer is shown only when there is at least one result, so paging cannot be
		// offered on an empty list.
		if ( users.size() == 0 ) {
			extraView.setVisibility(View.GONE);
		}
		else {
			extraView.setVisibility(View.VISIBLE);
		}			
		
		// Keeps an open viewer popup in step with the changed result list.
		if ( floatToolbar != null ) {
			floatToolbar.refreshList();					
		}
	}

	final void refreshMsgList() 
	{
		if ( Log.D() ) Log.d(logTag, "refreshListMsges");		
		if ( msgAdapter != null ) {
			msgAdapter.notifyDataSetChanged();
		}
 		
		if ( messageIds.size() == 0 ) {
			extraView.setVisibility(View.GONE);
		}
		else {
			extraView.setVisibility(View.VISIBLE);
		}			
		
		if ( floatToolbar != null ) {
			floatToolbar.refreshList();					
		}
	}	
	
	final void initUserList() 
	{
		if ( Log.D() ) Log.d(logTag, "initListSearchUsers userAdapter = " + userAdapter + ", users.size() = " + users.size());
		// After a search finishes, no_data replaces the R.id.empty view set by performSearch.
		listView.setEmptyView(findViewById(R.id.no_data));
			
		// Captured before setAdapter, which resets the scroll, so a reused adapter can return to
		// the same row; a newly created adapter starts at the top.
		int savePosition = listView.getFirstVisiblePosition();
		if ( userAdapter != null ) {
			listView.setOnItemClickListener(userItemClickListener);
			listView.setAdapter(userAdapter);
			if ( savePosition <= userAdapter.getCount() ) {
				listView.setSelection(savePosition);
			}
		}
		else {
			userAdapter = new SearchUserAdapter(this, users, channel, getImageLoader());
			
			listView.setOnItemClickListener(userItemClickListener);
			listView.setAdapter(userAdapter);
		}
	}	
	
	final void initMsgList() 
	{
		if ( Log.D() ) Log.d(logTag, "initListSearchMsges msgAdapter = " + msgAdapter + ", msgids.size() = " + messageIds.size());
		listView.setEmptyView(findViewById(R.id.no_data));
			
		int savePosition = listView.getFirstVisiblePosition();
		if ( msgAdapter != null ) {
			listView.setOnItemClickListener(msgItemClickListener);
			listView.setAdapter(msgAdapter);
			if ( savePosition <= msgAdapter.getCount() ) {
				listView.setSelection(savePosition);
			}
		}
		else {
			msgAdapter = new ListMessageAdapter(this, messageIds, getTouchListener(), itemButtonClickListener, itemActionClickListener, getImageLoader());
			
			listView.setOnItemClickListener(msgItemClickListener);
			listView.setAdapter(msgAdapter);
		}
	}
	
	final void launchSelectedUserDetail()
	{
		if ( Log.D() ) Log.d(logTag, "launchUserDetail");

		// Opens the sender of the selected message; nothing happens when messageId does not
		// resolve to a stored message.
		UMessage message = MessageUtil.getMessageById(this, messageId);
		if ( message != null ) {
			String userId = message.senderInfo.user_id;
			Intent intent = new Intent(this, UserDetail.class);
			intent.putExtra("ExtraChannelId", channel._id);
			intent.putExtra("ExtraUserId", userId);					
			
			startActivityForResult(intent, 0); 
		}
	}	
	
	final void launchViewMessage(String msgId)
	{
		if ( Log.D() ) Log.d(logTag, "lauchViewMessage uuid=" + msgId);
		// msgId is only logged; the popup opens on messageId, or on the first visible row when
		// messageId is null.
		showFloatToolbar(-1);
	}
	
	private void showFloatToolbar(int launchMode)
	{
		// Does nothing while a popup already exists or when there are no message results.
		if ( (floatToolbar == null) && (messageIds.size() > 0) ) {
			try {
				// A negative mode opens on messageId, defaulting it to the first visible row's id;
				// any other mode always opens the first visible row without changing messageId.
				// Example: first visible position 4 opens messageIds.get(4).
				if ( launchMode < 0  ) {
					if ( messageId == null ) {
						int index = listView.getFirstVisiblePosition();
						messageId = messageIds.get(index);
					}
					
					floatToolbar = new FlingMessagePopup(this, R.id.btn_invisible, messageId, getImageLoader(), 3, folderType);
				}
				else {
					int index = listView.getFirstVisiblePosition();
					String msgId = messageIds.get(index);
					floatToolbar = new FlingMessagePopup(this, R.id.btn_invisible, msgId, getImageLoader(), 3, folderType);
				}
				
				floatToolbar.setOnDismissListener(floatDismissListener);
				floatToolbar.show(listView);
			}
			catch(OutOfMemoryError e) {
				Log.e(logTag, "OutOfMemoryError", e);
				AppStatusUtil.onMemoryOverflow(this);
			}
			catch(Exception e) {
				Log.e(logTag, "Exception", e);
			}
		}	
	}
	
	private View.OnTouchListener getTouchListener()
	{
		// One touch listener is created and handed to every message adapter.
		if ( touchListener == null ) {
			touchListener = createThirdTouchListener();	
		}
		
		return touchListener;
	}
	
	private View.OnTouchListener touchListener;	

	/**
	 * Field initializers run during construction, so these listeners already exist when
	 * fillContent or initMsgList passes them to adapters.
	 */
	private AdapterView.OnItemClickListener userItemClickListener = new UserItemClickListener(this);
    private AdapterView.OnItemClickListener msgItemClickListener = new MessageItemClickListener(this);	
    
    private final PopupWindow.OnDismissListener floatDismissListener = new PopupCloseListener(this);	
    
	private final View.OnClickListener itemButtonClickListener = new SearchCommandClickListener(this);
	private final View.OnClickListener shareActionClickListener = new ActionItemClickListener(this);
	private final View.OnClickListener itemActionClickListener = new ImageClickListener(this);	

	private final PopupWindow.OnDismissListener imagePopupDismissListener = new SearchPopupDismissListener(this);
	
	final void showFavoriteDialog(View container, String id)
	{
        ArrayList<Channel> channels = ChannelManager.getChannels(this);
        ArrayList<Object> objects = new ArrayList<Object>();
        objects.addAll(channels);
        
        // A channel is preselected when its account name occurs anywhere in the stored string, by
        // substring match.
        String channelNames = CommonUtils.getConfigString(this, "FAVORITE_SELECTED_CHANNELS", null);
        favoriteChannels.clear();
        if ( channelNames != null ) {
            for( Channel channel : channels ) {
            	if ( channelNames.contains(channel.getChannelAccountName()) ) {
            		favoriteChannels.add(channel);
            	}
            }        	
        }

        // The chooser dialog appears only when the preference is on and more than one channel
        // exists; otherwise the favorite is toggled at once for every channel.
        if ( CommonUtils.getDefaultBoolean(this, "checkbox_preference_favorite", false) && (channels.size() > 1) ) {

        	// With nothing preselected, the channel that owns the message is preselected.
        	if ( favoriteChannels.size() == 0 ) {
        		UMessage msg = MessageUtil.getMessage(this, folderType, id);
        		Channel channel = ChannelManager.getChannelByMessage(this, msg);
        		favoriteChannels.add(channel);
        	}
 
        	NormalCustomDialogSelect dialog = new NormalCustomDialogSelect(this, R.string.title_dialog_channel, new SearchFavoriteDialogCallback(this, container, id), objects, favoriteChannels);
        	dialog.show(); 	        	
        } 
        else {
        	toggleFavorite(container, id, objects);	
        }		
	}

	final void toggleFavorite(View container, final String id, ArrayList<Object> channels)
	{
		if ( Log.D() ) Log.d(logTag, "toggleFavorite uuid=" + id);
		
		UMessage message = MessageUtil.getMessage(this, folderType, id);
		if ( message != null ) {
			// The spinner label is chosen from the message's current state: "unsetting" when it is
			// already a favorite, "setting" when it is not.
			int outputResId = MessageUtil.isFavorite(message) ? R.string.str_unsetting_favorite : R.string.str_setting_favorite;
			// The progress dialog is created with the task; nothing is shown or started when the
			// message is not found.
			BackgroundTask<Void, Integer, Boolean> task = new FavoriteTask(this, id, channels, container);
			progressDlg = ProgressDlg.createSpinnerDlg(this, outputResId, task);
			
			progressDlg.show();
			task.execute();
		}
	}
	
	final void toggleFavoriteTask(String id, ArrayList<Object> channels, boolean isFavorite)
	{
		// Toasts are posted through runOnUiThread, so this method may run on a worker thread.
		if ( (id != null) && (channels != null)  ) {
			String taskId = "togglefav_" + id;
			TaskItem item = new TaskItem();
			item.id = taskId;
			item.content = id;
			// isFavorite true maps to task type 1 with the alert_set_favorite toast; false maps to
			// type 2 with alert_cancel_favorite.
			if ( isFavorite ) {
				item.taskType = 1;
			}
			else {
				item.taskType = 2;
			}
					
			int resultCode = MessageUtil.processTask(this, folderType, item, channels);
			// Only result code 1 counts as success; any other code queues retries and shows the
			// network error toast.
			if ( resultCode == 1 ) {

				int strResId = item.taskType == 1 ? R.string.alert_set_favorite: R.string.alert_cancel_favorite;
				runOnUiThread(new ToastMessageRunnable(this, strResId));
			}
			else {
				// queue the favorite change for each channel to be retried later
				UMessage message = MessageUtil.getMessage(this, folderType, id);
				// One queued task per Channel entry, using addFavoriteTaskType15 for type 1 and
				// addFavoriteTaskType16 for type 2; entries that are not Channel objects are
				// skipped.
				for( Object obj : channels ) {
					if ( obj instanceof Channel ) {
						Channel channel = (Channel)obj;
						if ( item.taskType == 1 ) {
							TaskQueueManager.getInstance(this).addFavoriteTaskType15(this, channel._id, message.innerId, message.body);
						}
						else {
							TaskQueueManager.getInstance(this).addFavoriteTaskType16(this, channel._id, message.innerId, message.body);
						}				
					}
				}
					
				runOnUiThread(new NetworkErrorToastRunnable(this));
			}		
		}
	}		

	private ArrayList<TagActionItem> buildShareActions() {
		if ( tagItems == null ) {
			Resources res = getResources();
			tagItems = new ArrayList<TagActionItem>(3);
			
			// Action ids 11, 12 and 13 must match the cases in doFloatCommand, and all three items
			// share one click listener.
			TagActionItem item1 = new TagActionItem(11);
			item1.setTitle(res.getString(R.string.btn_share_sms));
			item1.setOnClickListener(shareActionClickListener);	
			tagItems.add(item1);
			
			TagActionItem item2 = new TagActionItem(12);
			item2.setTitle(res.getString(R.string.btn_share_email));
			item2.setOnClickListener(shareActionClickListener);	
			tagItems.add(item2);		
			
			TagActionItem item3 = new TagActionItem(13);
			item3.setTitle(res.getString(R.string.btn_share_copy));
			item3.setOnClickListener(shareActionClickListener);	
			tagItems.add(item3);		
		}
		
		return this.tagItems;
	}

	public ArrayList<String> getMessageIds() {
		// Returns the live list, not a copy, so changes a caller makes show up in this activity's
		// results.
		return messageIds;
	}

	public void selectMessage(String uuid)
	{
		// The id is stored even when it is not in the list; the list scrolls only when the id is
		// found and message mode is active.
		messageId = uuid;	
		int currentIndex = messageIds.indexOf(messageId);
		if ( currentIndex >= 0 ) {
			if ( !userSelect ) {
				listView.setSelection(currentIndex); 
			}		
		}		
	}
	
  ////////////////////////////////////////methods for Toolbar//////////////////////////////////////////////////////////////	
	final void doFloatCommand(int cmd)
	{
		if ( Log.D() ) Log.d(logTag, "doFloatCmd cmd=" + cmd);
		
		switch( cmd ) {
		case 11: // share by sms
			shareBySms();
			break;

		case 12: // share by email 
			shareByEmail();
			break;

		case 13: // copy to clipboard
			copyToClipboard();
			break;

			// Unknown command ids are ignored.
			default:
				break;
		}		
	}
	
	private void copyToClipboard()
	{
		if ( Log.D() ) Log.d(logTag, "copyToClipboard");
		
		UMessage msg = MessageUtil.getMessage(this, folderType, messageId);
		String text = MessageUtil.buildMessageText(msg);
		// The toast appears only when text could be built and ClipboardUtil reports the copy
		// succeeded.
		if ( (text != null) && ClipboardUtil.copyText(this, text) ) {
			Toast.makeText(this, R.string.str_clipboard, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void shareBySms()
	{
		if ( Log.D() ) Log.d(logTag, "startShareSms");

		UMessage msg = MessageUtil.getMessage(this, folderType, messageId);
		String text = MessageUtil.buildMessageText(msg);
		if ( text != null ) {
			// A VIEW intent with the mms-sms type and an sms_body extra opens the messaging app
			// with the text filled in.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.putExtra("sms_body", text);
			intent.setType("vnd.android-dir/mms-sms");
			startActivity(intent); // 启动
		}
	}

	private void shareByEmail()
	{
		if ( Log.D() ) Log.d(logTag, "startShareEmail");		
        { 
            UMessage msg = MessageUtil.getMessage(this, folderType, messageId);
			String text = MessageUtil.buildShareText(msg);
            if ( text != null ) {
            	Intent intent = new Intent(android.content.Intent.ACTION_SEND);     
            	intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""}); //设置收件人
            	intent.putExtra(android.content.Intent.EXTRA_TEXT, text); //设置内容
            	intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "分享微博"); //设置主题
            	intent.setType("message/rfc822");   //设置邮件格式
            	
            	// When the message's thumbnail is in the image cache and its file exists, it is
            	// attached and the type switches from message/rfc822 to image/jpeg.
            	String uri = msg.getAttachThumbUrl();
            	if ( uri != null ) {
            		String imageFileName = CacheStore.getInstance(this).getImage(uri);
            		if ( imageFileName != null ) {
            			String path = CommonUtils.getImageDir() + imageFileName;
            			if ( Log.D() ) Log.d(logTag, "startShareEmail fullFileName = " + path);
    					File file = new File(path);				
    					if ( file.exists() ) {
    	                	if ( Log.D() ) Log.d(logTag, "startShareEmail exists fullFileName = " + path);
    	                	intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file)); 
    	                	intent.setType("image/jpeg");
    					}
            		}
            	}
            	
            	startActivity(Intent.createChooser(intent, "请选择发送邮件程序"));  	            		
            }
        }
	}	
	
	final void showShareMenu(View dropDownView) 
	{      
		if ( Log.D() ) Log.d(logTag, "showFloatMenuShare");

        ArrayList<TagActionItem> shares = buildShareActions();
    	if ( shares != null ) {
    		// The menu is anchored to btn_share inside the given view and is not shown when that
    		// view has no such button.
    		ImageView button = (ImageView)dropDownView.findViewById(R.id.btn_share);
    		if ( Log.D() ) Log.d(logTag, "showFloatMenuShare btnShare = " +button);
    		if ( button != null ) {
    			// A new quick action is built on every call from the shared item list.
    			quickAction = new VerticalQuickAction(button, handler);
    			int size = shares.size();
    			for ( int i = 0; i < size; i++) {
    				TagActionItem item = shares.get(i);
    	            quickAction.addActionItems(item);
    			}
    			
    	        quickAction.setOnDismissListener(new QuickActionDismissListener(this));		
    	        quickAction.show();
    		}
    	}
	}
	
	final void launchRepost(String id)
	{
		if ( Log.D() ) Log.d(logTag, "launchRepostMessage uuid=" + id);

		UMessage msg = MessageUtil.getMessage(this, folderType, id);
		Intent intent = new Intent(this, NewMessage.class);
		// Launch mode 3 and this activity's folder type tell the compose screen which message to
		// repost.
		intent.putExtra("extra_launch_mode", 3);
		intent.putExtra("extra_folder_type", folderType);
		intent.putExtra("extra_msg_id", id);
		// Prefill text is added only when the message itself wraps an original; nickName "ann" and
		// body "hi" give "//@ann hi".
		if ( (msg != null) && (msg.orgMsg != null) ) {
			intent.putExtra("extra_repost_string", "//@" + msg.nickName + " " + msg.body);
		}
		
		startActivity(intent);
	}
	
	final void launchComment(String id)
	{
		if ( Log.D() ) Log.d(logTag, "launchCommentMessage uuid=" + id);
		
		Intent intent = new Intent(this, CommentsToMessage.class);
		intent.putExtra("extra_folder_type", folderType);

		UMessage msg = MessageUtil.getMessage(this, folderType, id);
		// The comment screen receives the message's innerId, not the local id passed in.
		intent.putExtra("extra_msg_id", msg.innerId);
		intent.putExtra("ExtraChannelId", channel._id);
		
		startActivity(intent);		
	}
	
	final void showImagePopup(UMessage msg, View container)
	{
        // Only one preview exists at a time; the dismiss listener is set before show.
        if ( imagePopup == null ) {
        	String thumbUrl = msg.getAttachThumbUrl();
        	String middleUrl = msg.getAttachMiddleUrl();
        	String originUrl = msg.getAttachOriginUrl();
        	
        	Channel channel = ChannelManager.getChannelByMessage(this, msg);
        	
    		imagePopup = new ImgPopupWindow(this, channel, thumbUrl, middleUrl, originUrl, getImageLoader());
    		
    		imagePopup.setOnDismissListener(imagePopupDismissListener);
    		imagePopup.show(container);			
        }
	}
	
    final void startFetchMore(boolean searchUser)
    {
        // Footer progress visibility acts as a guard: a second tap while a page is loading is
        // ignored until hideFetchProgress clears it.
        if ( extraProgress.getVisibility() != View.VISIBLE ) {
            if ( Log.D() ) Log.d(logTag, "startFetchMore");
        	extraProgress.setVisibility(View.VISIBLE);
        	if ( searchUser ) {
        		loadSearchUsers();
        	}
        	else {
        		loadSearchMessages();
        	}
        }
    }       
    
	final void hideFetchProgress()
	{
        if ( extraProgress != null ) {
        	// INVISIBLE rather than GONE keeps the footer row's height unchanged.
        	extraProgress.setVisibility(View.INVISIBLE);
        }		
	}
    
	final void launchUserDetailById(String userId)
	{
		if ( Log.D() ) Log.d(logTag, "launchUserDetail userid = " + userId);
		Intent intent = new Intent(this, UserDetail.class);
		intent.putExtra("ExtraUserId", userId);
		intent.putExtra("ExtraChannelId", channel._id);
		
		// Started for a result with request code 0, like launchSelectedUserDetail.
		startActivityForResult(intent, 0);		
	}	
    
    public ResourceLoader getImageLoader() 
    {
    	if ( imageLoader == null ) {
    		// The loader is started as soon as it is created, so callers never receive an
    		// unstarted loader.
    		imageLoader = new ResourceLoader(this, true, true, true, true);
    		imageLoader.start();
    	}
    	
    	return imageLoader;
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		
		// A shared flag that marks the app as visible while this screen is resumed.
		AppStatusUtil.isAppVisible = true;
	}	
	
	@Override
	protected void onPause(){
		super.onPause();
		// Playback in an open viewer popup is stopped when the screen pauses.
		if ( (floatToolbar != null) && floatToolbar.playing ) {
			floatToolbar.stopPlay();
		}
		
		AppStatusUtil.isAppVisible = false;
	}	
	
	@Override
	protected void onStart() {
		super.onStart();

		// Restarts a loader that onStop cancelled; none is created here if none exists yet.
		if ( imageLoader != null ) {
			imageLoader.start();
    	}		
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if ( imageLoader != null ) {
			imageLoader.cancel();
    	}		
	}	
	
	final boolean containsUser(ArrayList<User> users, User user) {
		boolean result = false;
		// Linear scan comparing id fields with ==, stopping at the first match.
		for( User item : users ) {
			if ( item.id == user.id ) {
				result = true;			
				break;
			}
		}
		
		return result;
	}
}
