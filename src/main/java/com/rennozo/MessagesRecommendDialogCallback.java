/*
 * Records the answer to the app-recommendation dialog in config. Accepting recommends the app,
 * stops further hints, and zeroes the login count and the first login time. Cancelling keeps the
 * dialog's no-hint choice, zeroes the count and stores logInTime as the first login time.
 */
package com.rennozo;

import com.rennozo.util.CommonUtils;
import com.rennozo.util.IDialogCallback;

class MessagesRecommendDialogCallback implements IDialogCallback
{
  final Messages messages;
  final long logInTime;

  MessagesRecommendDialogCallback(Messages messages, long time)
  {
    this.messages = messages;
    logInTime = time;
  }

  @Override
  public void onOk()
  {
    messages.recommendApp();
    CommonUtils.putConfigBoolean(messages, "log_in_no_hint_again", true);
    CommonUtils.putConfigInt(messages, "log_in_times", 0);
    CommonUtils.putConfigLong(messages, "first_log_in_time", 0L);
  }

  @Override
  public void onCancel()
  {
    boolean flag = messages.recommendDialog.noHintAgain;
    CommonUtils.putConfigBoolean(messages, "log_in_no_hint_again", flag);
    CommonUtils.putConfigInt(messages, "log_in_times", 0);
    CommonUtils.putConfigLong(messages, "first_log_in_time", logInTime);
  }
}
