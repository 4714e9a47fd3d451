/*
 * Dispatches the buttons of a message row's command panel by view id, acting on the adapter's
 * selected message id. Nothing happens when no message is selected or when the id matches none of
 * the six buttons.
 */
package com.rennozo;

import android.view.View;

import com.rennozo.util.Log;

class MessagesOnlineActionClickListener implements View.OnClickListener
{
  final MessagesOnline messagesOnline;

  MessagesOnlineActionClickListener(MessagesOnline messagesOnline)
  {
    this.messagesOnline = messagesOnline;
  }

  @Override
  public void onClick(View view)
  {
    if (Log.D())
    {
      Log.d(MessagesOnline.TAG, "cmdOnClickListener.click");
    }

    // selectedId is read at click time, so the action applies to whichever message the adapter has
    // selected, not to anything stored on the button.
    String msgId = messagesOnline.adapter.selectedId;
    if (msgId == null)
      return;

    switch (view.getId())
    {
    case R.id.btn_comment:
      messagesOnline.launchComments(msgId);
      break;
    case R.id.btn_repost:
      messagesOnline.launchRepostMessage(msgId);
      break;
    case R.id.btn_favorite:
      messagesOnline.showFavoriteDialog(view, msgId);
      break;
    case R.id.btn_share:
      messagesOnline.showShareMenu(view);
      break;
    case R.id.btn_open:
      messagesOnline.launchViewMessage(msgId);
      break;
    case R.id.btn_del:
      messagesOnline.deleteMessage(msgId);
    }
  }
}
