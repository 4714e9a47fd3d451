/*
 * Forwards a click on a comment's action icon to its adapter, together with the comment and the
 * reply and quote texts captured when the row was bound.
 */
package com.rennozo.adapter;

import android.view.View;

import com.rennozo.channel.weibo.Comment;

class ReplyClickListener implements View.OnClickListener
{
	final Comment comment;

	final String replyText, commentText;

	final CommentAdapter owner;

	ReplyClickListener(CommentAdapter commentAdapter, Comment item, String replyText, String commentText)
	{
		this.owner = commentAdapter;
		this.comment = item;
		this.replyText = replyText;
		this.commentText = commentText;
	}

	@Override
	public void onClick(View v)
	{
		owner.startReplyOrDeleteComment(comment, replyText, commentText);
	}
}
