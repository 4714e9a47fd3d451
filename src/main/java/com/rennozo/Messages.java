/*
 * Hosts a tabbed message screen for one notice, with one tab and one lazily built fragment page
 * per folder. The notice and folder list are restored from a saved state or the launching intent
 * in initWithBundle before fillContent builds the tabs, registers two broadcast receivers and
 * selects the restored folder. Most actions (refresh, scroll to top, toggle unread, scroll mode)
 * go through getCurrentFragment, which uses currentPage to pick one of the pageBuilders slots. A
 * fullScreen flag swaps the normal top and tab bars for a compact action bar, and the back key
 * leaves full screen, reopens the screen for notice type 401, or quits.
 */
package com.rennozo;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rennozo.app.Help;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.business.MessageUtil;
import com.rennozo.business.TaskManager;
import com.rennozo.data.Channel;
import com.rennozo.data.Folder;
import com.rennozo.data.NoticeItem;
import com.rennozo.followings.MessageListFragment;
import com.rennozo.init.VideoUrlResolver;
import com.rennozo.provider.NoticeCache;
import com.rennozo.service.TaskService;
import com.rennozo.ui.NormalCustomDialog;
import com.rennozo.ui.TabViewMediator;
import com.rennozo.ui.builder.FolderFragmentPage;
import com.rennozo.ui.fling.Tab;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;
import com.rennozo.util.PrefsStore;
import com.rennozo.util.ResourceLoader;

import java.util.ArrayList;

/**
 * currentNotice, folders and currentFolder are set by restoreNotice and must be non-null before
 * fillContent, getTitleText or onBackPressed run.
 */
public class Messages extends BaseActivity {
    NoticeItem currentNotice;
    ArrayList<Folder> folders;
    public Folder currentFolder;
    /**
     * Equals the number of folders and tabs; it bounds both switchFolder and getCurrentFragment.
     */
    int pageCount;
    /**
     * Index of the selected page; it is checked against pageCount before pageBuilders is read, so
     * an unset or stale value only yields a null fragment.
     */
    int currentPage;
    public ArrayList<Tab> tabs;
    FolderFragmentPage[] pageBuilders;
    /**
     * Fragment state kept from a saved instance only if it was saved within ten minutes; otherwise
     * null.
     */
    public Bundle savedPageState;

    /**
     * Filled in place by NoticeCache.collectChannels during fillContent and handed out as the same
     * list by getChannels.
     */
    private ArrayList<Channel> mChannels = new ArrayList<Channel>();

    public Button refreshButton;
    public ProgressBar progressBar;
    private View mActionBar;
    private View mTopBar;
    private TextView mFolderTitle;
    ImageView readFlagIcon;
    /**
     * True only while the compact action bar replaces the top and tab bars; enterFullScreen,
     * exitFullScreen and onBackPressed change it, each followed by updateBarVisibility.
     */
    boolean fullScreen;
    private TabViewMediator mTabMediator;
    private View.OnTouchListener mTouchListener;
    private ResourceLoader mResourceLoader = null;
    NormalCustomDialog recommendDialog;

    private final BroadcastReceiver mReceiver = new NewMessageReceiver(this);

    private final BroadcastReceiver mOautReceiver = new OauthErrorReceiver(this);

    @Override
    protected int getLayoutResId() {
        return R.layout.messages;
    }

    @Override
    protected int getTitleResId() {
        return 0;
    }

    @Override
    protected int getTitleBarLayoutId() {
        return 0;
    }

    /**
     * Requires restoreNotice to have set currentNotice; for type 103 the first five characters are
     * cut, so "abcdefgh" becomes "fgh", and a name shorter than five characters would make
     * substring throw.
     */
    @Override
    protected String getTitleText() {
        String title = currentNotice.name;
        if (currentNotice.type == 103)
            title = title.substring(5);
        return title;
    }

    @Override
    protected boolean shouldAdjustOrientation() {
        return true;
    }

    @Override
    protected void fillContent() {
        // The order below matters: the bar views must be found before updateBarVisibility, the tab
        // mediator must exist before switchFolder, and mActionBar must be set before checkStorage
        // posts to it.
        VideoUrlResolver.updateMainBundle(this);

        checkUpdate();

        // The service is asked to check its task queue before the receivers are registered and the
        // channels are collected.
        TaskManager.requestQueueCheck(this);

        // Both receivers are removed in onDestroy; registering here ties them to the lifetime of
        // the built content.
        registerReceiver(mReceiver, new IntentFilter(
                "RENNOZO.aciton_newmessage"));
        registerReceiver(mOautReceiver, new IntentFilter(
                "RENNOZO.aciton_oautherror"));

        NoticeCache.collectChannels(this, currentNotice, mChannels);

        // Provisional count, replaced by the tab count inside initTabs.
        pageCount = folders.size();
        initTabs();
        this.findViewById(R.id.ll_folders).setOnClickListener(
                new MessagesUnreadClickListener(this));
        readFlagIcon = (ImageView) findViewById(R.id.img_flagread);
        mFolderTitle = (TextView) findViewById(R.id.txt_foldername);

        mTopBar = findViewById(R.id.panel_bartop);
        mActionBar = findViewById(R.id.panel_bar);
        mActionBar.setOnClickListener(new MessagesScrollTopClickListener(this));

        TextView button = (TextView) findViewById(R.id.txt_normalscreen);
        button.setOnClickListener(new MessagesToggleClickListener(this));

        button = (TextView) findViewById(R.id.txt_refresh);
        button.setOnClickListener(new MessagesActionClickListener(this));

        updateBarVisibility();

        // indexOf returns -1 if currentFolder is not in the list, and switchFolder then ignores
        // it, leaving no page selected.
        switchFolder(folders.indexOf(currentFolder));

        // The help screen opens only once; the flag is stored right after starting it, so later
        // launches skip it.
        if (!CommonUtils.getConfigBoolean(this, "main_help_showed", false)) {
            startActivity(new Intent(this, Help.class));
            CommonUtils.putConfigBoolean(this, "main_help_showed", true);
        }

        checkStorage();
    }

    private void initTabs() {
        tabs = createTabs(folders);
        // One tab is created per folder, so this recount matches folders.size() and sizes
        // pageBuilders.
        pageCount = tabs.size();
        // Entries stay null until a page builder is stored; getCurrentFragment returns null for a null
        // slot.
        pageBuilders = new FolderFragmentPage[pageCount];

        FrameLayout content = (FrameLayout) findViewById(R.id.ContentPlaceHolder);
        HorizontalScrollView tabArea = (HorizontalScrollView) findViewById(R.id.scrollView);

        mTabMediator = new MessagesTabMediator(this, this, content, tabs, tabArea);
    }

    /**
     * Builds tabs in folder order and gives each its list index, so a tab index, a folder index
     * and a pageBuilders slot all refer to the same folder.
     */
    private ArrayList<Tab> createTabs(ArrayList<Folder> folderList) {
        ViewGroup tabsParent = (ViewGroup) findViewById(R.id.scroll_tabs);

        LayoutInflater inflater = LayoutInflater.from(this);
        ArrayList<Tab> ret = new ArrayList<Tab>();
        final int size = folderList.size();

        for (int index = 0; index < size; index++) {
            Folder folder = folderList.get(index);
            Tab tab;
            // Folders with an image resource use the message tab layout; for folder types 9, 10
            // and 11 a new-message flag is drawn on the right of the tab when AppStatusUtil
            // reports pending mentions, comments or private messages respectively.
            if (folder.imgResId > 0) {
                tab = (Tab) inflater.inflate(R.layout.tab_layout_message, null);
                switch (folder.type) {
                case 9:
                    if (AppStatusUtil.hasMentionMsg(this)) {
                        tab.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.newflag, 0);
                    }
                    break;
                case 10:
                    if (AppStatusUtil.hasCommentMsg(this)) {
                        tab.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.newflag, 0);
                    }
                    break;
                case 11:
                    if (AppStatusUtil.hasPrivateMsg(this)) {
                        tab.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.newflag, 0);
                    }
                    break;
                }
                tab.setText(folder.name);
            } else {
                tab = (Tab) inflater.inflate(R.layout.tab_layout, null);
                tab.setText(folder.name);
            }
            tab.setFolder(folder);
            tab.setIndex(index);
            // Tabs are appended to the scroll container in the same order they are returned.
            tabsParent.addView(tab);
            ret.add(tab);
        }
        return ret;
    }

    /**
     * Uses mTopBar, mActionBar and cmdPanel, so it must not run before fillContent has looked them
     * up.
     */
    final void updateBarVisibility() {
        if (Log.D()) {
            Log.d(logTag, "showScreenTitle flagFullScreen = " + fullScreen
                    + ", pageCount = " + pageCount);
        }

        if (fullScreen) {
            cmdPanel.setVisibility(View.GONE);
            mTopBar.setVisibility(View.GONE);
            mActionBar.setVisibility(View.VISIBLE);
        } else {
            mActionBar.setVisibility(View.GONE);
            // With a single page the tab area is hidden outright; the top bar keeps whatever
            // visibility it already had.
            if (pageCount == 1) {
                cmdPanel.setVisibility(View.GONE);
                findViewById(R.id.TabPlaceHolder).setVisibility(View.GONE);
            } else {
                cmdPanel.setVisibility(View.VISIBLE);
                mTopBar.setVisibility(View.VISIBLE);
            }
        }
    }

    public ArrayList<Channel> getChannels() {
        return mChannels;
    }

    /**
     * Reads the folder type and unread flag from the visible fragment, so the title and read icon
     * follow the selected page.
     */
    final void refreshPageState() {
        MessageListFragment listFragment = getCurrentFragment();
        if (listFragment != null) {
            updateTitle(listFragment, listFragment.folderType,
                    listFragment.unreadFlag);
        }
    }

    public MessageListFragment getCurrentFragment() {
        if (Log.D()) {
            Log.d(logTag, "currentPage = " + currentPage);
        }
        // A page index outside 0..pageCount-1 yields no fragment.
        if (currentPage < 0 || currentPage >= pageCount)
            return null;

        FolderFragmentPage viewBuidler = pageBuilders[currentPage];
        if (Log.D()) {
            Log.d(logTag, "viewBuidler = " + viewBuidler);
        }
        return viewBuidler == null ? null : (MessageListFragment)viewBuidler.getFragment();
    }

    /**
     * The fragment flips its own flag first; the title is then refreshed from the new value.
     */
    final void toggleUnread() {
        MessageListFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.toggleUnread();
            updateTitle(fragment, fragment.folderType, fragment.unreadFlag);
        }
    }

    protected FolderFragmentPage createPageBuilder(Folder folder, int position) {
        return new MessagesFragmentBuilder(this, this, folder, position);
    }

    /**
     * Returns false when no notice or folder can be restored: a null intent, a missing or zero
     * notice type, an unknown notice id, or no matching folder.
     */
    @Override
    protected boolean initWithBundle(Bundle savedInstanceState) {
        if (Log.D()) {
            Log.d(logTag, "restoreState inState=" + savedInstanceState);
        }

        if (savedInstanceState != null) {
            // A missing time reads as 0, which is far older than ten minutes, so fragment state is
            // dropped; the absolute difference also rejects save times ahead of the current clock
            // by more than ten minutes.
            long currentTime = savedInstanceState.getLong("last_save_time", 0);
            boolean isSaveTimeValid = Math.abs(System.currentTimeMillis()
                    - currentTime) <= 600000L;

            savedPageState = isSaveTimeValid ? savedInstanceState
                    .getBundle("state_fragment") : null;
            return restoreNotice(savedInstanceState);
        }

        Intent intent = getIntent();
        if (intent == null)
            return false;

        checkLoginHint();

        boolean valid = restoreNotice(intent.getExtras());

        if (valid) {
            // The auto-open extra is removed before launching channels, so the channel list opens
            // only once for this intent.
            String autoOpen = intent.getStringExtra("extra_auto_open");
            if ("channel".equalsIgnoreCase(autoOpen)) {
                intent.removeExtra("extra_auto_open");
                launchChannels();
            }
        }

        return valid;
    }

    /**
     * Shows the recommend dialog once log_in_times reaches 20, recording the first showing time;
     * after that it shows again on each call while the count stays at 20 or more and more than
     * seven days (604800000 ms) have passed since the first login time.
     */
    private void checkLoginHint() {
        if (CommonUtils.getConfigBoolean(this, "log_in_no_hint_again", false)) {
            return;
        }

        // When no first login time is stored, the default equals currentTime, which is how the
        // first call is detected and the time saved.
        long currentTime = System.currentTimeMillis();
        long firstLoginTime = CommonUtils.getConfigLong(this,
                "first_log_in_time", currentTime);
        if (firstLoginTime == currentTime) {
            CommonUtils.putConfigLong(this, "first_log_in_time", firstLoginTime);
        }

        boolean isAlreadyHinted = CommonUtils.getConfigLong(this,
                "first_show_hint_time", 0) > 0;
        int openCount = CommonUtils.getConfigInt(this, "log_in_times", 0);
        if (!isAlreadyHinted) {
            if (openCount >= 20) {
                CommonUtils.putConfigLong(this, "first_show_hint_time",
                        currentTime);
                showRecommendDialog(currentTime);
            }
        } else if (openCount >= 20
                && (currentTime - firstLoginTime > 604800000L)) {
            showRecommendDialog(currentTime);
        }
    }

    private void showRecommendDialog(long currentTime) {
        recommendDialog = CommonUtils.createCustomDialog(this, R.string.title_dialog,
                R.string.dialog_hint_if_recommend, true,
                new MessagesRecommendDialogCallback(this, currentTime));
        recommendDialog.show();
    }

    final void recommendApp() {
        if (Log.D()) {
            Log.d(logTag, "updateTutuWeibo");
        }
        startRecommend();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentNotice != null) {
            if (currentNotice._id != null) {
                outState.putString("extra_notice_id", currentNotice._id);
            } else {
                outState.putInt("extra_notice_type", currentNotice.type);
                outState.putString("extra_target_id", currentNotice.targetId);
                outState.putString("extra_name", currentNotice.name);
            }
        }

        if (currentFolder != null) {
            outState.putInt("state_folder_type", currentFolder.type);
            outState.putString("state_folder_name", currentFolder.name);
        }

        // last_save_time is written only together with fragment state, which is what
        // initWithBundle checks against the ten-minute window.
        final MessageListFragment fragment = getCurrentFragment();
        if (fragment != null) {
            outState.putLong("last_save_time", System.currentTimeMillis());
            Bundle fragmentBundle = new Bundle();
            fragment.saveState(fragmentBundle);
            outState.putBundle("state_fragment", fragmentBundle);
        }
    }

    private boolean restoreNotice(Bundle bundle) {
        boolean ret = false;

        if (bundle != null) {
            String noticeId = bundle.getString("extra_notice_id");
            if (noticeId != null) {
                currentNotice = NoticeCache.getNoticeById(this, noticeId);
                if (currentNotice == null)
                    return ret;
                // Opening notice type 101 clears the special-message flag and the cached new
                // messages.
                if (currentNotice.type == 101) {
                    AppStatusUtil.setHasSpecialMsg(this, false);
                    NoticeCache.clearNewMessages(this);
                }
            } else {
                // Type 0 is the default for a missing key, so a bundle without a notice id or type
                // is rejected.
                int type = bundle.getInt("extra_notice_type", 0);
                if (type == 0)
                    return ret;
                String targetId = bundle.getString("extra_target_id");
                String name = bundle.getString("extra_name");
                currentNotice = new NoticeItem();
                currentNotice.type = type;
                currentNotice.targetId = targetId;
                currentNotice.name = name;
            }

            folders = MessageUtil.createFolders(this, currentNotice);
            // Without a saved folder, type 1 with a null name is looked up.
            int folderType = bundle.getInt("state_folder_type", 1);
            String folderName = bundle.getString("state_folder_name");
            currentFolder = MessageUtil.findFolder(folders, folderType,
                    folderName);

            if (Log.D()) {
                Log.d(logTag, "doRestoreState currentNotice.type = " + currentNotice.type
                        + ", currentNotice.name" + currentNotice.name);
            }
            ret = currentFolder != null;
        }

        return ret;
    }

    /**
     * Out-of-range indexes, including -1, are ignored and currentFolder is left unchanged.
     */
    private void switchFolder(int index) {
        if (index >= 0 && index < pageCount) {
            currentFolder = folders.get(index);

            if (Log.D()) {
                Log.d(logTag, "switchFolder folder=" + currentFolder.name);
            }

            mTabMediator.setSelectedPage(index);
        }
    }

    @Override
    protected void setupButtons() {
        super.setupButtons();

        Button button = (Button) findViewById(R.id.title_bar_left_button);
        ImageUtils.setBackgroundResourceSafely(button, R.drawable.newmsg);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new MessagesClickListener(this));
        progressBar = (ProgressBar) findViewById(R.id.title_bar_right_progressBar);
        progressBar.setVisibility(View.GONE);
        refreshButton = (Button) findViewById(R.id.title_bar_right_button);

        ImageUtils.setBackgroundResourceSafely(refreshButton, R.drawable.refresh);
        refreshButton.setVisibility(View.VISIBLE);
        refreshButton.setOnClickListener(new MessagesRefreshClickListener(this));

        // The scroll-mode and special buttons may be absent from the layout, hence the null
        // checks.
        button = (Button) findViewById(R.id.btn_scrollmode);
        if (button != null) {
            button.setOnClickListener(new MessagesHeaderClickListener(this));
        }

        button = (Button) findViewById(R.id.btn_special);
        if (button != null) {
            MessagesSpecialClickListener special = new MessagesSpecialClickListener(this);
            button.setOnClickListener(special);
            button.setOnLongClickListener(special);
        }
    }

    /**
     * The refresh button and progress bar are swapped only when a fragment exists to do the
     * refresh.
     */
    final void startRefreshing() {
        if (Log.D()) {
            Log.d(logTag, "startRefresh");
        }

        MessageListFragment fragment = getCurrentFragment();
        if (fragment != null) {
            refreshButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            fragment.startRefresh(true);
        }
    }

    final void onActionClicked() {
        startRefreshing();
    }

    final void startScrollMode() {
        if (Log.D()) {
            Log.d(logTag, "startScrollMode");
        }

        MessageListFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.showPopupAtFirst();
        }
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Created once on first use and then shared by every caller.
     */
    public View.OnTouchListener getTouchListener() {
        if (mTouchListener == null) {
            mTouchListener = createThirdTouchListener();
        }
        return mTouchListener;
    }

    /**
     * Created and started on first use; onStart starts it again, onStop cancels it, and onDestroy
     * cancels and clears it so a later call would build a new one.
     */
    public ResourceLoader getLifecycleHelper() {
        if (mResourceLoader == null) {
            mResourceLoader = new ResourceLoader(this, true, true, true, true);
            mResourceLoader.start();
        }
        return mResourceLoader;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mResourceLoader != null) {
            mResourceLoader.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mResourceLoader != null) {
            mResourceLoader.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A static flag, so it reflects whichever activity last paused or resumed.
        AppStatusUtil.isAppVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppStatusUtil.isAppVisible = true;

        // The special button loses its new-message look only when the flag is set but the notice
        // cache no longer holds new messages.
        if (AppStatusUtil.hasSpecialMsg(this)) {
            Button button = (Button)findViewById(R.id.btn_special);
            if (!NoticeCache.hasNewMessages(this)) {
                AppStatusUtil.setHasSpecialMsg(this, false);
                button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.special, 0, 0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mResourceLoader != null) {
            mResourceLoader.cancel();
            mResourceLoader = null;
        }

        // unregisterReceiver throws if a receiver was never registered, for example when
        // fillContent did not run; if the first call throws, the second receiver is not
        // unregistered.
        try {
            unregisterReceiver(mReceiver);
            unregisterReceiver(mOautReceiver);
        } catch (RuntimeException e) {

        }
    }

    @Override
    public void onBackPressed() {
        if (Log.D()) {
            Log.d(logTag, "onBackPressed");
        }
        // Back first leaves full screen without leaving the activity.
        if (fullScreen) {
            fullScreen = !fullScreen;
            updateBarVisibility();
        } else if (currentNotice.type != 401) {
            Intent intent = new Intent(this, Messages.class);
            intent.putExtra("extra_notice_type", 401);
            intent.putExtra("extra_name", getString(R.string.notice_allchannel));
            intent.putExtra("extra_target_id", "");
            if (currentNotice.type == 103) {
                intent.putExtra("extra_auto_open", "channel");
            }
            startActivity(intent);
            finish();
        } else {
            // With the no-autoload preference set, quitMode is 2; otherwise 1 if the last restart
            // was more than ten minutes ago, or 0 if it was more recent.
            if (CommonUtils.getDefaultBoolean(this, "checkbox_preference_no_autoload", false)) {
                if (Log.D()) {
                    Log.d(logTag, "onBackPressed, mark quit completely");
                }
                AppStatusUtil.quitMode = 2;
            } else {
                long currentTime = System.currentTimeMillis();
                long lastRestartTime = CommonUtils.getConfigLong(this, "last_restart_time", 0);
                // 600000 ms is 10 minutes. The branches pick quitMode 2, 1 or 0, and it must be
                // set before sendQuit is called.
                boolean isRestartTimeoutED = Math.abs(currentTime - lastRestartTime) > 600000L;
                if (isRestartTimeoutED) {
                    if (Log.D()) {
                        Log.d(logTag, "onBackPressed, mark restart");
                    }
                    AppStatusUtil.quitMode = 1;
                } else {
                    if (Log.D()) {
                        Log.d(logTag, "onBackPressed, remain running");
                    }
                    AppStatusUtil.quitMode = 0;
                }
            }
            TaskService.sendQuit(this);
            super.onBackPressed();
        }
    }

    /**
     * The folder name is shown for any folder type, but cache stats and the read or all icon are
     * updated only for folder type 1, where an unread flag shows the read drawable.
     */
    public void updateTitle(MessageListFragment fragment, int folderType,
            boolean unreadFlag) {
        if (currentFolder != null) {
            mFolderTitle.setText(currentFolder.name);
        } else {
            mFolderTitle.setText("");
        }
        if (folderType == 1) {
            fragment.showCacheStats();
            if (unreadFlag) {
                ImageUtils.setBackgroundResourceSafely(readFlagIcon, R.drawable.read);
            } else {
                ImageUtils.setBackgroundResourceSafely(readFlagIcon, R.drawable.all);
            }
        }
    }

    public void enterFullScreen() {
        // fullScreen is always false when there is only one folder.
        if (!fullScreen && pageCount != 1) {
            fullScreen = true;
            updateBarVisibility();
        }
    }

    final void scrollToTop() {
        MessageListFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.scrollToTop();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any child result of 99 closes this screen too.
        if (resultCode == 99) {
            finish();
        }
    }

    public void exitFullScreen() {
        if (fullScreen) {
            fullScreen = false;
            updateBarVisibility();
        }
    }

    private void checkUpdate() {
        // A stored min_ver above the installed version code starts an update check, clears the
        // update flag, shows a long toast and returns early, so the periodic check below is
        // skipped; a non-numeric value is ignored.
        String minVersion = PrefsStore.getString(this, "min_ver");
        if (minVersion != null && minVersion.length() > 0) {
            try {
                int latestVersion = Integer.valueOf(minVersion).intValue();

                if (latestVersion > AppStatusUtil.getVersionCode(this)) {
                    PrefsStore.checkUpdate(this);
                    PrefsStore.setUpdateFlag(false);
                    Toast.makeText(this, "当前版本太旧，请立即更新！",
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (NumberFormatException e) {

            }
        }

        long lastUpdateTime = CommonUtils.getConfigLong(this, "update_time", 0);
        long currentTime = System.currentTimeMillis();

        // check for updates at most every three days
        if (lastUpdateTime == 0) {
            CommonUtils.putConfigLong(this, "update_time", currentTime);
        } else if ((currentTime - lastUpdateTime) > 259200000L) {
            PrefsStore.checkUpdate(this);
            CommonUtils.putConfigLong(this, "update_time", currentTime);
        }
    }

    /**
     * Free space in MB is available blocks times block size divided by 1024 twice, for example
     * 25600 blocks of 4096 bytes gives 100 MB and no warning, while 25599 blocks gives 99 and
     * posts the warning.
     */
    private void checkStorage() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory()
                .getPath());
        long blockSize = statFs.getBlockSize();
        long blocks = statFs.getAvailableBlocks();
        int freeSize = (int) (blocks * blockSize / 1024.0 / 1024.0);
        int minFreeMb = 100;
        if (freeSize < minFreeMb) {
            // Posting to the view queues the warning on the UI thread to run after fillContent
            // returns.
            mActionBar.post(new SdCardWarningRunnable(this));
        }
    }

    @Override
    public boolean onSearchRequested() {
        if (Log.D()) {
            Log.d(logTag, "onSearchRequested");
        }
        // The search is started by launchSearch, and false is returned to the framework.
        launchSearch();
        return false;
    }
}
