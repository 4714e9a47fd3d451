/*
 * Lets the user pick people to mention, shown in an EditText as space-separated "@name" entries
 * ending in a bare "@", above two tabbed folder pages, recent and all. fillContent wires the text
 * watcher, builds the tabs and the mediator, renders atgroupList into the text and selects
 * currentPage; setupTabs must run before selectPage because it creates tabMediator. getAtgroupList
 * exposes the live list of picked entries that updateEditText renders. On OK or Back,
 * submitAtgroup returns the text in the launching intent's "extra_atgroup" extra.
 */
package com.rennozo.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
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
import com.rennozo.data.Atgroup;
import com.rennozo.data.Folder;
import com.rennozo.followings.AtgroupFragment;
import com.rennozo.ui.TabViewMediator;
import com.rennozo.ui.builder.FolderFragmentPage;
import com.rennozo.ui.fling.Tab;
import com.rennozo.util.Log;

import java.util.ArrayList;

public class Atgroups extends BaseActivity {
    private TabViewMediator tabMediator;
    private EditText atgroupEdit;

    /**
     * Page indexes; they match the order in which createFolders adds the recent and all folders.
     */
    public final int pageRecent = 0;
    public final int pageAll = 1;

    int currentPage;
    /**
     * Allocated in setupTabs with one null slot per tab, indexed like folders; getCurrentFragment
     * treats a null slot as no fragment.
     */
    FolderFragmentPage[] pageContents;
    int tabCount;
    ArrayList<Folder> folders;

    private final ArrayList<Object> atgroupList = new ArrayList<Object>();
    final ArrayList<String> atgroupNames = new ArrayList<String>();
    private TextWatcher atgroupWatcher = new AtSuggestWatcher(this);

    @Override
    protected int getLayoutResId() {
        return R.layout.atgroups;
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_weibo;
    }

    @Override
    protected void fillContent() {
        atgroupEdit = (EditText)findViewById(R.id.edt_atgroups);
        atgroupEdit.addTextChangedListener(atgroupWatcher);

        setupTabs();
        updateEditText();

        atgroupEdit.setOnClickListener(new AtgroupsClickListener(this));

        this.selectPage(currentPage);
    }

    public void selectPage(int index) {
        tabMediator.setSelectedPage(index);
    }

    public AtgroupFragment getCurrentFragment() {
        FolderFragmentPage viewBuidler = pageContents[currentPage];

        if (Log.D()) {
            Log.d(logTag, "viewBuidler = " + viewBuidler);
        }
        if (viewBuidler == null) {
            return null;
        }

        return (AtgroupFragment)viewBuidler.getFragment();
    }

    /**
     * Built once and cached in folders, so repeated calls return the same list: recent first, then
     * all.
     */
    private ArrayList<Folder> createFolders() {
        Resources res = this.getResources();
        if (folders == null) {
            folders = new ArrayList<Folder>();
            Folder folder = new Folder(301,
                    res.getString(R.string.folder_atgroup_recent));
            folders.add(folder);

            folder = new Folder(303,
                    res.getString(R.string.folder_atgroup_all));
            folders.add(folder);
        }

        return folders;
    }

    /**
     * Inflates one Tab per folder, gives it the folder and its position, and adds it to the
     * scroll_tabs container; the returned list keeps folder order, so tab i maps to folders.get(i)
     * and pageContents[i].
     */
    private ArrayList<Tab> createTabs(ArrayList<Folder> folders) {
        ViewGroup tabLayout = (ViewGroup)findViewById(R.id.scroll_tabs);
        LayoutInflater inflater = LayoutInflater.from(this);

        ArrayList<Tab> tabs = new ArrayList<Tab>();
        final int count = folders.size();
        for (int i = 0; i < count; i++) {
            Folder folder = folders.get(i);
            Tab tab = (Tab)inflater.inflate(R.layout.tab_layout_message, null);

            tab.setText(folder.name);
            tab.setFolder(folder);
            tab.setIndex(i);
            tabLayout.addView(tab);
            tabs.add(tab);
        }

        return tabs;
    }

    private void setupTabs() {
        folders = createFolders();
        ArrayList<Tab> tabs = createTabs(folders);
        tabCount = tabs.size();
        pageContents = new FolderFragmentPage[tabCount];

        FrameLayout fragementPlace = (FrameLayout)findViewById(R.id.ContentPlaceHolder);
        HorizontalScrollView scrollView = (HorizontalScrollView)findViewById(R.id.scrollView);
        tabMediator = new AtgroupsTabMediator(this, this, fragementPlace, tabs, scrollView);
    }

    protected FolderFragmentPage createPage(Folder folder, int index) {
        return new AtgroupsFragmentBuilder(this, this, folder, index);
    }

    @Override
    protected boolean initWithBundle(Bundle savedInstanceState) {
        // With no saved state currentPage stays at 0, the recent page.
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("state_page_num", 0);
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("state_page_num", currentPage);
    }

    public ArrayList<Object> getAtgroupList() {
        return atgroupList;
    }

    public void updateEditText() {
        // An empty selection still leaves a lone "@" with the cursor after it, ready for typing.
        if (atgroupList.size() == 0) {
            atgroupEdit.setText("@");
            atgroupEdit.setSelection(1);
        } else {
            StringBuilder sb = new StringBuilder();
            ArrayList<String> atgroupNames = new ArrayList<String>();
            // Each entry that is not an Atgroup is rendered by toString once, duplicates dropped
            // through a local name list. For entries "a", "b", "a" the text becomes "@a @b @" and
            // the cursor moves to its end, position 7.
            for (int i = 0; i < atgroupList.size(); i++) {
                if (atgroupList.get(i) instanceof Atgroup) {
                    continue;
                }

                String message = atgroupList.get(i).toString();
                if (!atgroupNames.contains(message)) {
                    sb.append("@").append(message).append(" ");
                    atgroupNames.add(message);
                }
            }

            final String result = sb.append("@").toString();
            atgroupEdit.setText(result);

            final int len = result.length();
            atgroupEdit.setSelection(len);
        }
    }

    @Override
    protected void setupButtons() {
        super.setupButtons();

        Button btnRight = (Button)findViewById(R.id.title_bar_right_button);
        btnRight.setText(R.string.btn_ok);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(new AtgroupsSubmitClickListener(this));

        Button btnLeft = (Button)findViewById(R.id.title_bar_left_button);
        btnLeft.setText(R.string.btn_cancel);
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setOnClickListener(new FinishOnClickListener(this));
    }

    final void submitAtgroup() {
        if (Log.D()) {
            Log.d(logTag, "getAtgroupOk list = " + atgroupList);
        }

        // Text of one character or less, such as the lone "@", sets no result; the activity still
        // finishes.
        String result = atgroupEdit.getText().toString().trim();
        final int len = result.length();
        if (len > 1) {
            Intent intent = getIntent();

            // A trailing "@" is cut together with the character before it, the separating space,
            // and one space is appended: "@a @b @" (length 7) becomes "@a @b ". Text without a
            // trailing "@" just gets a space appended.
            if (result.substring(len - 1).equals("@")) {
                result = result.substring(0, len - 2);
                result += " ";
            } else {
                result += " ";
            }

            intent.putExtra("extra_atgroup", result);
            setResult(Activity.RESULT_OK, intent);
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        submitAtgroup();
    }

}
