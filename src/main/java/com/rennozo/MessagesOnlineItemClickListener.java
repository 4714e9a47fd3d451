package com.rennozo;

import android.view.View;
import android.widget.AdapterView;

import com.rennozo.util.Log;

/**
 * Opens a message or user detail depending on the clicked row's Integer tag.
 */
class MessagesOnlineItemClickListener
  implements AdapterView.OnItemClickListener
{
  final MessagesOnline messagesOnline;

  MessagesOnlineItemClickListener(MessagesOnline messagesOnline)
  {
    this.messagesOnline = messagesOnline;
  }

  @Override
  public void onItemClick(AdapterView<?> paramAdapterView, View view, int position, long id)
  {
    if (Log.D())
    {
      Log.d(MessagesOnline.TAG, "onItemClick position = " + position + ", msgIds.size() = " + messagesOnline.msgIds.size());
    }

    // Positions past the last id are rows after the messages. For example, with 20 ids, position
    // 20 opens notices.
    if (position >= messagesOnline.msgIds.size())
    {
      messagesOnline.startFetchMore();
    }
    else
    {
      messagesOnline.currentMessageId = ((String) messagesOnline.adapter.getItem(position));

      if (Log.D())
      {
        Log.d(MessagesOnline.TAG, "onItemClick currentMsgId = " + messagesOnline.currentMessageId);
      }

      // Tag 2 opens the row's command panel, or the message when the row is already selected;
      // tag 3 the user detail. Any other tag, or one that is not an Integer, does nothing.
      Object tag = view.getTag();
      if (tag instanceof Integer)
      {
        switch (((Integer) tag).intValue())
        {
        case 2:
          if (messagesOnline.currentMessageId != null
              && !messagesOnline.adapter.toggleCommandPanel(view, messagesOnline.currentMessageId))
          {
            messagesOnline.launchViewMessage(messagesOnline.currentMessageId);
          }
          break;
        case 3:
          messagesOnline.launchUserDetail();
        }
      }
    }
  }
}
