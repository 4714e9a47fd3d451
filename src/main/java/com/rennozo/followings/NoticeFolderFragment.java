/*
 * Shows the special notices from NoticeCache as a plain list and hands a tapped notice back to the
 * calling activity. onActivityCreated styles the list and builds the adapter. A click stores the
 * row's notice in selectedNotice, and openFolder reads that field, sets result 2048 with the
 * notice id and finishes the host activity. Notices of type 1001 are ignored on click.
 */
package com.rennozo.followings;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.rennozo.adapter.NoticeOtherAdapter;
import com.rennozo.data.NoticeItem;
import com.rennozo.provider.NoticeCache;
import com.rennozo.util.Log;

import java.util.ArrayList;

public class NoticeFolderFragment extends ListFragment
{

	private final String tag = "RennoZo." + this.getClass().getSimpleName();
	private NoticeOtherAdapter adapter;
	private NoticeItem selectedNotice = null;

	public static NoticeFolderFragment newInstance(int pageNum)
	{
		NoticeFolderFragment fragment = new NoticeFolderFragment();
		fragment.putArgInt("state_pagenum", pageNum);
		// A retained instance keeps adapter and selectedNotice across configuration changes
		// instead of being recreated.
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
		// setArguments is accepted only before the fragment is attached, so this is reached from
		// newInstance.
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
		// A zero-alpha selector hides the pressed highlight, so clicked rows show no feedback.
		selector.setAlpha(0);

		ArrayList<NoticeItem> list = NoticeCache.getSpecialNotices(getActivity());

		if (Log.D())
		{
			Log.d(tag, "onActivityCreated list = " + list);
		}

		// With a null list no adapter is set and the list stays empty.
		if (list != null)
		{
			adapter = new NoticeOtherAdapter(getActivity(), list);
			setListAdapter(adapter);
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
			openFolder();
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
