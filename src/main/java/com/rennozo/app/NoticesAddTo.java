/*
 * Lets the user pick members, one tab per channel, and turns the picks into notices. initTabs
 * makes a type-105 Folder for each channel from ChannelManager and inflates a Tab for each into
 * scroll_tabs. It then hands the tabs to NoticesAddToTabMediator, which drives page selection.
 * viewBuilders gets one null slot per tab, and getCurrentFragment returns null while the selected
 * slot is empty. selectedIds and selectedPage survive recreation through the saved-state bundle.
 * submitNotices resolves each selected id to a Member, creates any missing notices, and finishes
 * with result 99.
 */
package com.rennozo.app;

import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.rennozo.BaseActivity;
import com.rennozo.R;
import com.rennozo.business.MessageUtil;
import com.rennozo.data.Channel;
import com.rennozo.data.Folder;
import com.rennozo.data.Member;
import com.rennozo.followings.NoticesFragment;
import com.rennozo.provider.ChannelManager;
import com.rennozo.provider.NoticeCache;
import com.rennozo.ui.TabViewMediator;
import com.rennozo.ui.builder.FolderFragmentPage;
import com.rennozo.ui.fling.Tab;
import com.rennozo.util.Log;
import com.rennozo.util.WeiboMessages;

import java.util.ArrayList;

public class NoticesAddTo
        extends BaseActivity {
    private ArrayList<Object> selectedItems = new ArrayList();

    /**
     * Holds unique member ids; initWithBundle skips duplicates when restoring, and getSelectedIds
     * hands out this same list rather than a copy.
     */
    private ArrayList<String> selectedIds = new ArrayList();

    FolderFragmentPage[] viewBuilders;

    private TabViewMediator tabMediator;

    int selectedPage;

    private EditText filterEdit;

    ArrayList<Folder> folders;

    int tabCount;

    /**
     * Built as a field initialiser, so the watcher exists before fillContent attaches it to the
     * filter box.
     */
    private TextWatcher filterWatcher =
            new NoticesAddToFilterWatcher(this);

    protected FolderFragmentPage createTabBuilder(
            Folder folder, int index) {
        return new NoticesAddToPageBuilder(this, this, folder, index);
    }

    public NoticesFragment getCurrentFragment() {
        // The mediator's selected page indexes viewBuilders directly, so it must be below
        // tabCount.
        int page = this.tabMediator.getSelectedPage();
        FolderFragmentPage builder = this.viewBuilders[page];
        if (Log.D()) {
            Log.d(this.logTag, "viewBuidler = " + builder);
        }

        if (builder == null) {
            return null;
        }
        return (NoticesFragment) builder.getFragment();
    }


    final void hideCurrentEmptyView() {
        NoticesFragment rootView = getCurrentFragment();

        if (rootView != null)
            rootView.hideEmptyView();
    }

    private ArrayList<Folder> createFolders() {
        this.folders = new ArrayList();

        ArrayList<Channel> channels = ChannelManager.getChannels(this);
        for (Channel c : channels) {
            // Each folder takes the channel's profile screen name as its tab label and type 105.
            Folder folder = new Folder(105, c.profile.screen_name);
            folders.add(folder);
        }
        return this.folders;
    }

    private ArrayList<Tab> createTabs(ArrayList<Folder> folders) {
        ViewGroup parent = (ViewGroup) findViewById(R.id.scroll_tabs);
        LayoutInflater inflater = LayoutInflater.from(this);
        ArrayList list = new ArrayList();
        int size = folders.size();
        for (int i = 0; i < size; i++) {
            Folder folder = folders.get(i);
            Tab tab = (Tab) inflater.inflate(R.layout.tab_layout, null);
            tab.setText(folder.name);
            tab.setFolder(folder);
            // The tab index is the channel's position in ChannelManager's list, which is the same
            // index getChannel looks up.
            tab.setIndex(i);
            parent.addView(tab);
            list.add(tab);
        }

        return list;
    }

    private void initTabs() {
        ArrayList<Folder> folders = createFolders();

        ArrayList<Tab> mTabs = createTabs(folders);
        this.tabCount = mTabs.size();
        // The slots start null; getCurrentFragment treats a null slot as having no fragment.
        this.viewBuilders = new FolderFragmentPage[this.tabCount];

        FrameLayout mViewPlaceHolder = (FrameLayout) findViewById(R.id.ContentPlaceHolder);
        HorizontalScrollView mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
        this.tabMediator = new NoticesAddToTabMediator(this, this, mViewPlaceHolder, mTabs, mHorizontalScrollView);
    }

    public Channel getChannel(int index)
    {
        ArrayList<Channel> channels = ChannelManager.getChannels(this);
        // Returns null when there are no channels or the index is past the end of the list.
        if(channels == null || channels.size() <= index) return null;
        return channels.get(index);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.notices_add_to;
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_notice_add;
    }

    @Override
    public void fillContent() {
        initTabs();
        // selectedPage is either 0 or the page restored by initWithBundle, which runs before tabs
        // exist.
        this.tabMediator.setSelectedPage(this.selectedPage);
        this.filterEdit = ((EditText) findViewById(R.id.edt_filter));
        this.filterEdit.addTextChangedListener(this.filterWatcher);

        // Result 99 is set up front, so even leaving with Back returns 99 and Notices reloads its
        // list.
        setResult(99, getIntent());
    }

    @Override
    protected void setupButtons() {
        super.setupButtons();

        Button rightButton = (Button) findViewById(R.id.title_bar_right_button);

        rightButton.setText(R.string.btn_ok);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(new NoticesAddToClickListener(this));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (Log.D()) {
            Log.d(this.logTag, "onSaveInstanceState listids = " +
                    this.selectedIds);
        }
        // The id list is saved only when non-empty; on restore a missing key yields null, which
        // initWithBundle checks.
        if (this.selectedIds.size() > 0)
            outState.putStringArrayList("state_user_ids", this.selectedIds);

        outState.putInt("state_page_num", this.selectedPage);
    }


    @Override
    protected boolean initWithBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            ArrayList<String> listIds = savedInstanceState
                    .getStringArrayList("state_user_ids");
            if (Log.D()) {
                Log.d(this.logTag, "restoreState listids = " +
                        listIds);
            }
            if (listIds != null) {
                for (String id : listIds) {
                    if (!this.selectedIds.contains(id)) {
                        this.selectedIds.add(id);
                    }
                }
            }
            if (Log.D()) {
                Log.d(this.logTag, "restoreState listids = " +
                        this.selectedIds);
            }
            this.selectedPage = savedInstanceState.getInt("state_page_num", 0);
        }

        return true;
    }

    final void submitNotices() {
        if (Log.D()) {
            Log.d(this.logTag, "startNotice listIds = " +
                    this.selectedIds);
        }

        if (this.selectedIds.size() > 0) {

            ArrayList<Channel> channels = ChannelManager.getChannels(this);
            // With no channels the method returns without finishing, so the screen stays open.
            if (channels == null || channels.size() == 0) return;

            for (String id : selectedIds) {
                Member member = null;
                // Channels are tried in order, and the first one that resolves the id supplies the
                // member.
                for (Channel c : channels) {
                    member = WeiboMessages.getMember(this, c, id);
                    if (member != null) {
                        break;
                    }
                }
                // Ids that no channel can resolve are skipped silently.
                if (member == null) continue;

                // A member is added, and a notice created, only when no notice exists for it yet,
                // so submitting twice adds nothing new.
                if (NoticeCache.getNoticeForData(this, member) == null) {
                    MessageUtil.addMember(this, member);
                    NoticeCache.addNotice(this,
                            NoticeCache.createNoticeFromMember(this,
                                    member));
                }
            }
        }

        finishWithResult(99);
    }

    public ArrayList<String> getSelectedIds() {
        return this.selectedIds;
    }

    private void finishWithResult(int resultCode) {
        setResult(resultCode, getIntent());
        super.finish();
    }

}
