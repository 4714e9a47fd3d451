/*
 * Hands any click to Messages.onTitleButtonClick; the clicked view is not examined.
 */
package com.rennozo;

import android.view.View;

class MessagesClickListener implements View.OnClickListener
{
  final Messages messages;

  MessagesClickListener(Messages messages)
  {
    this.messages = messages;
  }

  @Override
  public void onClick(View view)
  {
    messages.onTitleButtonClick();
  }
}
