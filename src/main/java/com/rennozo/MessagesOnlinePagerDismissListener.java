package com.rennozo;

import android.widget.PopupWindow;

/**
 * Redraws the list, moves it to the message last shown and drops pagerLoader when the popup closes.
 */
class MessagesOnlinePagerDismissListener implements PopupWindow.OnDismissListener
{
  final MessagesOnline messagesOnline;

  MessagesOnlinePagerDismissListener(MessagesOnline onlineMessages)
  {
    this.messagesOnline = onlineMessages;
  }

  @Override
  public void onDismiss()
  {
    if (messagesOnline.adapter != null)
    {
      messagesOnline.adapter.notifyDataSetChanged();
    }
    messagesOnline.pagerLoader.onClose();
    messagesOnline.pagerLoader = null;
  }
}
