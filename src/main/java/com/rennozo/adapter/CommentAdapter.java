/*
 * Shows the comments on a weibo post as rows with the author's name, time, linked text, source
 * device and an action icon. The icon is a delete button when the author is the channel's own user
 * and a reply button otherwise. Its click goes through ReplyClickListener to
 * startReplyOrDeleteComment, which repeats the same author check to pick the action. Tapping the
 * name goes through UsernameClickListener to startUserDetail. A successful delete removes the
 * comment from the list given at construction and refreshes the rows.
 */
package com.rennozo.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.app.CommentMessage;
import com.rennozo.app.UserDetail;
import com.rennozo.business.MessageUtil;
import com.rennozo.channel.weibo.Comment;
import com.rennozo.channel.weibo.User;
import com.rennozo.data.Channel;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;
import com.rennozo.util.ResourceLoader;
import com.rennozo.util.WeiboMessages;

import java.util.Date;
import java.util.List;

public class CommentAdapter extends ArrayAdapter<Comment>
{

	private List<Comment> comments;

	private Channel channel;

	private final View.OnTouchListener touchListener;

	private final ResourceLoader imageLoader;

	public CommentAdapter(Context context, Channel channel2, List<Comment> commentList, View.OnTouchListener touchListener,
			ResourceLoader resourceLoader)
	{
		// Passing txt_username makes the base getView write each comment's toString() there, and
		// getView overwrites it with the author's name right after.
		super(context, R.layout.comment_message_row_view, R.id.txt_username, commentList);
		comments = commentList;
		channel = channel2;
		this.touchListener = touchListener;
		this.imageLoader = resourceLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
        ViewGroup container = (ViewGroup) convertView;
        ImageUtils.recycleViewTree(container);
		convertView = super.getView(position, convertView, parent);
		convertView.setOnTouchListener(touchListener);

		final Comment item = getItem(position);
		final User user = item.user;
		String userName = null;

		// A user without a screen name shows as an empty name, so the reply and comment texts then
		// start directly with their separators.
		if (user.screen_name != null)
		{
			userName = "@" + user.screen_name;
		}
		else
		{
			userName = "";
		}

		final String userId = String.valueOf(user.id);

		// 用户名
		TextView usernameView = (TextView) convertView.findViewById(R.id.txt_username);
		usernameView.setText(userName);
		usernameView.setOnClickListener(new UsernameClickListener(this, userId));

		// Compares the profile's user id string with the author's numeric id written as text, so
		// both must use the same decimal form.
		boolean self = channel.profile.user_id.equals(userId);
		String replyMsg = "回复 " + userName + ":";
		String commentMsg = userName + ":" + item.text;

		// 判断是否显示删除
		final ImageView img_commentsreply = (ImageView) convertView.findViewById(R.id.img_commentsreply);
		if (self)
		{
			ImageUtils.setImageResourceSafely(img_commentsreply, R.drawable.delete_comment);
		}
		else
		{
			ImageUtils.setImageResourceSafely(img_commentsreply, R.drawable.reply_comment);
		}
		// The reply and quoted-comment texts are built at bind time and carried by the listener.
		img_commentsreply.setOnClickListener(new ReplyClickListener(this, item, replyMsg, commentMsg));

		// 评论时间
		TextView commentsTimeView = (TextView) convertView.findViewById(R.id.txt_commentstime);
		commentsTimeView.setText(formatTime(item.created_at));

		// 评论内容
		TextView commentsView = (TextView) convertView.findViewById(R.id.txt_comments);
		MessageUtil.bindLinkedText(getContext(), channel, item.text, userId, commentsView, imageLoader, null);

		// 来源设备(来自 xxx)
		String source = item.source;
		TextView sourceView = (TextView) convertView.findViewById(R.id.txt_source);
		sourceView.setText("");
		if (source != null)
		{
			source = "来自 " + extractSourceText(source);
			// Example: source <a href="x">Android Client</a> becomes "来自 Android Client", which is
			// 17 characters, cut to the first 15: "来自 Android Clie".
			source = source.length() > 15 ? source.substring(0, 15) : source;
			sourceView.setText(source);
		}

		return convertView;
	}

	private static String extractSourceText(String source)
	{
		if (source == null)
			return null;

		// Takes the text between the first '>' and the next "</a" after it; without either marker
		// the source is returned unchanged.
		int gtPos = source.indexOf('>');
		if (gtPos < 0)
			return source;

		int ltPos = source.indexOf("</a", gtPos);
		if (ltPos < 0)
			return source;

		return source.substring(gtPos + 1, ltPos);
	}

	final void startReplyOrDeleteComment(Comment item, String replyMsg, String commentMsg)
	{
		if (Log.D())
		{
			Log.d("CommentMessageAdapter", "startReplyOrDeleteComment");
		}

		final User user = item.user;
		// Uses the same author test as getView, so the action matches the icon that was shown.
		if (channel.profile.user_id.equals(String.valueOf(user.id)))
		{
			if (Log.D())
			{
				Log.d("CommentMessageAdapter", "startReplyOrDeleteComment------delete");
			}
			// Only a Boolean true removes the comment; false or a non-Boolean result is only
			// logged.
			Object obj = WeiboMessages.destroyWeiboComment(getContext(), channel, item.id);
			if (obj instanceof Boolean)
			{
				if ((Boolean) obj)
				{
					comments.remove(item);
					notifyDataSetChanged();
				}
				else
				{
					if (Log.D())
					{
						Log.d("CommentMessageAdapter", "startReplyOrDeleteComment------delete fail");
					}
				}

			}
			else
			{
				if (Log.D())
				{
					Log.d("CommentMessageAdapter", "startReplyOrDeleteComment------delete fail");
				}
			}
		}
		else
		{
			if (Log.D())
			{
				Log.d("CommentMessageAdapter", "startReplyOrDeleteComment------reply");
			}
			Intent intent = new Intent(getContext(), CommentMessage.class);

			intent.putExtra("extra_msg_id", String.valueOf(item.status.id));
			intent.putExtra("ExtraMode", 2);
			intent.putExtra("ExtraCommentId", String.valueOf(item.id));

			intent.putExtra("ExtraChannelId", channel._id);
			intent.putExtra("ExtraReplyMessage", replyMsg);
			intent.putExtra("ExtraCommentMessage", commentMsg);

			// When the commented post is a repost, its author name and text are passed as the
			// repost message.
			if (item.status.retweeted_status != null)
			{
				intent.putExtra("ExtraRepostMessage", "@" + item.status.user.name + ":" + item.status.text);
			}

			getContext().startActivity(intent);
		}
	}

	final void startUserDetail(String userId)
	{
		Intent intent = new Intent(getContext(), UserDetail.class);

		intent.putExtra("ExtraChannelId", channel._id);
		intent.putExtra("ExtraUserId", userId);

		getContext().startActivity(intent);
	}

	/**
	 * 时间格式化
	 * 
	 * @param time
	 *            String
	 */
	private String formatTime(String time)
	{
		// When parseDate gives null, the time is shown as empty.
		Date date = WeiboMessages.parseDate(time);
		if (date != null)
		{
			String value = MessageUtil.formatTime(date.getTime());
			return value;
		}
		else
		{
			return "";
		}
	}

}
