/*
 * Lists the selectable special notices and routes clicks on each row. onActivityCreated fills
 * notices from NoticeCache and binds a NoticeAdapter that gets a touch listener and an image
 * loader from the host Special activity. The first row returns a notice to the caller; on other
 * rows the clicked view's Integer tag picks the action menu, the message screen or the user
 * detail. Menu items call back into openUserDetail and cancelNotice, which act on selectedNotice,
 * the notice from the latest click.
 */
package com.rennozo.followings;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.adapter.NoticeAdapter;
import com.rennozo.app.Special;
import com.rennozo.business.MessageUtil;
import com.rennozo.data.Member;
import com.rennozo.data.NoticeItem;
import com.rennozo.provider.MemberCache;
import com.rennozo.provider.NoticeCache;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;
import com.rennozo.util.ReflectionUtils;

import java.util.ArrayList;

import popup.action.menu.ActionDialog;
import popup.action.menu.ActionMenuItem;

public class SpecialMemberFragment extends ListFragment
{

	private final String tag = "RennoZo." + this.getClass().getSimpleName();
	private NoticeAdapter adapter;
	private NoticeItem selectedNotice = null;
	/**
	 * Created with the fragment and passed to every action menu it opens.
	 */
	private final Handler handler = new Handler();
	protected Object listHelper;

	/**
	 * Passed to the adapter at creation; loadMembers refills it and cancelNotice removes from it.
	 */
	private final ArrayList<NoticeItem> notices = new ArrayList<NoticeItem>();

	public static SpecialMemberFragment newInstance(int pageNum)
	{
		SpecialMemberFragment fragment = new SpecialMemberFragment();
		fragment.putArgInt("state_pagenum", pageNum);
		fragment.setRetainInstance(true);

		return fragment;
	}

	private void putArgInt(String name, int value)
	{
		getOrCreateArguments().putInt(name, value);
	}

	private Bundle getOrCreateArguments()
	{
		Bundle args = this.getArguments();
		if (args == null)
		{
			args = new Bundle();
			this.setArguments(args);
		}
		return args;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		ListView lv = this.getListView();
		lv.setFastScrollEnabled(true);
		listHelper = ReflectionUtils.adjustFastScroller(getActivity(), lv);
		lv.setVerticalFadingEdgeEnabled(false);
		lv.setDivider(null);
		lv.setCacheColorHint(Color.TRANSPARENT);
		Drawable selector = lv.getSelector();
		selector.setAlpha(0);

		this.loadMembers();

		// The host activity must be a Special, or this cast throws ClassCastException.
		Special special = (Special) this.getActivity();

		adapter = new NoticeAdapter(getActivity(), notices, special.createFirstTouchListener(),
				special.getImageLoader());
		this.setListAdapter(adapter);
	}

	public void loadMembers()
	{
		ArrayList<NoticeItem> nis = NoticeCache.getSelectableNotices(getActivity());
		if (nis != null)
		{
			// Cleared only when the cache returns a list; on null the previous rows stay. contains
			// relies on NoticeItem.equals, so duplicates from the cache show once.
			notices.clear();
			for (NoticeItem ni : nis)
			{
				if (!notices.contains(ni))
				{
					notices.add(ni);
				}
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		if (Log.D())
		{
			Log.d(tag, "Item clicked: ");
		}

		selectedNotice = adapter.getItem(position);
		if (selectedNotice != null)
		{
			// Row 0 is handled apart from the rest and ignores the view tag.
			if (position == 0)
			{
				openNotice();
			}
			else
			{
				// the clicked view's tag tells which part of the row was hit
				Object obj = v.getTag();
				// Tags 1, 2 and 3 open the member menu, the message screen and the user detail;
				// other values or a non-Integer tag do nothing.
				if (obj instanceof Integer)
				{
					int type = (Integer) obj;
					if (Log.D())
					{
						Log.d(tag, "onListItemClick type = " + type);
					}
					switch (type)
					{
					case 1:
						showMemberMenu(v);
						break;
					case 2:
						openMessages();
						break;
					case 3:
						openUserDetail();
						break;
					default:
						break;
					}
				}
			}

		}
	}

	private void openNotice()
	{
		if (Log.D())
		{
			Log.d(tag, "startOpenFolder");
		}
		// With a single notice only the first row exists, so a short msg_add_notice_first toast is
		// shown instead.
		if (notices.size() == 1)
		{
			Toast.makeText(getActivity(), R.string.msg_add_notice_first, Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Only type 101 proceeds; the host activity then returns result 2048 with the notice
			// id and finishes.
			if (selectedNotice != null && selectedNotice.type == 101)
			{

				if (Log.D())
				{
					Log.d(tag, "notice=" + selectedNotice.name);
				}

				if (selectedNotice.type != 1001)
				{
					Intent intent = new Intent();
					intent.putExtra("extra_notice_id", selectedNotice._id);
					getActivity().setResult(2048, intent);
					getActivity().finish();
				}
			}
		}
	}

	private void openMessages()
	{
		if (Log.D())
		{
			Log.d(tag, "launchMessages");
		}
		// Only type 104 notices go on; a null target id, a missing separator or one at index 0
		// ends the call.
		if (selectedNotice != null && selectedNotice.type == 104)
		{
			String rawTargetId = selectedNotice.targetId;
			if (rawTargetId != null)
			{
				final String splitTag = "_s_";
				int idx1 = rawTargetId.indexOf(splitTag);
				if (idx1 > 0)
				{// the user id follows the "_s_" separator
					// For example, rawTargetId "abc_s_42" gives idx1 3 and targetId "42"; the
					// member is still looked up by the full raw id.
					final String targetId = rawTargetId.substring(idx1 + splitTag.length());
					Member member = MemberCache.getMember(getActivity(), rawTargetId);
					if (member != null)
					{
						// New-message state for the member is cleared before the message screen
						// opens.
						NoticeCache.clearMemberNewMessages(getActivity(), member);
						String channelId = member.channelId;
						String name = selectedNotice.name;

						Intent i = new Intent(getActivity(), com.rennozo.MessagesOnline.class);
						// for notice
						i.putExtra("extra_notice_type", 104);
						i.putExtra("extra_target_id", targetId);

						i.putExtra("extra_name", name);
						i.putExtra("ExtraChannelId", channelId);

						// extra_type 1 here, where SpecialNoticeFragment.openFolder passes 3.
						i.putExtra("extra_type", 1);

						startActivityForResult(i, 0);
					}
				}
			}

		}
	}

	private void showMemberMenu(View viewFrom)
	{
		if (Log.D())
		{
			Log.d(tag, "ActionMenu click.");
		}
		View more = viewFrom.findViewById(R.id.context_rail_affordance);

		if (more != null)
		{
			// Marks the affordance selected; MemberMenuDismissListener restores the normal
			// background when the menu closes.
			ImageUtils.setBackgroundResourceSafely(more, R.drawable.ic_list_rail_more_selected);

			ActionDialog menu = new ActionDialog(viewFrom, handler);

			ActionMenuItem item0 = new ActionMenuItem();
			item0.setTitle("\u4e2a\u4eba\u8d44\u6599");
			item0.setOnClickListener(new MemberDetailListener(this, menu));
			menu.addActionItem(item0);

			ActionMenuItem item3 = new ActionMenuItem();
			item3.setTitle("\u53d6\u6d88\u7279\u522b\u5173\u6ce8");
			item3.setOnClickListener(new MemberCancelListener(this, menu));
			menu.addActionItem(item3);

			menu.setAnimationStyle(3);
			menu.setOnDismissListener(new MemberMenuDismissListener(this, more));

			menu.showMenu();
		}
	}

	/**
	 * Package-private so MemberDetailListener can call it; it uses the same target-id parsing as
	 * openMessages but opens UserDetail with the parsed user id and the member's channel.
	 */
	final void openUserDetail()
	{
		if (Log.D())
		{
			Log.d(tag, "launchUserDetail");
		}
		if (selectedNotice != null && selectedNotice.type == 104)
		{
			String rawTargetId = selectedNotice.targetId;
			if (rawTargetId != null)
			{
				final String splitTag = "_s_";
				int idx1 = rawTargetId.indexOf(splitTag);
				if (idx1 > 0)
				{// the user id follows the "_s_" separator
					final String targetId = rawTargetId.substring(idx1 + splitTag.length());
					Member member = MemberCache.getMember(getActivity(), rawTargetId);
					if (member != null)
					{
						String channelId = member.channelId;
						Intent i = new Intent(getActivity(), com.rennozo.app.UserDetail.class);
						i.putExtra("ExtraUserId", targetId);
						i.putExtra("ExtraChannelId", channelId);
						startActivityForResult(i, 0);
					}

				}
			}
		}
	}

	final void cancelNotice()
	{
		if (Log.D())
		{
			Log.d(tag, "startCancelNotice noticeItem = " + selectedNotice);
		}
		if (selectedNotice != null)
		{
			// For type 104 the followed member is also removed through MessageUtil, looked up by
			// the raw target id; a member missing from the cache is skipped.
			if (selectedNotice.type == 104)
			{

				String targetId = selectedNotice.targetId;

				Member member = MemberCache.getMember(getActivity(), targetId);
				if (member != null)
				{
					MessageUtil.removeMember(getActivity(), member);
				}
			}

			// The notice is deleted from the cache and from notices before refreshList, so the
			// adapter redraws without it.
			NoticeCache.deleteNotice(getActivity(), selectedNotice);
			notices.remove(selectedNotice);
			this.refreshList();
		}
	}

	public void refreshList()
	{
		if (Log.D())
		{
			Log.d(tag, "refreshList adapter = " + adapter);
		}
		// adapter is null before onActivityCreated, when there is nothing to redraw.
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

}
