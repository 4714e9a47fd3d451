/*
 * Toggles a message's favourite state off the UI thread, then updates the row's favourite icon.
 * The background step keeps the mark flag in line with the favourite flag by calling
 * applyFavoriteTask with the given channel list. onPostExecute dismisses the progress dialog and
 * reloads the message, so the icon follows the stored state.
 */
package com.rennozo;

import android.view.View;
import android.widget.ImageView;

import com.rennozo.business.MessageUtil;
import com.rennozo.data.UMessage;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.ImageUtils;

import java.util.ArrayList;

class MessagesOnlineFavoriteTask
  extends BackgroundTask<Void, Integer, Boolean>
{
  final MessagesOnline messagesOnline;
  final String msgId;
  final ArrayList list;
  final View view;

  MessagesOnlineFavoriteTask(MessagesOnline messagesOnline, String msgId, ArrayList list, View view)
  {
    this.messagesOnline = messagesOnline;
    this.msgId = msgId;
    this.list = list;
    this.view = view;
  }

  @Override
  protected Boolean doInBackground(Void[] params)
  {
    UMessage tmp = MessageUtil.toggleFavorite(messagesOnline,
        messagesOnline.folderType, msgId);

    // applyFavoriteTask runs only when the two flags disagree. A message that is now favourite but
    // unmarked applies true; one that is no longer favourite but still marked applies false.
    if (MessageUtil.isFavorite(tmp))
    {
      if (!MessageUtil.isMarked(tmp))
      {
        messagesOnline.applyFavoriteTask(msgId, list, true);
      }
    }
    else if (MessageUtil.isMarked(tmp))
    {
      messagesOnline.applyFavoriteTask(msgId, list, false);
    }

    // The result is always true, so the icon branch in onPostExecute always runs.
    return Boolean.valueOf(true);
  }

  @Override
  protected void onPostExecute(Boolean flag)
  {
    // The channel list is emptied once the work finishes, whatever the outcome.
    list.clear();

    messagesOnline.progressDialog.dismissOpendDialog();

    UMessage msg = MessageUtil.getMessage(messagesOnline,
        messagesOnline.folderType, msgId);
    if (flag.booleanValue())
    {
      ImageView imageView = (ImageView) view
          .findViewById(R.id.btn_favorite);

      // A favourite message shows un_fav, the icon for removing it; any other message shows fav.
      if (MessageUtil.isFavorite(msg))
      {
        ImageUtils.setImageResourceSafely(imageView,
            R.drawable.un_fav);
      }
      else
      {
        ImageUtils.setImageResourceSafely(imageView,
            R.drawable.fav);

        // In extraType 2 a message that is no longer favourite is dropped from msgIds, which
        // holds _id.
        if (messagesOnline.extraType == 2)
        {
          messagesOnline.msgIds.remove(msg._id);
          messagesOnline.refreshList();
        }
      }
    }
  }
}
