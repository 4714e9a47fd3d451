/*
 * Opens the image popup for the message stored on the clicked view under the attachMessage key. A
 * view without that tag is ignored.
 */
package com.rennozo;

import android.view.View;

import com.rennozo.data.UMessage;
import com.rennozo.util.Log;

class MessagesOnlineImageClickListener
  implements View.OnClickListener
{
  final MessagesOnline messagesOnline;

  MessagesOnlineImageClickListener(MessagesOnline messagesOnline)
  {
    this.messagesOnline = messagesOnline;
  }

  @Override
  public void onClick(View view)
  {
    if (Log.D())
    {
      Log.d(MessagesOnline.TAG, "imgOnClickListener.click");
    }

    // A tag of any type other than UMessage makes this cast throw ClassCastException.
    UMessage tag = (UMessage) view.getTag(R.id.attachMessage);
    if (tag != null)
    {
      messagesOnline.showImagePopup(tag, view);
    }
  }
}
