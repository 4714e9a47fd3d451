/*
 * Shows one channel's followed users on a page of the Followings2 activity, with a footer row that
 * fetches the next page and a per-row action menu for special notice and unfollow. Loading runs
 * through FollowingsLoadTask, which calls back into fetchUsers, nextCursor, users, userNames,
 * emptyView and updateViews, so those package-level fields are shared between the fragment and its
 * tasks. onListItemClick sets currentUserId before the menu opens, and the menu's listener classes
 * then call addNotice, cancelNotice or destroyFriendship, all of which act on that id. emptyView
 * is made visible when a load starts and hidden when it ends.
 */
package com.rennozo.followings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennozo.BasePageFragment;
import com.rennozo.R;
import com.rennozo.adapter.UserListAdapter;
import com.rennozo.app.Followings2;
import com.rennozo.app.UserDetail;
import com.rennozo.business.MessageUtil;
import com.rennozo.channel.weibo.FollowingsList;
import com.rennozo.channel.weibo.User;
import com.rennozo.data.Channel;
import com.rennozo.data.Member;
import com.rennozo.data.NoticeItem;
import com.rennozo.data.Profile;
import com.rennozo.data.UserWithPinYinHeaderChar;
import com.rennozo.provider.ChannelsContract;
import com.rennozo.provider.NoticeCache;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;
import com.rennozo.util.PinyinUtil;
import com.rennozo.util.ResourceLoader;
import com.rennozo.util.WeiboMessages;

import popup.action.menu.ActionDialog;
import popup.action.menu.ActionMenuItem;

import java.util.ArrayList;

public class FollowingsFragment extends BasePageFragment {

    /**
     * Argument key for the page index that picks this fragment's channel from the activity.
     */
    private static final String STATE_PAGENUM  = "state_pagenum";

    /**
     * Rows bound to adapter2. FollowingsLoadTask and removeUser fill and clear this list in place.
     */
    ArrayList<UserWithPinYinHeaderChar> users = new ArrayList<UserWithPinYinHeaderChar>();

    /**
     * The activity's empty view. It is visible from the start of a load until the load task
     * finishes, and reload uses that visibility as an in-progress flag.
     */
    View emptyView;

    /**
     * Names already in users. A loaded row whose name is empty or already listed here is skipped,
     * so the name acts as the de-duplication key.
     */
    ArrayList<String> userNames    = new ArrayList<String>();

    /**
     * Page index from the arguments. It is set in createAdapter2 before the first loadData, which
     * uses it to pick the channel.
     */
    private int             pageNum2;

    /**
     * Paging cursor from the last network fetch. It is -1 until a fetch completes, and 0 when the
     * last page reports none after it; 0 hides the footer in updateViews.
     */
    int              nextCursor = -1;

    /**
     * Id of the row last tapped. The menu listeners, addNotice, cancelNotice and
     * DestroyFriendshipTask all read this field.
     */
    String currentUserId;

    /**
     * Channel for pageNum2. loadData re-reads it from the activity, so it is null until the first
     * load.
     */
    Channel channel;

    UserListAdapter adapter2;

    /**
     * 用于显示加载更多的行
     */
    private View extraRowView;
    /**
     * Spinner in the footer row. Its visibility also serves as the guard against starting a second
     * fetch-more.
     */
    private ProgressBar     loadMoreProgress;

    /**
     * Taken from the activity's getUserIds on first use and handed to the adapter.
     */
    private ArrayList<String> selectedIds;

    /**
     * Resource loader created and started on first use and cancelled in onDestroy.
     */
    private ResourceLoader  loadingHelper = null;

    

    /**
     * 从父类的方法抽象到这里来创建adapter
     */
    @Override
    protected BaseAdapter createAdapter(Bundle state) {
        return createAdapter2(state);
    }
    
    /**
     * 创建实例。设置页面参数信息。
     */
    public static FollowingsFragment newInstance(int pageNum) {
        FollowingsFragment f = new FollowingsFragment();
        f.putIntArg(STATE_PAGENUM, pageNum);
        // setRetainInstance keeps this object, and with it users and nextCursor, across
        // configuration changes of the activity.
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
        // Alpha 0 on the selector hides the list's built-in press highlight.
        list.getSelector().setAlpha(0);

        Activity activity = getActivity();

        LayoutInflater inflater = activity.getLayoutInflater();
        
        // 增加更多加载项
        extraRowView = inflater.inflate(R.layout.message_extra_row_view, null);
        TextView textLoadMore = (TextView) extraRowView.findViewById(R.id.txt_extra);
        textLoadMore.setText(R.string.str_more);

        loadMoreProgress = (ProgressBar) extraRowView.findViewById(R.id.progress_extra);
        // Footer row at the end of the list. Clicks on it arrive at positions at or past
        // adapter2's count.
        list.addFooterView(extraRowView);

        emptyView = activity.findViewById(R.id.empty);
        list.setEmptyView(emptyView);

        super.onActivityCreated(savedInstanceState);       
    }

    /**
     * 创建列表的Adapter对象。
     */
    protected UserListAdapter createAdapter2(Bundle state) {

        // pageNum2 must be read before loadData, because loadData uses it to select the channel.
        pageNum2 = getArguments().getInt(STATE_PAGENUM);
        if(Log.D()) Log.d(tag, "getAdapter pageNum = " + pageNum2);

        // 装载数据
        loadData(false, false);

        Followings2 ia = (Followings2)getActivity();
        // The adapter is built over users, together with the selected ids and the lazily started
        // resource loader.
        adapter2 = new UserListAdapter(ia, users, this.getSelectedIds(), ia.getChannel(pageNum2), getLoadingHelper(), ia.createFirstTouchListener());
        return adapter2;
    }

    /**
     * Cached after the first call, so the activity's getUserIds is asked only once for each
     * fragment.
     */
    private ArrayList<String> getSelectedIds() {
        if(selectedIds == null) {
            selectedIds = ((Followings2)getActivity()).getUserIds();
        }
        return selectedIds;
    }

    /**
     * 返回当前的Adapter对象。
     */
    public UserListAdapter getUserListAdapter() {
        return adapter2;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position,
            long id) {
        super.onListItemClick(listView, view, position, id);
        // adapter2 is null until createAdapter2 has run.
        if(adapter2 == null) return;

        // 点击的是"加载更多"行
        if(position >= adapter2.getCount()) {
            // Only the footer can sit at or past the adapter count. For example, with 20 users the
            // footer is position 20.
            loadMore();

        } else {
            // Stored before the menu or detail screen opens, because the menu listeners read
            // currentUserId rather than an id passed to them.
            currentUserId = adapter2.getItemAt(position).id;

            Followings2 ia = (Followings2)getActivity();

            // The row's tag chooses the action. Tag 1 opens the action menu anchored on the row,
            // tag 2 opens the user's detail screen, and any other or non-Integer tag does nothing.
            Object type = view.getTag();
            if(type instanceof Integer) {
                int t = ((Integer)type).intValue();
                if(Log.D()) Log.d(tag, "onListItemClick type = " + t);
                switch(t) {
                case 1:
                    this.showActionMenu(view, ia.getHandler());
                    break;
                case 2: {
                    Intent intent = new Intent(ia, UserDetail.class);
                    intent.putExtra("ExtraUserId", currentUserId);
                    intent.putExtra("ExtraChannelId", ia.getChannel(pageNum2)._id);
                    // Any return from the detail screen reaches onActivityResult, which reloads
                    // the list.
                    startActivityForResult(intent, 0);
                }
                    break;
                }
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads whatever the request or result code. This non-refresh load does not clear the
        // list, so rows whose names are already present are skipped by the load task.
        loadData(false, false);
        // This notify redraws the current rows at once; updateViews notifies again when the load
        // task finishes.
        if(adapter2 != null) ((UserListAdapter)adapter2).notifyDataSetChanged();
    }
    
    @Override
    protected void restoreStateList(Bundle savedInstanceState) {
        super.restoreStateList(savedInstanceState);

        if(savedInstanceState == null) return;
        
        if(Log.D()) Log.d(tag, "MemberFragment restoreState list = " + users);
    }

    /**
     * 装载数据：refresh 为 true 时重新获取，fetchMore 为 true 时加载下一页
     */
    private void loadData(boolean refresh, boolean fetchMore) {
        // 显示空View
        emptyView.setVisibility(View.VISIBLE);

        Followings2 activity = (Followings2)getActivity();
        // channel is refreshed here on the UI thread before the task starts, because
        // FollowingsLoadTask reads owner.channel in doInBackground.
        channel = activity.getChannel(pageNum2);

        // (true,false) refetches from cursor 0 and replaces the list. (false,true) fetches the
        // page at nextCursor and appends it. (false,false) reads the local cache and falls back to
        // the network only when the cache is empty.
        BackgroundTask<Void, ArrayList<UserWithPinYinHeaderChar>, ArrayList<UserWithPinYinHeaderChar>> bt = new FollowingsLoadTask(this, refresh, activity, fetchMore);
        bt.executeTask();
    }

    /**
     * 刷新视图
     */
    public final void updateViews() {
        if(adapter2 != null) {
            ((UserListAdapter)adapter2).notifyDataSetChanged();
        }

        // The adapter is notified first, even when the activity is gone and the footer is not
        // updated.
        Followings2 activity = (Followings2)getActivity();
        if(activity == null || users == null) {
            return;
        }

        // 如果存在list项，而且nextCursor不为0，并且没有筛选条件，则显示 list 的更多加载项
        if(users.size() == 0 || nextCursor == 0 || activity.filterEdit.getText().length() > 0) {
            this.extraRowView.setVisibility(View.GONE);
        } else {
            this.extraRowView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 重新刷新数据
     */
    public void reload() {
        // A visible emptyView means a load is still running, so reload returns instead of starting
        // a second task.
        if(this.emptyView.getVisibility() == View.VISIBLE) {
            return;
        }
        loadData(true, false);
    }

    private void loadMore() {
        // Returns while the spinner shows, so repeated footer taps start only one task;
        // onPostExecute hides the spinner again through hideLoadMoreProgress.
        if(loadMoreProgress.getVisibility() == View.VISIBLE) return;

        if(Log.D()) Log.d(tag, "startFetchMore");

        loadMoreProgress.setVisibility(View.VISIBLE);
        this.loadData(false, true);
    }

    /**
     * 在装载UI后，隐藏加载更多的进度提示条
     */
    final void hideLoadMoreProgress() {
        // loadMoreProgress is null before onActivityCreated has inflated the footer.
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

    public void showActionMenu(View anchor, Handler h) {
        if(Log.D()) Log.d(tag, "ActionMenu click.");

        // Rows without the context_rail_affordance view get no menu.
        View gripView = anchor.findViewById(R.id.context_rail_affordance);
        if(gripView == null) {
            return;
        }

        // The grip keeps its selected drawable until ActionMenuDismissListener resets it.
        ImageUtils.setBackgroundResourceSafely(gripView, R.drawable.ic_list_rail_more_selected);

        ActionDialog actionMenu = new ActionDialog(anchor, h);

        // Items are added only while currentUserId is still in users; otherwise the dialog is
        // shown with no items.
        if(this.isUserInList()) {
            // Exactly one of add-notice or cancel-notice is offered, depending on whether a notice
            // exists for the member, and the unfollow item follows it.
            if(!this.isNoticeItem(currentUserId)) {
                ActionMenuItem item2 = new ActionMenuItem();
                item2.setTitle("\u7279\u522b\u5173\u6ce8");
                item2.setOnClickListener(new AddNoticeClickListener(this, actionMenu));
                actionMenu.addActionItem(item2);                
            } else {
                ActionMenuItem item2 = new ActionMenuItem();
                item2.setTitle("\u53d6\u6d88\u7279\u522b\u5173\u6ce8");
                item2.setOnClickListener(new CancelNoticeClickListener(this, actionMenu));
                actionMenu.addActionItem(item2);
            }
            ActionMenuItem item1 = new ActionMenuItem();
            item1.setTitle("\u53d6\u6d88\u5173\u6ce8");
            item1.setOnClickListener(new DestroyFriendshipClickListener(this, actionMenu));
            actionMenu.addActionItem(item1);
        }

        actionMenu.setAnimationStyle(3);
        actionMenu.setOnDismissListener(new ActionMenuDismissListener(this, gripView));

        actionMenu.showMenu();
    }

    private boolean isNoticeItem(String userid) {
        if (Log.D()) {
			Log.d(tag, "isNoticeItem channel = " + this.channel
					+ ", userid = " + userid);
		}
        // channel is null before the first loadData, and then no notice is assumed.
        if(channel == null) {
            return false;
        }
        
        Member m = WeiboMessages.getMember(getActivity(), channel, userid);
        // A user counts as noticed only when both a Member record and a NoticeItem for that member
        // exist.
        if(m != null && NoticeCache.getNoticeForData(getActivity(), m) != null) {
            return true;
        }
        
        return false;
    }

    /**
     * 取消关注
     */
    final void destroyFriendship() {
        if(Log.D()) Log.d(tag, "destroyFriendship");

        BackgroundTask<String, Profile, Object> task = new DestroyFriendshipTask(this);
        // The task takes no parameters; it reads channel and currentUserId from this fragment.
        task.executeTask(new String[] {});
    }

    /**
     * 取消特别关注
     */
    final void cancelNotice() {
        if(Log.D()) Log.d(tag, "cancelNotice");

        Member member = WeiboMessages.getMember(getActivity(), this.channel, this.currentUserId);
        // Nothing happens without a Member record. The notice is deleted before the member is
        // removed, the reverse of addNotice's order.
        if(member != null) {
            NoticeItem noticeItem = NoticeCache.getNoticeForData(getActivity(), member);
            NoticeCache.deleteNotice(getActivity(), noticeItem);
            MessageUtil.removeMember(getActivity(), member);
        }
    }

    /**
     * 添加为特别关注
     */
    final void addNotice() {
        if(Log.D()) Log.d(tag, "addNotice channel = " + this.channel + ", currentUserId = " + this.currentUserId);

        Member member = WeiboMessages.getMember(getActivity(), this.channel, this.currentUserId);
        if(Log.D()) Log.d(tag, "addNotice member = " + member);
        // The member is registered through MessageUtil before a NoticeItem built from it is
        // stored.
        if(member != null) {
            MessageUtil.addMember(getActivity(), member);
            NoticeItem noticeItem = NoticeCache.createNoticeFromMember(getActivity(), member);
            NoticeCache.addNotice(getActivity(), noticeItem);
        }
    }

    /**
     * 当前用户是否在列表中
     */
    private boolean isUserInList() {
        // Linear scan by id. A null currentUserId matches no row.
        if(users.size() == 0) {
            return false;
        }
        for(UserWithPinYinHeaderChar user : users) {
            if(user.id.equals(currentUserId)) {
                return true;
            }
        }
        return false;
    }

    void removeUser(String userid) {
        if(Log.D()) Log.d(tag, "removeUser userid = " + userid);

        // Removes the first row with this id and drops its name from userNames, so a later load
        // can add that name again.
        if(users != null) {
            int len = users.size();
            for(int i=0;i<len;i++) {
                UserWithPinYinHeaderChar user = users.get(i);
                if(user.id.equals(userid)) {
                    users.remove(i);
                    this.userNames.remove(user.name);
                    break;
                }
            }
            // Notifies the inherited adapter field, not adapter2, and does so even when no row
            // matched.
            adapter.notifyDataSetChanged();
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
    
    /**
     * Runs on the load task's thread. It fetches one page of followings for the channel's own
     * profile starting at cursor, stores the page's next_cursor in nextCursor, and turns each user
     * into a row holding the name, its full pinyin and its pinyin initials.
     */
    final ArrayList<UserWithPinYinHeaderChar> fetchUsers(Context context, Channel channel, String userid, int cursor) {
        ArrayList<UserWithPinYinHeaderChar> r = new ArrayList<UserWithPinYinHeaderChar>();
        
        FollowingsList list = WeiboMessages.syncFollowings(context, channel, channel.profile.user_id, cursor);
        // A null page leaves nextCursor unchanged and returns an empty list.
        if(list != null) {
            nextCursor = list.next_cursor;
            ArrayList<User> users = list.users;
            if(users != null) {
                for(User user : users) {
                    String userid1 =  String.valueOf(user.id);
                    String name = user.screen_name;
                    String pinyin = PinyinUtil.convertToPinyin(context, name);
                    String pinyinHeadChars = PinyinUtil.convertToInitials(context, name);
                    UserWithPinYinHeaderChar u = new UserWithPinYinHeaderChar(userid1, name, pinyin, pinyinHeadChars);
                    // Duplicates within one page are dropped as UserWithPinYinHeaderChar.equals
                    // defines them; duplicates across pages are handled by name in
                    // FollowingsLoadTask.
                    if(!r.contains(u)) {
                        r.add(u);
                    }
                }
            }
        }
        return r;
    }
}
