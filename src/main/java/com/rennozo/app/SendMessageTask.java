/*
 * Sends the message text to each channel in sendChannels on a background thread and builds one
 * status line per channel. Channels that succeed are removed from the list. The other channels
 * stay, and the index moves past them. Afterwards the progress dialog is closed, the draft is
 * cleared, and the joined text is handed to handleSendResult.
 */
package com.rennozo.app;

import com.rennozo.R;
import com.rennozo.channel.weibo.SinaWeiboErrorCode;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Channel;
import com.rennozo.util.BackgroundTask;

class SendMessageTask extends BackgroundTask<Void, Integer, String> {

	final NewMessage message;
	final String content;
	
	SendMessageTask(NewMessage message, String content) {
		super();
		this.message = message;
		this.content = content;
	}

	@Override
	protected String doInBackground(Void... params) {
		StringBuilder sb = new StringBuilder();

		int i = 0;
		while (i < message.sendChannels.size()) {
			Channel channel = (Channel) message.sendChannels.get(i);

			Object obj = message.sendOrShareMessage(message, channel,
					this.content);

			if (obj instanceof Boolean) {
				if ((Boolean) obj) {
					// A success removes the entry at i, so i is not advanced, because the next
					// channel has moved into that slot.
					message.sendChannels.remove(i);
					sb.append(channel.toString() + " 发送成功");
					if (i == 0) {
						if (message.sendChannels.size() > 0) {
							sb.append("\r\n");
						}
					}
				} else {
					i += 1;
					sb.append(channel.toString() + " 发送失败");
				}
			} else if (obj instanceof WeiboException) {
				i += 1;
				// 抽取发送失败的错误消息
				if (((WeiboException) obj).getStatusCode() == -1) {
					// A status code of -1 appends the network notice and hands the content to
					// sendMessageToChannel for this channel.
					sb.append(channel.toString() + " "
							+ message.getString(R.string.network_exception_addtodo));
					message.sendMessageToChannel(channel, this.content);
				} else {
					String error = ((WeiboException) obj).getMessage();
					String errorKey = null;
					// The error key is the text before the first colon, or before an encoded
					// "%3A": "20019:repeat" gives "20019". A separator at index 0 is ignored, and
					// when there is no key the status code is used.
					if (error.indexOf(':') > 0) {
						errorKey = error.substring(0, error.indexOf(':'));
					} else if (error.indexOf("%3A") > 0) {
						errorKey = error.substring(0, error.indexOf("%3A"));
					}

					if (errorKey == null || errorKey.length() == 0) {
						errorKey = String.valueOf(((WeiboException) obj)
								.getStatusCode());
					}

					sb.append(channel.toString() + " "
							+ SinaWeiboErrorCode.getInstance(message).getDetailError(errorKey));
				}
			} else {
				// Nothing sent (no channel, another channel type, no message to repost, or a
				// rejected token): counted as a failure so the loop moves on.
				i += 1;
				sb.append(channel.toString() + " 发送失败");
			}
			// Example with channels A and B, both succeeding: the first pass adds a line break
			// because B remains. Neither pass reaches this line, since i stays 0, so the result is
			// two lines.
			if (i > 0) {
				sb.append("\r\n");
			}
		}

		// With no channels at all, the result is null.
		return sb.length() == 0 ? null : sb.toString();
	}

	@Override
	protected void onPostExecute(String result) {
		message.progressDlg.dismissOpendDialog();
		message.clearDraft();

		message.handleSendResult(result);
	}
}
