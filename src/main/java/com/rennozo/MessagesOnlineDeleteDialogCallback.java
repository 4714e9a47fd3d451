/*
 * Runs a confirmed deletion of one message: local removal first, then the remote delete in the
 * background, then a list redraw. Cancelling does nothing.
 */
package com.rennozo;

import com.rennozo.business.MessageUtil;
import com.rennozo.data.UMessage;
import com.rennozo.storage.MessageStore;
import com.rennozo.util.IDialogCallback;

class MessagesOnlineDeleteDialogCallback implements IDialogCallback
{
  final MessagesOnline messagesOnline;
  final String msgId;

  MessagesOnlineDeleteDialogCallback(MessagesOnline messagesOnline, String msgId)
  {
    this.messagesOnline = messagesOnline;
    this.msgId = msgId;
  }

  @Override
  public void onOk()
  {
    if (this.msgId != null)
    {
      UMessage msg = MessageUtil.getMessageById(this.messagesOnline, this.msgId);
      // A null id, or an id with no stored message, skips every step.
      if (msg != null)
      {
        // Cache, inbox and msgIds are cleared before the remote call, so the row disappears
        // whatever the remote outcome; MessageDeleteTask reports or queues a failed remote delete.
        MessageUtil.removeCachedMessage(this.msgId);
        MessageStore.getInstance(this.messagesOnline)
            .deleteFromInbox(msg._id);

        this.messagesOnline.msgIds.remove(this.msgId);

        new MessageDeleteTask(this, msg).execute(new String[0]);
        this.messagesOnline.refreshList();
      }
    }
  }

  @Override
  public void onCancel()
  {
  }
}
