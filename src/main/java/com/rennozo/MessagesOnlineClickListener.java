/*
 * Sends any click on its view to MessagesOnline.onTitleButtonClick; the clicked view is ignored.
 */
package com.rennozo;

import android.view.View;

class MessagesOnlineClickListener implements View.OnClickListener
{
  final MessagesOnline messagesOnline;

  MessagesOnlineClickListener(MessagesOnline messagesOnline)
  {
    this.messagesOnline = messagesOnline;
  }

  @Override
  public void onClick(View view)
  {
    messagesOnline.onTitleButtonClick();
  }
}
