/*
 * Toggles a message's favorite state off the UI thread and updates its favorite icon.
 * doInBackground flips the stored flag with MessageUtil.toggleFavorite. When the new favorite
 * state disagrees with isMarked, it calls Search.toggleFavoriteTask with the selected channels and
 * the target state. onPostExecute closes the progress dialog and reloads the message to pick the
 * icon.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.ImageView;

import com.rennozo.R;
import com.rennozo.business.MessageUtil;
import com.rennozo.data.UMessage;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.ImageUtils;

import java.util.ArrayList;

class FavoriteTask extends BackgroundTask<Void, Integer, Boolean> {

    final Search search;
    final String messageId;
    final ArrayList selectedChannels;
    final View view;

    FavoriteTask(final Search _search, final String _keyword, final ArrayList _messages, final View _view) {
        this.search = _search;
        this.messageId = _keyword;
        this.selectedChannels = _messages;
        this.view = _view;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        UMessage m = MessageUtil.toggleFavorite(this.search, search.folderType, messageId);
        // Only a mismatch between favorite and marked starts the channel sync. For example,
        // favorite true with marked false sends true, and favorite false with marked true sends
        // false.
        if (MessageUtil.isFavorite(m)) {
            if (!MessageUtil.isMarked(m))
                this.search.toggleFavoriteTask(messageId, selectedChannels, true);
        } else {
            if (MessageUtil.isMarked(m))
                this.search.toggleFavoriteTask(messageId, selectedChannels, false);
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // selectedChannels is cleared once the task ends, whatever doInBackground did with it.
        selectedChannels.clear();
        this.search.progressDlg.dismissOpendDialog();

        final UMessage m = MessageUtil.getMessage(this.search, search.folderType, this.messageId);
        // doInBackground always returns true, so this branch runs whenever the task completes.
        if (result) {
            final ImageView imgFavorite = (ImageView) view.findViewById(R.id.btn_favorite);
            // A message that is now a favorite gets the un_fav drawable; otherwise it gets fav.
            if (MessageUtil.isFavorite(m)) {
                ImageUtils.setImageResourceSafely(imgFavorite, R.drawable.un_fav);
            } else {
                ImageUtils.setImageResourceSafely(imgFavorite, R.drawable.fav);
            }
        }
    }

}
