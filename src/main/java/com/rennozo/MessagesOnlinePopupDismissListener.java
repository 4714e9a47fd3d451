/*
 * Clears MessagesOnline.imagePopup when the popup it watches closes.
 */
package com.rennozo;

import android.widget.PopupWindow;

class MessagesOnlinePopupDismissListener implements PopupWindow.OnDismissListener
{
  final MessagesOnline messagesOnline;

  MessagesOnlinePopupDismissListener(MessagesOnline messagesOnline)
  {
    this.messagesOnline = messagesOnline;
  }

  @Override
  public void onDismiss()
  {
    messagesOnline.imagePopup = null;
  }
}
