/*
 * Starts a refresh of MessagesOnline on any click on its view.
 */
package com.rennozo;

import android.view.View;

class MessagesOnlineRefreshClickListener implements View.OnClickListener
{
  final MessagesOnline messagesOnline;

  MessagesOnlineRefreshClickListener(MessagesOnline messagesOnline)
  {
    this.messagesOnline = messagesOnline;
  }

  @Override
  public void onClick(View view)
  {
    messagesOnline.startRefresh();
  }
}
