/*
 * Dispatches the Search command buttons for the currently selected status id: open, comment,
 * share, repost or favorite. Every click is ignored while nothing is selected.
 */
package com.rennozo.app;

import android.view.View;

import com.rennozo.R;
import com.rennozo.util.Log;

class SearchCommandClickListener implements View.OnClickListener {

    final Search search;

    SearchCommandClickListener(Search search) {
        this.search = search;
    }

    @Override
    public void onClick(View v) {
        if (Log.D()) {
            Log.d(search.logTag, "cmdOnClickListener.click");
        }
        String statusId = search.msgAdapter.selectedId;
        if (statusId == null) {
            return;
        }
        // Any other view id falls through with no action.
        switch (v.getId()) {
            case R.id.btn_open:
                search.launchViewMessage(statusId);
                break;
            case R.id.btn_comment:
                search.launchComment(statusId);
                break;
            case R.id.btn_share:
                // Share receives the button as the anchor for its menu, not the status id.
                search.showShareMenu(v);
                break;
            case R.id.btn_repost:
                search.launchRepost(statusId);
                break;
            case R.id.btn_favorite:
                search.showFavoriteDialog(v, statusId);
                break;
        }
    }
}
