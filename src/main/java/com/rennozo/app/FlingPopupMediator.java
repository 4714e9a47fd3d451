/*
 * Page source for the fling popup: it builds one message row per page key, caches the row on its
 * page's tag, and asks the opener to fetch more as paging nears the end of the list. Page
 * additions and changes call back into the popup so its favorite and delete buttons follow the
 * selected message.
 */
package com.rennozo.app;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.rennozo.R;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.ui.PopupViewMediator;
import com.rennozo.ui.fling.PageView;
import com.rennozo.util.Log;

import java.util.ArrayList;

class FlingPopupMediator extends PopupViewMediator {
	final FlingMessagePopup owner;

	FlingPopupMediator(FlingMessagePopup owner, Context context,
	                   FrameLayout frameLayout, ArrayList<String> ids, String keyObj) {
		super(context, frameLayout, ids, keyObj);
		this.owner = owner;
	}

	@Override
	public void onPageAdded(PageView pageView) {
		// The page selected before anything shows gets its buttons once its row is built.
		if (pageView == getSelectedPageView()) {
			this.owner.flingToNextMessage();
		}
	}

	@Override
	public void onPageChanged(PageView pageView) {
		if (Log.D()) {
			Log.d(FlingMessagePopup.TAG,
					"onPageChanged id=" + pageView.pageKey);
		}
		this.owner.flingToNextMessage();
	}

	@Override
	protected View getView(PageView pageView) {
		if (pageView != null && pageView.pageKey != null) {
			String msgId = pageView.pageKey;
			int index = this.owner.messageIds.indexOf(msgId);
			if (index >= 0) {
				int totalCount = this.owner.messageIds.size();
				if (Log.D()) {
					Log.d(FlingMessagePopup.TAG, "getView id=" +
							msgId);
				}
				if (pageView.getTag() instanceof MessageRowFiller) {
					return ((MessageRowFiller) pageView.getTag()).rowView;
				}
				// load more messages when close to the end of the list
				if (index + 5 >= totalCount && this.owner.popupFrom == 1) {
					this.owner.messageList.startFetchMore();
				}
				if (index + 10 >= totalCount && this.owner.popupFrom == 2) {
					this.owner.onlineMessages.startFetchMore();
				}
				try {
					View rowView = this.owner.inflater.inflate(R.layout.view_message_popup, null);
					MessageRowFiller rowFiller = new MessageRowFiller(this.owner);
					if (rowFiller.setContentView(rowView, msgId)) {
						pageView.setTag(rowFiller);
						return rowView;
					}
				} catch (OutOfMemoryError e) {
					Log.e(FlingMessagePopup.TAG, "OutOfMemoryError", e);
					AppStatusUtil.onMemoryOverflow(this.owner.activity);
				}
			}
		}
		return null;
	}
}
