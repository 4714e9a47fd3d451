/*
 * Handles the dialog that chooses which accounts to favorite an item on. Cancel empties
 * search.favoriteChannels. OK toggles the favorite on the chosen channels and saves their account
 * names to config.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.Toast;

import com.rennozo.data.Channel;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.IDialogCallback;
import com.rennozo.util.Log;

class SearchFavoriteDialogCallback implements IDialogCallback {

    final Search search;

    final View anchorView;

    final String itemId;

    SearchFavoriteDialogCallback(Search search, View anchorView, String itemId) {
        this.search = search;
        this.anchorView = anchorView;
        this.itemId = itemId;
    }

    @Override
    public void onCancel() {
        search.favoriteChannels.clear();
    }

    @Override
    public void onOk() {
        // With no channel chosen, a toast is shown and no favorite changes. The list is left empty
        // either way.
        if (search.favoriteChannels.size() == 0) {
            search.favoriteChannels.clear();
            if (Log.D()) {
                Log.d(search.logTag, "has chooce only channel");
            }
            Toast.makeText(search, "未选择帐号", Toast.LENGTH_SHORT).show();
        } else {
            String favoriteChecked = "";
            search.toggleFavorite(anchorView, itemId, search.favoriteChannels);
            // Account names are joined with no separator, so "alpha" and "beta" are saved as
            // "alphabeta". The channel list is not cleared on this path.
            for (int i = 0; i < search.favoriteChannels.size(); i++) {
                favoriteChecked += ((Channel) search.favoriteChannels.get(i)).getChannelAccountName();
            }
            CommonUtils.putConfigString(search, "FAVORITE_SELECTED_CHANNELS", favoriteChecked);
        }
    }
}
