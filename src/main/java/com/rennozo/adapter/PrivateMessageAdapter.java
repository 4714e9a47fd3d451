/*
 * Lists the messages of one private conversation. For each message it picks the self or the other
 * layout by comparing the sender with the cache key of the channel owner's user id. Each row shows
 * the body and the time in the app font size. The message is stored as the row's tag so
 * clickListener can read it.
 */
package com.rennozo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.business.MessageUtil;
import com.rennozo.data.Channel;
import com.rennozo.data.UMessage;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.WeiboMessages;

import java.util.List;

public class PrivateMessageAdapter extends ArrayAdapter<UMessage>
{
	private final Channel channel;
	private View.OnClickListener clickListener;

	public PrivateMessageAdapter(Context context, Channel channel, List<UMessage> list, View.OnClickListener clickListener)
	{
		super(context, R.layout.private_message_row_view_self, R.id.txt_content, list);
		this.channel = channel;
		this.clickListener = clickListener;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageUtils.recycleViewTree((ViewGroup) convertView);
		
		super.getView(position, convertView, parent);
		UMessage message = getItem(position);

		Context act = getContext();
		View view;
		LayoutInflater vi = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// channel.profile, its user_id and message.sender must be non-null here.
		if (message.sender.equals(WeiboMessages.userCacheKey(channel.profile.user_id)))
		{
			// A fresh view is inflated on every call, so a recycled row never carries the wrong
			// one of the two layouts.
			view = vi.inflate(R.layout.private_message_row_view_self, null);
		} else
		{
			view = vi.inflate(R.layout.private_message_row_view_other, null);
		}
		view.setOnClickListener(clickListener);
		view.setTag(message); // 点击时使用的消息

		{
			int fontSize =  AppStatusUtil.getFontSize(act);
			// Example: font size 16 gives a time size of 16*14/15 = 14 after integer division.
			final int small = fontSize * 14 / 15;
			
			TextView txtContent = (TextView) view.findViewById(R.id.txt_content);
			txtContent.setTextSize(fontSize);
			txtContent.setText(message.body);
			
			TextView txtTime = (TextView) view.findViewById(R.id.txt_time);
			txtTime.setTextSize(small);
			txtTime.setText(MessageUtil.formatTime(message.messageTime));
		}
		return view;
	}
}
