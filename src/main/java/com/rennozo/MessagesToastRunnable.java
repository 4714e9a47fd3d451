/*
 * Shows a short toast whose text is the string resource id held in code, so the toast can be
 * handed around as a Runnable.
 */
package com.rennozo;

import android.widget.Toast;

class MessagesToastRunnable
  implements Runnable
{
  final int code;
  final MessagesOnline messages;

  MessagesToastRunnable(MessagesOnline messages, int toastCode)
  {
    this.messages = messages;
    this.code = toastCode;
  }

  @Override
  public void run()
  {
    Toast.makeText(messages, code, Toast.LENGTH_SHORT).show();
  }
}
