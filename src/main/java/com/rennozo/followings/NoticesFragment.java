/*
 * Lists one channel's users as a checklist on a page of the NoticesAddTo activity, with a footer
 * row for loading more. Each load shows emptyView and runs NoticesFollowingsLoadTask with this
 * fragment, the channel of pageNum3 and the activity. users, userNames, nextCursor and emptyView
 * are package-level fields shared within the package. Returning from the user detail screen
 * empties both lists before reloading, so the rows are rebuilt rather than appended to.
 */
package com.rennozo.followings;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennozo.BasePageFragment;
import com.rennozo.R;
import com.rennozo.adapter.NoticesAdapter;
import com.rennozo.app.NoticesAddTo;
import com.rennozo.app.UserDetail;
import com.rennozo.data.Channel;
import com.rennozo.data.UserWithPinYinHeaderChar;
import com.rennozo.provider.ChannelsContract;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;
import com.rennozo.util.ResourceLoader;

import java.util.ArrayList;

/**
 * Page fragment for picking notice users. Tapping a row toggles its id in the activity's
 * getSelectedIds() list. The activity is always cast to NoticesAddTo.
 */
public class NoticesFragment extends BasePageFragment {

    private static final String STATE_PAGENUM  = "state_pagenum";

    /**
     * Rows bound to adapter3. They are cleared together with userNames in onActivityResult.
     */
    ArrayList<UserWithPinYinHeaderChar> users = new ArrayList<UserWithPinYinHeaderChar>();

    View emptyView;

    /**
     * Names of the rows already in users, emptied together with users.
     */
    ArrayList<String> userNames    = new ArrayList<String>();

    /**
     * Page index read in createAdapter3 before loadData uses it to choose the channel.
     */
    private int             pageNum3;

    /**
     * -1 until set. A value of 0 hides the footer in updateViews.
     */
    int              nextCursor = -1;

    /**
     * adapter3 is null until createAdapter3 runs.
     */
    private NoticesAdapter adapter3;

    /**
     * 用于显示加载更多的行
     */
    private View extraRowView;
    private ProgressBar     loadMoreProgress;

    /**
     * Cached from the activity's getSelectedIds on first use for the adapter; the row-tap handler
     * asks the activity for the list on each tap instead.
     */
    private ArrayList<String> selectedIds;

    private ResourceLoader  loadingHelper = null;

    

    /**
     * 从父类的方法抽象到这里来创建adapter
     */
    @Override
    protected BaseAdapter createAdapter(Bundle state) {
        return createAdapter3(state);
    }
    
    /**
     * 创建实例。设置页面参数信息。
     */
    public static NoticesFragment newInstance(int pageNum) {
        NoticesFragment f = new NoticesFragment();
        f.putIntArg(STATE_PAGENUM, pageNum);
        // setRetainInstance keeps this object and its lists across configuration changes of the
        // activity.
        f.setRetainInstance(true);

        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ListView list = getListView();
        list.setFastScrollEnabled(true);
        list.setVerticalFadingEdgeEnabled(false);
        list.setDivider(null);
        list.setCacheColorHint(0);
        list.getSelector().setAlpha(0);

        Activity activity = getActivity();

        LayoutInflater inflater = activity.getLayoutInflater();
        
        // 增加更多加载项
        extraRowView = inflater.inflate(R.layout.message_extra_row_view, null);
        TextView textLoadMore = (TextView) extraRowView.findViewById(R.id.txt_extra);
        textLoadMore.setText(R.string.str_more);

        loadMoreProgress = (ProgressBar) extraRowView.findViewById(R.id.progress_extra);
        // Footer row; clicks at positions at or past adapter3's count reach loadMore.
        list.addFooterView(extraRowView);

        emptyView = activity.findViewById(R.id.empty);
        list.setEmptyView(emptyView);

        super.onActivityCreated(savedInstanceState);       
    }

    /**
     * 创建列表的Adapter对象。
     */
    protected NoticesAdapter createAdapter3(Bundle state) {

        // Must be read before loadData, which selects the channel by this index.
        pageNum3 = getArguments().getInt(STATE_PAGENUM);
        if(Log.D()) Log.d(tag, "getAdapter pageNum = " + pageNum3);

        // 装载数据
        loadData();

        NoticesAddTo ia = (NoticesAddTo)getActivity();
        adapter3 = new NoticesAdapter(ia, users, this.getSelectedIds(), ia.getChannel(pageNum3), getLoadingHelper(), ia.createFirstTouchListener());
        return adapter3;
    }

    private ArrayList<String> getSelectedIds() {
        if(selectedIds == null) {
            selectedIds = ((NoticesAddTo)getActivity()).getSelectedIds();
        }
        return selectedIds;
    }

    /**
     * 返回当前的Adapter对象。
     */
    public NoticesAdapter getNoticesAdapter() {
        return adapter3;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position,
            long id) {
        super.onListItemClick(listView, view, position, id);
        // adapter3 is null until createAdapter3 has run.
        if(adapter3 == null) return;

        // 点击的是"加载更多"行
        if(position >= adapter3.getCount()) {
            // For example, with 12 rows, position 12 is the footer.
            loadMore();

        } else {
            String clickedUserId = adapter3.getItemAt(position).id;
            
            NoticesAddTo ia = (NoticesAddTo)getActivity();

            // A row without an Integer tag is treated as type 1, so it toggles like a normal row.
            int t = 1;
            Object type = view.getTag();
            if(type instanceof Integer) {
                t = ((Integer)type).intValue();
            } else {
                t = 1;
            }
            
            if(Log.D()) Log.d(tag, "onListItemClick type = " + t);

            switch(t) {
            case 1:
            case 2:{
                // The check image is flipped on the tapped row view in the same step as the id is
                // added to or removed from the activity's list.
                ImageView selectView = (ImageView)view.findViewById(R.id.check_select);
                if(ia.getSelectedIds().contains(clickedUserId)) {
                    ImageUtils.setImageResourceSafely(selectView, R.drawable.btn_check_off);
                    ia.getSelectedIds().remove(clickedUserId);
                } else {
                    ImageUtils.setImageResourceSafely(selectView, R.drawable.btn_check_on);
                    ia.getSelectedIds().add(clickedUserId);
                }
            }
                break;
            // Tag 3 opens the detail screen for the tapped user on this page's channel; any other
            // tag is ignored.
            case 3:
                Intent intent = new Intent(ia, UserDetail.class);
                intent.putExtra("ExtraUserId", clickedUserId);
                intent.putExtra("ExtraChannelId", ((NoticesAddTo)getActivity()).getChannel(pageNum3)._id);
                startActivityForResult(intent, 0);
                break;
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Unlike FollowingsFragment, both lists are emptied before the reload, so the loaded
        // result replaces the old rows.
        users.clear();
        this.userNames.clear();
        loadData();
    }
    
    @Override
    protected void restoreStateList(Bundle savedInstanceState) {
        super.restoreStateList(savedInstanceState);

        if(savedInstanceState == null) return;
        
        if(Log.D()) Log.d(tag, "MemberFragment restoreState list = " + users);
    }

    /**
     * 装载当前页面频道的数据
     */
    private void loadData() {
        // 显示空View
        emptyView.setVisibility(View.VISIBLE);

        NoticesAddTo activity = (NoticesAddTo)getActivity();
        // The channel is looked up fresh on each load and passed to the task rather than kept in a
        // field.
        Channel thisChannel = activity.getChannel(pageNum3);
        new NoticesFollowingsLoadTask(this, thisChannel, activity).executeTask();
    }

    /**
     * 刷新视图
     */
    final void updateViews() {
        // Notifies the adapter first, then sets the footer from users and nextCursor; no filter
        // text is consulted here.
        if(adapter3 != null) {
            adapter3.notifyDataSetChanged();
        }

        // 如果存在list项，而且nextCursor不为0，则显示 list 的更多加载项
        if(users.size() == 0 || nextCursor == 0) {
            this.extraRowView.setVisibility(View.GONE);
        } else {
            this.extraRowView.setVisibility(View.VISIBLE);
        }
    }

    private void loadMore() {
        // The spinner serves as the in-progress guard. loadMore then runs the same loadData that
        // the first load uses.
        if(loadMoreProgress.getVisibility() == View.VISIBLE) return;

        if(Log.D()) Log.d(tag, "startFetchMore");

        loadMoreProgress.setVisibility(View.VISIBLE);
        this.loadData();
    }

    /**
     * 在装载UI后，隐藏加载更多的进度提示条
     */
    final void hideLoadMoreProgress() {
        if(loadMoreProgress != null) {
            loadMoreProgress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if(Log.D()) Log.d(tag, "onCreateLoader id=" + id);

        // Queries every column of every ChannelsContract row, since projection, selection and sort
        // order are all null.
        CursorLoader loader = new CursorLoader(getActivity(),
                ChannelsContract.CONTENT_URI, null, null, null, null);

        return loader;
    }

    private ResourceLoader getLoadingHelper() {
        if(loadingHelper == null) {
            loadingHelper = new ResourceLoader(this.getActivity(), true, false, false, false);
            loadingHelper.start();
        }
        return loadingHelper;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader's workers run until it is cancelled.
        if(loadingHelper != null) {
            loadingHelper.cancel();
        }
    }
    
    public void hideEmptyView() {
        if(emptyView != null) {
            // Hides the empty view when it is visible and selectedIds has been fetched.
            if(emptyView.getVisibility() == View.VISIBLE && (selectedIds != null && selectedIds.size() >= 0)) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

}
