/*
 * Loads message ids for MessagesOnline in the background and merges them into its list on the UI
 * thread. doInBackground chooses between locally stored ids and a remote fetch. onPostExecute
 * hides the loading indicators, reports empty or failed loads with toasts, appends new ids and
 * redraws. It shares msgIds, isRefreshing and pagerLoader with the activity and ends a refresh by
 * resetting isRefreshing.
 */
package com.rennozo;

import android.view.View;
import android.widget.Toast;

import com.rennozo.business.AppStatusUtil;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.Log;

import java.util.ArrayList;

class MessagesOnlineLoadTask extends BackgroundTask<Void, ArrayList<String>, ArrayList<String>>
{
  final MessagesOnline messagesOnline;

  MessagesOnlineLoadTask(MessagesOnline messagesOnline)
  {
    this.messagesOnline = messagesOnline;
  }

  @Override
  protected void onPostExecute(ArrayList<String> ids)
  {
    if (Log.D())
    {
      Log.d(MessagesOnline.TAG, "onPostExecute msgIds.size() = " + messagesOnline.msgIds.size());
    }

    messagesOnline.hideLoadingMore();

    if (messagesOnline.listView.getEmptyView() != null)
    {
      messagesOnline.listView.getEmptyView().setVisibility(View.GONE);
    }

    // A null result fails instanceof and is reported as a network error. The title button, the
    // progress bar and isRefreshing are then left as they were.
    if (!(ids instanceof ArrayList))
    {
      Toast.makeText(messagesOnline, R.string.network_exception, 0).show();
    }
    else
    {
      if (Log.D())
      {
        Log.d(MessagesOnline.TAG, "onPostExecute result.size() = " + ids.size());
      }

      if (ids.size() == 0)
      {
        // Empty results are reported only while pagerLoader is null.
        if (messagesOnline.pagerLoader == null)
        {
          if (AppStatusUtil.hasNetwork)
          {
            if (messagesOnline.msgIds.size() > 0)
            {
              Toast.makeText(messagesOnline,
                  R.string.str_load_all_data,
                  Toast.LENGTH_SHORT).show();
            }
            else
            {
              Toast.makeText(messagesOnline,
                  R.string.str_load_no_data,
                  Toast.LENGTH_SHORT).show();
            }

            messagesOnline.footerView.setVisibility(View.GONE);
          }
          else
          {
            Toast.makeText(messagesOnline, R.string.network_exception, 0).show();
          }
        }
      }
      else {
        // Only unseen ids are appended, in their order. For example, msgIds [a, b] and a result of
        // [b, c] give [a, b, c].
        for (String id : ids)
        {
          if (!messagesOnline.msgIds.contains(id))
          {
            messagesOnline.msgIds.add(id);
          }
        }

        messagesOnline.initList();
        messagesOnline.refreshList();

        if (messagesOnline.msgIds.size() > 0 && messagesOnline.isRefreshing)
        {
          messagesOnline.scrollToTop();
        }
      }

      messagesOnline.rightButton.setVisibility(View.VISIBLE);
      messagesOnline.rightProgressBar.setVisibility(View.GONE);

      messagesOnline.isRefreshing = false;
    }
  }

  @Override
  protected ArrayList<String> doInBackground(Void[] params)
  {
    if (Log.D())
    {
      Log.d(MessagesOnline.TAG, "doInBackground");
    }

    // For extraType 1 on a first load (not refreshing, extra progress bar hidden), stored ids are
    // used when there are more than three. For example, 3 stored ids still lead to the remote
    // load.
    if (messagesOnline.extraType == 1
        && !messagesOnline.isRefreshing && messagesOnline.extraProgressBar.getVisibility() != View.VISIBLE)
    {
      ArrayList<String> localIds = messagesOnline.loadLocalMsgIds();
      return (localIds != null && localIds.size() > 3) ? localIds
          : messagesOnline.loadMsgIds();
    }

    ArrayList<String> remoteIds = messagesOnline.loadMsgIds();
    // For extraType 1, a null or empty remote result falls back to the stored ids.
    return (messagesOnline.extraType == 1 && (remoteIds == null || remoteIds.size() == 0)) ? messagesOnline.loadLocalMsgIds()
        : remoteIds;
  }
}
