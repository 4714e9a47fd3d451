/*
 * Starts refreshing Messages on any click on its view.
 */
package com.rennozo;

import android.view.View;

class MessagesRefreshClickListener implements View.OnClickListener
{
  final Messages messages;

  MessagesRefreshClickListener(Messages messages)
  {
    this.messages = messages;
  }

  @Override
  public void onClick(View view)
  {
    messages.startRefreshing();
  }
}
