/*
 * Clears MessagesOnline.shareMenu when the popup it watches closes.
 */
package com.rennozo;

import android.widget.PopupWindow;

class MessagesOnlineDismissListener
  implements PopupWindow.OnDismissListener
{
  final MessagesOnline messagesOnline;

  MessagesOnlineDismissListener(MessagesOnline messagesOnline)
  {
    this.messagesOnline = messagesOnline;
  }

  @Override
  public void onDismiss()
  {
    messagesOnline.shareMenu = null;
  }
}
