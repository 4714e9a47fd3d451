/*
 * Handles the account-choice dialog for favouriting a message. On confirmation it applies the
 * favourite toggle for the chosen channels and remembers their account names. On cancel it empties
 * the shared favoriteChannels list.
 */
package com.rennozo;

import android.view.View;
import android.widget.Toast;

import com.rennozo.data.Channel;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.IDialogCallback;
import com.rennozo.util.Log;

class MessagesOnlineFavoriteDialogCallback
  implements IDialogCallback
{
  final MessagesOnline messagesOnline;
  final String msgId;
  final View view;

  MessagesOnlineFavoriteDialogCallback(MessagesOnline messagesOnline, View view, String id)
  {
    this.messagesOnline = messagesOnline;
    this.view = view;
    this.msgId = id;
  }

  @Override
  public void onOk()
  {
    // With no channel chosen only a toast appears; clearing the already empty list changes
    // nothing.
    if (messagesOnline.favoriteChannels.size() == 0)
    {
      messagesOnline.favoriteChannels.clear();
      if (Log.D())
      {
        Log.d(MessagesOnline.TAG, "has chooce only channel");
      }
      Toast.makeText(messagesOnline, "未选择帐号", Toast.LENGTH_SHORT)
          .show();
    }
    else {
      String selected = "";

      messagesOnline.toggleFavorite(view, msgId, messagesOnline.favoriteChannels);

      // Names are joined with no separator; for example, accounts "a1" and "b2" are stored as
      // "a1b2".
      for (int i = 0; i < messagesOnline.favoriteChannels.size(); i++)
      {
        Channel c = (Channel) messagesOnline.favoriteChannels.get(i);
        selected = selected + c.getChannelAccountName();
      }

      CommonUtils.putConfigString(messagesOnline,
        "FAVORITE_SELECTED_CHANNELS",
        selected);
    }
  }

  @Override
  public void onCancel()
  {
    messagesOnline.favoriteChannels.clear();
  }
}
