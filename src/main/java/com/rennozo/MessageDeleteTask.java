/*
 * Deletes one message on the remote service in the background, then reports the outcome with
 * toasts. The callback's MessagesOnline supplies both the context and the channel, and the
 * message's innerId names the remote status. A WeiboException with status code -1 queues the
 * deletion as a pending task instead of reporting an error. Other failures are shown through
 * SinaWeiboErrorCode's detail text.
 */
package com.rennozo;

import android.widget.Toast;

import com.rennozo.channel.weibo.SinaWeiboErrorCode;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Profile;
import com.rennozo.data.UMessage;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.WeiboMessages;

class MessageDeleteTask extends BackgroundTask<String, Profile, Object>
{
  final MessagesOnlineDeleteDialogCallback parent;
  final UMessage message;

  MessageDeleteTask(MessagesOnlineDeleteDialogCallback callback, UMessage message)
  {
    parent = callback;
    this.message = message;
  }

  @Override
  protected Object doInBackground(String[] params)
  {
    // innerId must parse as a long; otherwise Long.parseLong throws NumberFormatException.
    return WeiboMessages.destroyStatus(parent.messagesOnline,
                                        parent.messagesOnline.channel,
                                        Long.parseLong(message.innerId));
  }

  @Override
  protected void onPostExecute(Object result)
  {
    // Only a Boolean or a WeiboException result is handled. A false Boolean, or any other result,
    // shows nothing.
    if ((result instanceof Boolean))
    {
      if (((Boolean) result).booleanValue())
      {
        Toast.makeText(parent.messagesOnline,
            R.string.dialog_hint_delete_ok,
            Toast.LENGTH_SHORT).show();
      }

    }
    else if ((result instanceof WeiboException))
    {
      if (((WeiboException) result).getStatusCode() == -1)
      {
        TaskQueueManager.getInstance(parent.messagesOnline)
            .addTaskType5(parent.messagesOnline,
                parent.messagesOnline.channel._id,
                message.innerId, message.body);
        Toast.makeText(parent.messagesOnline,
            parent.messagesOnline.getString(R.string.network_exception_addtodo),
            Toast.LENGTH_SHORT).show();
      }
      else
      {
        String error_message = ((WeiboException) result)
            .getMessage();
        String error_code = null;

        // The error code is the text before the first ':' or, failing that, before the first
        // "%3A". For example, "20003:user does not exists" gives "20003". A separator at index 0
        // yields no code.
        if (error_message.indexOf(':') > 0)
        {
          error_code = error_message
              .substring(0, error_message.indexOf(':'));
        }
        else if (error_message.indexOf("%3A") > 0)
        {
          error_code = error_message.substring(0,
              error_message.indexOf("%3A"));
        }
        // When no code was found, the exception's status code is used as text instead; for
        // example, 400 becomes "400".
        if (error_code == null || error_code.length() == 0)
        {
          error_code = String
              .valueOf(((WeiboException) result)
                  .getStatusCode());
        }

        Toast.makeText(
            parent.messagesOnline,
            SinaWeiboErrorCode
                .getInstance(parent.messagesOnline)
                .getDetailError(error_code),
            Toast.LENGTH_SHORT).show();
      }
    }
  }
}
