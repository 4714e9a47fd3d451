/*
 * Shows the network_exception_addtodo toast each time it runs; the 0 passed is the value of
 * Toast.LENGTH_SHORT.
 */
package com.rennozo;

import android.widget.Toast;

class MessagesNetworkErrorRunnable implements Runnable
{
  final MessagesOnline messages;

  MessagesNetworkErrorRunnable(MessagesOnline messages)
  {
    this.messages = messages;
  }

  @Override
  public void run()
  {
    Toast.makeText(messages, R.string.network_exception_addtodo, 0)
        .show();
  }
}
