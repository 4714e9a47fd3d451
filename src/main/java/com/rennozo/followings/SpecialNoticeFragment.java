/*
 * Lists filtered notices from NoticeCache in a NoticeHotTrendAdapter and routes row clicks by the
 * clicked view's Integer tag. Tag 1 opens an action menu whose single item, through
 * NoticeCancelListener, deletes the selected notice; tag 2 opens the MessagesOnline screen for the
 * notice. selectedNotice holds the notice from the latest click, and the menu callbacks act on it.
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

import com.rennozo.R;
import com.rennozo.adapter.NoticeHotTrendAdapter;
import com.rennozo.app.Special;
import com.rennozo.business.CurrentUserUtil;
import com.rennozo.data.Channel;
import com.rennozo.data.NoticeItem;
import com.rennozo.provider.NoticeCache;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;

import java.util.ArrayList;

import popup.action.menu.ActionDialog;
import popup.action.menu.ActionMenuItem;

public class SpecialNoticeFragment extends ListFragment
{

	private final String tag = "RennoZo." + this.getClass().getSimpleName();
	private final Handler handler = new Handler();
	private NoticeHotTrendAdapter adapter;
	private NoticeItem selectedNotice = null;

	private final ArrayList<NoticeItem> notices = new ArrayList<NoticeItem>();

	public static SpecialNoticeFragment newInstance(int pageNum)
	{
		SpecialNoticeFragment fragment = new SpecialNoticeFragment();
		fragment.putArgInt("state_pagenum", pageNum);
		// Retained across configuration changes, so notices and selectedNotice outlive a rotation.
		fragment.setRetainInstance(true);
		if (Log.D())
		{
			Log.d("SpecialOtherFragment", "newInstance pageNum = " + pageNum);
		}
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
		lv.setVerticalFadingEdgeEnabled(false);
		lv.setDivider(null);
		lv.setCacheColorHint(Color.TRANSPARENT);
		Drawable selector = lv.getSelector();
		selector.setAlpha(0);

		this.loadNotices();

		// The host must be a Special, which supplies the second touch listener.
		Special special = (Special) this.getActivity();

		adapter = new NoticeHotTrendAdapter(getActivity(), notices, special.createSecondTouchListener());
		this.setListAdapter(adapter);
	}

	public void loadNotices()
	{
		ArrayList<NoticeItem> nis = NoticeCache.getFilteredNotices(getActivity());
		// notices is not cleared here, so a repeated call only appends notices not yet present, as
		// judged by NoticeItem.equals; removed cache entries stay listed.
		if (nis != null)
		{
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
			Log.d(tag, "Item clicked");
		}
		selectedNotice = adapter.getItem(position);
		if (selectedNotice != null)
		{
			// the clicked view's tag tells which part of the row was hit
			Object obj = v.getTag();
			// A non-Integer tag or a tag other than 1 or 2 leaves the click without effect, though
			// selectedNotice is still updated.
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
					showNoticeMenu(v);
					break;
				case 2:
					openFolder();
					break;
				default:
					break;
				}
			}

		}
	}

	private void showNoticeMenu(View viewFrom)
	{
		if (Log.D())
		{
			Log.d(tag, "ActionMenu click.");
		}
		View more = viewFrom.findViewById(R.id.context_rail_affordance);

		if (more != null)
		{
			// The affordance shows as selected until NoticeMenuDismissListener resets it on
			// dismiss.
			ImageUtils.setBackgroundResourceSafely(more, R.drawable.ic_list_rail_more_selected);

			ActionDialog menu = new ActionDialog(viewFrom, handler);
			ActionMenuItem item3 = new ActionMenuItem();
			item3.setTitle("\u53d6\u6d88\u7279\u522b\u5173\u6ce8");
			item3.setOnClickListener(new NoticeCancelListener(this, menu));
			menu.addActionItem(item3);

			menu.setAnimationStyle(3);
			menu.setOnDismissListener(new NoticeMenuDismissListener(this, more));

			menu.showMenu();
		}
	}

	final void cancelNotice()
	{
		if (Log.D())
		{
			Log.d(tag, "startCancelNotice");
		}
		if (selectedNotice != null)
		{
			// Removal from the cache and from notices comes before refreshList so the redraw no
			// longer shows the row.
			NoticeCache.deleteNotice(getActivity(), selectedNotice);
			notices.remove(selectedNotice);
			this.refreshList();
		}
	}

	private void openFolder()
	{
		if (Log.D())
		{
			Log.d(tag, "startOpenFolder");
		}
		if (selectedNotice != null)
		{

			if (Log.D())
			{
				Log.d(tag, "notice=" + selectedNotice.name);
			}
			// The channel id sent is the current user's, not one tied to the notice; both
			// extra_name and extra_trend_name carry the notice name.
			Channel currentChannel = CurrentUserUtil.getCurrentUser(getActivity());

			Intent i = new Intent(getActivity(), com.rennozo.MessagesOnline.class);
			// for notice
			i.putExtra("extra_notice_type", 104);
			i.putExtra("extra_target_id", "only_for_fill_show");

			i.putExtra("extra_name", selectedNotice.name);
			i.putExtra("extra_trend_name", selectedNotice.name);
			i.putExtra("ExtraChannelId", currentChannel._id);

			// extra_type 3 with notice type 104; started with startActivity, so no result comes
			// back.
			i.putExtra("extra_type", 3);

			getActivity().startActivity(i);

		}
	}

	public void refreshList()
	{
		// Null until onActivityCreated builds the adapter.
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

}
