/*
 * Lists notices in a ListView, loaded through a support-library CursorLoader with id 0 from
 * NoticesContract.CONTENT_URI. onLoadFinished passes the loaded cursor to populateAdapter.
 * populateAdapter copies the NoticeItem rows with types 101 to 199 into a new BaseDataCursor and
 * swaps it into the adapter. Click handling lives in separate listener classes that are given this
 * activity. startAddNotice opens NoticesAddTo for a result, and a result code of 99 on return
 * restarts the loader so the list is rebuilt.
 */
package com.rennozo.app;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.rennozo.BaseActivity;
import com.rennozo.R;
import com.rennozo.adapter.NoticeCursorAdapter;
import com.rennozo.data.NoticeItem;
import com.rennozo.provider.NoticesContract;
import com.rennozo.ui.builder.BaseDataCursor;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;

import popup.action.menu.ActionDialog;
import popup.action.menu.ActionMenuItem;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object and must cast it
 * to a Cursor itself.
 */
public class Notices extends BaseActivity
        implements LoaderManager.LoaderCallbacks {
    NoticeCursorAdapter adapter;
    NoticeItem noticeItem;

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        populateAdapter(loader, (Cursor) result);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.notices;
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_notice_edit;
    }

    @Override
    protected void fillContent() {
        initListView();
    }

    @Override
    protected boolean initWithBundle(Bundle bundle) {
        return true;
    }

    @Override
    protected void setupButtons() {
        super.setupButtons();
        Button button = (Button) findViewById(R.id.title_bar_right_button);
        if (button != null) {
            button.setText(R.string.btn_add);
            // 0 is View.VISIBLE; the button is configured only when the layout provides it.
            button.setVisibility(0);
            button.setOnClickListener(new NoticesClickListener(this));
        }
    }

    private void initListView() {
        if (Log.D()) {
            Log.d(this.logTag, "initList");
        }

        // The second-touch listener comes from BaseActivity and is handed to each row through the
        // adapter.
        this.adapter =
                new NoticeCursorAdapter(this, createSecondTouchListener());
        ListView listView = (ListView) findViewById(android.R.id.list);

        listView.setFastScrollEnabled(true);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setDivider(null);
        // A cache colour hint of 0 and a selector alpha of 0 keep the list transparent and hide
        // the press highlight.
        listView.setCacheColorHint(0);
        listView.getSelector().setAlpha(0);
        listView.setOnItemClickListener(new NoticesItemClickListener(this));
        listView.setAdapter(this.adapter);

        // initLoader reuses a live loader with id 0 if there is one; otherwise it calls
        // onCreateLoader. Either way the result arrives in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    void showActionMenu(View view) {
        if (Log.D()) {
            Log.d(this.logTag, "ActionMenu click.");
        }
        // Rows without the rail view get no menu, and the method returns before any dialog is
        // created.
        View panel = view.findViewById(R.id.context_rail_affordance);
        if (panel == null) {
            return;
        }
        // The rail is shown as selected while the menu is open; the dismiss listener receives the
        // same panel.
        ImageUtils.setBackgroundResourceSafely(
                panel, R.drawable.ic_list_rail_more_selected);
        ActionDialog mActionMenu = new ActionDialog(view, this.handler);
        ActionMenuItem menuItem = new ActionMenuItem();
        menuItem.setTitle("删除");
        // The menu has a single delete item, whose listener also holds the menu itself.
        menuItem.setOnClickListener(new NoticesConfirmClickListener(this, mActionMenu));

        mActionMenu.addActionItem(menuItem);

        mActionMenu.setAnimationStyle(3);
        mActionMenu.setOnDismissListener(new NoticesPopupDismissListener(this,
                panel));

        mActionMenu.showMenu();
    }

    final void confirmDeleteNotice() {
        if (Log.D()) {
            Log.d(this.logTag, "startDeleteZone");
        }
        // The answer is handled by NoticesDialogCallback, not by this method, which only shows the
        // dialog.
        Dialog dlg = CommonUtils.createAlertDialog(this,
                R.string.msg_ask_notice_delete, new NoticesDialogCallback(this));
        dlg.show();
        if (Log.D()) {
            Log.d(this.logTag, "dialog:" + dlg.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        if (Log.D()) {
            Log.d(this.logTag, "onActivityResult resultCode = " +
                    resultCode);
        }
        // The switch looks at resultCode, not requestCode. 99, which NoticesAddTo always sets,
        // reloads the list; 88 is ignored; other codes go to the superclass.
        switch (resultCode) {
            case 99:
                if (Log.D()) {
                    Log.d(this.logTag, "onActivityResult adapter.notifyDataSetChanged().");
                }
                reloadNotices();
                break;
            case 88:
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    final void reloadNotices() {
        // restartLoader drops the old loader and builds a new one through onCreateLoader, which
        // leads to another onLoadFinished.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    final void startAddNotice() {
        if (Log.D()) {
            Log.d(this.logTag, "startAddNotice");
        }
        Intent intent = new Intent(this, NoticesAddTo.class);
        startActivityForResult(intent, 0);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (Log.D()) {
            Log.d(this.logTag, "onCreateLoader id=" + id);
        }

        // Selects rows with type 101, with no projection or sort order; populateAdapter still
        // filters by type range afterwards.
        return new CursorLoader(this, NoticesContract.CONTENT_URI, null, " type = 101", null, null);
    }

    /**
     * Copies the matching items into a new cursor. The adapter only ever holds resultCursor; the
     * loader keeps and closes its own cursor.
     */
    public void populateAdapter(Loader<Cursor> loader, Cursor result) {
        if (Log.D()) {
            Log.d(this.logTag, "onLoadFinished");
        }

        // Create a cursor our adapter can deal with
        BaseDataCursor cursor = BaseDataCursor.unwrap(result);
        BaseDataCursor resultCursor = new BaseDataCursor();
        // Only items with 100 < type < 200 are kept. For example, loaded types 101, 205 and 150
        // leave a resultCursor holding 101 and 150, in their original order.
        int count = cursor.getCount();
        for (int i = 0; i < count; i++) {
            NoticeItem item = (NoticeItem) cursor
                    .getDataAt(i);
            if ((item.type > 100) && (item.type < 200)) {
                resultCursor.addData(item);
            }
        }
        this.adapter.swapCursor(resultCursor);
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        if (Log.D())
        {
            Log.d(this.logTag, "onLoaderReset");
        }
        // Clearing the adapter's cursor stops it from reading a cursor the loader is about to
        // release.
        this.adapter.swapCursor(null);
    }
}
