/*
 * Click listener that keeps the MessagesOnline instance given at construction and hands every
 * click to it; which view was clicked makes no difference.
 */
package com.rennozo;

import android.view.View;

/**
 * Any click calls scrollToTop on MessagesOnline.
 */
class MessagesOnlineScrollTopClickListener implements View.OnClickListener
{
  final MessagesOnline messagesOnline;

  MessagesOnlineScrollTopClickListener(MessagesOnline messagesOnline)
  {
    this.messagesOnline = messagesOnline;
  }

  @Override
  public void onClick(View view)
  {
    messagesOnline.scrollToTop();
  }
}
