/*
 * Sends the comment or reply in the background, and optionally reposts. Result lines are collected
 * into one message shown on the main thread. Mode 1 comments on the message, mode 2 replies to a
 * comment, and the repost runs afterward if its box is checked. A status code of -1 queues the
 * work and returns at once.
 */
package com.rennozo.app;

import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.channel.weibo.SinaWeiboErrorCode;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.WeiboMessages;

class SendCommentTask extends BackgroundTask<Void, Integer, String> {

	final CommentMessage owner;
	final String content;
	
	SendCommentTask(CommentMessage owner, String content) {
		super();
		this.owner = owner;
		this.content = content;
	}

	@Override
	protected String doInBackground(Void... params) {
		StringBuilder builder = new StringBuilder();

		// With a mode other than 1 or 2, only the repost step can add text.
		if (owner.mode == 1) {
			Object object = WeiboMessages
					.updateWeiboComment(owner, owner.channel, content,
							owner.messageId, null);
			if (object instanceof Boolean) {
				if ((Boolean) object) {
					builder.append(owner.getString(R.string.succ_comment_send));
					// The draft is cleared only on a confirmed success.
					owner.clearDraft();
				} else {
					builder.append(owner.getString(R.string.fail_comment_send));
				}
			} else if (object instanceof WeiboException) {
				// -1 is treated as a network failure. The comment is handed to the owner to retry
				// later, and the repost step is skipped by this return.
				if (((WeiboException) object).getStatusCode() == -1) {
					owner.submitComment(owner.channel, content);
					return builder.append(
							owner.getString(R.string.network_exception_addtodo))
							.toString();
				}
				String s = ((WeiboException) object).getMessage();
				// The error key is the text before the first colon or "%3A". For example,
				// "20019:repeat" gives "20019". A separator at index 0, or no separator, falls
				// back to the status code.
				if (s.indexOf(':') > 0) {
					s = s.substring(0, s.indexOf(':'));
				} else if (s.indexOf("%3A") > 0) {
					s = s.substring(0, s.indexOf("%3A"));
				} else {
					s = null;
				}
				if (s == null || s.length() == 0) {
					s = String.valueOf(((WeiboException) object)
							.getStatusCode());
				}

				builder.append(SinaWeiboErrorCode.getInstance(owner)
						.getDetailError(s));
			}
		} else if (owner.mode == 2) {
			// Replies go to the owner's commentId under the same messageId.
			Object object = WeiboMessages.reply(owner, owner.channel, owner.messageId, owner.commentId, content);
			if (object instanceof Boolean) {
				if ((Boolean) object) {
					builder.append(owner.getString(R.string.succ_reply_send));
					owner.clearDraft();
				} else {
					builder.append(owner.getString(R.string.fail_reply_send));
				}
			} else if (object instanceof WeiboException) {
				if (((WeiboException) object).getStatusCode() == -1) {
					owner.submitComment(owner.channel, content);
					return builder.append(
							owner.getString(R.string.network_exception_addtodo))
							.toString();
				}
				String s = ((WeiboException) object).getMessage();
				if (s.indexOf(':') > 0) {
					s = s.substring(0, s.indexOf(':'));
				} else if (s.indexOf("%3A") > 0) {
					s = s.substring(0, s.indexOf("%3A"));
				} else {
					s = null;
				}
				if (s == null || s.length() == 0) {
					s = String.valueOf(((WeiboException) object)
							.getStatusCode());
				}

				builder.append(SinaWeiboErrorCode.getInstance(owner)
						.getDetailError(s));
			}
		}
		// This runs after either mode, so a failed comment can still be followed by a repost
		// attempt.
		if (owner.repostCheckBox.isChecked()) {
			Object object = WeiboMessages.repost(owner, owner.channel, owner.messageId, content);
			if (object instanceof Boolean) {
				if ((Boolean) object) {
					// Repost outcomes start on a new line, after the comment or reply text.
					builder.append("\r\n").append(
							owner.getString(R.string.succ_repost_ok));
				} else {
					builder.append("\r\n").append(
							owner.getString(R.string.fail_repost));
				}
			} else if (object instanceof WeiboException) {
				if (((WeiboException) object).getStatusCode() == -1) {
					// An offline repost is queued with the channel id, message id and text.
					TaskQueueManager.getInstance(owner).addTaskType6(owner,
							owner.channel._id, owner.messageId, content);
					return builder.append(
							owner.getString(R.string.network_exception_addtodo))
							.toString();
				}
				String s = ((WeiboException) object).getMessage();
				if (s.indexOf(':') > 0) {
					s = s.substring(0, s.indexOf(':'));
				} else if (s.indexOf("%3A") > 0) {
					s = s.substring(0, s.indexOf("%3A"));
				} else {
					s = null;
				}
				if (s == null || s.length() == 0) {
					s = String.valueOf(((WeiboException) object)
							.getStatusCode());
				}

				builder.append("\r\n").append(
						SinaWeiboErrorCode.getInstance(owner)
								.getDetailError(s));
			}
		}
		// Null means no step produced text, and onPostExecute then shows nothing.
		return builder.length() == 0 ? null : builder.toString();
	}
	
	@Override
	protected void onPostExecute(String result) {
		// The progress dialog closes before any result is shown.
		owner.progressDlg.dismissOpendDialog();
		if (result != null) {
			// Text meaning "placed in the task queue" opens a dialog whose OK finishes the owner.
			// Any other result is toasted, and mention groups are saved from the text. It is
			// matched only after the first character.
			if (result.indexOf("已放到任务队列") > 0) {
				CommonUtils.createCustomDialog(owner,
						"系统提示:", result, false, true, new SendErrorDialogCallback(this)).show();
			} else {
				Toast.makeText(owner, result, Toast.LENGTH_SHORT)
						.show();
				owner.saveAtgroupsFromText();
			}
		}
	}
}
