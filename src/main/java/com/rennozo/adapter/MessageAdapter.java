/*
 * Binds the owning MessageListFragment's id list to rows whose layout and content depend on
 * owner.folderType. Folder 11 shows a private-conversation summary from CacheStore, folder 10 a
 * reply row, and other folders a normal message row. Around that binding it keeps the command
 * panel for selectedId and posts a ReadReportTask for unread rows in folder 1. It also attaches a
 * TimeholeClickListener where findTimehole finds a gap between stored timelines. It watches the
 * order of bound positions and calls owner.enterFullScreen after a long run in one direction, and
 * SectionIndexer maps rows to percent sections for the fast scroller.
 */
package com.rennozo.adapter;

import android.content.Context;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.business.MessageUtil;
import com.rennozo.storage.CacheStore;
import com.rennozo.channel.weibo.DirectCount;
import com.rennozo.data.Channel;
import com.rennozo.data.Profile;
import com.rennozo.data.Timehole;
import com.rennozo.data.Timeline;
import com.rennozo.data.UMessage;
import com.rennozo.followings.MessageListFragment;
import com.rennozo.provider.ChannelManager;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;
import com.rennozo.util.ResourceLoader;

import java.io.IOException;
import java.util.ArrayList;

public class MessageAdapter extends ArrayAdapter<String> implements SectionIndexer
{
	final static String TAG = "RennoZo." + MessageAdapter.class.getSimpleName();
	
	/**
	 * Built on the first getSections call and shared by every instance.
	 */
	private static Object[] sectionLabels = null;
	
	/**
	 * Source of the id list, folder and notice types, timelines, listeners and callbacks;
	 * package-visible so ReadReportTask and TimeholeClickListener can reach the callbacks.
	 */
	final MessageListFragment owner;
	final ResourceLoader loader;
	/**
	 * Id of the row showing its command panel, or null for none.
	 */
	public String selectedId;
	
	/**
	 * State for trackScroll: lastPos and prevPos hold the two most recently bound positions (-1
	 * when unset), and swipeCount counts steps taken in one direction.
	 */
	private int swipeCount = 0;
	private int prevPos = -1;
	private int lastPos = -1;
	/**
	 * Panel of the selected row, remembered so toggleCommandPanel can hide it when another row is
	 * chosen.
	 */
	private View panelButtons = null;
	/**
	 * Position of the most recent getView call; TimeholeClickListener logs it.
	 */
	public int position = -1;
	
	private final View.OnTouchListener touchListener;
	
	public MessageAdapter(MessageListFragment owner, View.OnTouchListener touchListener, ResourceLoader loader)
	{
		// ArrayAdapter keeps owner.msgIds itself as its backing list, so the rows show the
		// fragment's own list.
		super(owner.getActivity(), R.layout.message_row_view, R.id.txt_content, owner.msgIds);
		this.owner = owner;
		this.touchListener = touchListener;
		this.loader = loader;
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
		
		// super.getView writes the id text into txt_content; folders 10 and 11 replace this view
		// with a freshly inflated one below.
		View view = super.getView(position, convertView, parent);
		this.position = position;
		
		view.setOnTouchListener(touchListener);
		
		String uid = getItem(position);
		Context act = getContext();
		UMessage message = MessageUtil.getMessage(act, owner.folderType, uid);
		
		LayoutInflater vi = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (owner.folderType == 11) // 私信
		{
			// A new row is inflated on every call here, so the recycled view is not reused for
			// private messages, and the touch listener must be set again.
			view = vi.inflate(R.layout.private_message_row_view, null);
			view.setOnTouchListener(touchListener);
			
			CacheStore store = CacheStore.getInstance(act);
			// Conversation summary for this id; its content field holds the last message as JSON,
			// which is parsed below.
			DirectCount directCount = store.getDirectCount(uid);
			
			try
			{
				View c = view.findViewById(R.id.panel_content);
				// In this branch the background is always the unread style.
				ImageUtils.setBackgroundResourceSafely(c, R.drawable.message_bg_unread);
				
				if (directCount != null)
				{				
					int fontSize = AppStatusUtil.getFontSize(act);
					// The time text is 14/15 of the content size; a size of 15 gives 14.
					int fontSizeSmall = fontSize * 14 / 15;

					// nickname and portrait
					UMessage lastMsg = CommonUtils.fromJson(directCount.content, UMessage.class);
					Channel ch = ChannelManager.getChannelByMessage(act, lastMsg);

					ImageView iPortrait = (ImageView) view.findViewById(R.id.img_portrait);
					loadPortrait(ch, iPortrait, lastMsg.senderInfo);

					TextView txtNickname = (TextView) view.findViewById(R.id.txt_nickname);
					txtNickname.setTextSize(fontSize);
					TextPaint tp = txtNickname.getPaint(); 
					if (tp != null)
					{
						tp.setFakeBoldText(true); // 字体加粗
					}
					// Example: nickname X with a count of 3 shows "X [3]".
					txtNickname.setText(lastMsg.nickName + " [" + directCount.count + "]");

					boolean vip = lastMsg.senderInfo.verified;
					ImageView v = (ImageView) view.findViewById(R.id.img_v);
					if (vip)
					{
						v.setVisibility(View.VISIBLE);
					} else
					{
						// INVISIBLE rather than GONE keeps the badge's space in the layout.
						v.setVisibility(View.INVISIBLE);
					}

					// time
					TextView txtTime = (TextView) view.findViewById(R.id.txt_time);
					txtTime.setTextSize(fontSizeSmall);
					txtTime.setText(MessageUtil.formatTime(lastMsg.messageTime));

					// content
					TextView txtContent = (TextView) view.findViewById(R.id.txt_content);
					txtContent.setTextSize(fontSize);
					txtContent.setText(lastMsg.body);
				} else
				{
					// Without a summary, the content panel is hidden and the row stays empty.
					c.setVisibility(View.GONE);
				}
			} catch (IOException e)
			{
				Log.e(TAG, "IOException", e);
			}
		} else if (owner.folderType == 10) // 评论
		{
			view = vi.inflate(R.layout.comments_message_row_view, null);
			view.setOnTouchListener(touchListener);
			
			MessageUtil.bindReplyView(act, view, message, loader);
		} else
		{
			// Folder 2 messages carry a page field, and owner.maxPage rises to the highest page
			// seen, counting a missing field as page 1. Example: rows from pages 1, 3 and 2 bound
			// in turn leave maxPage at 3.
			if (owner.folderType == 2 && message != null)
			{
				String pageStr = message.getAppField("page");
				int page = 1;
				if (pageStr != null)
				{
					page = Integer.parseInt(pageStr);
				}
				if (page > owner.maxPage)
				{
					owner.maxPage = page;
				}
			}
			
			MessageUtil.bindMessageView(act, view, message, loader);
		}
		
		// command buttons
		View panel_buttons = view.findViewById(R.id.panel_buttons);
		// Each of the three row layouts must contain panel_buttons. The selected row shows its
		// panel and records it, and other rows hide theirs.
		if (selectedId == null || message == null || !selectedId.equals(uid))
		{
			panel_buttons.setVisibility(View.GONE);
			if (panelButtons == panel_buttons)
			{
				panelButtons = null;
			}
		} else
		{
			{
				panel_buttons.setVisibility(View.VISIBLE);
				panelButtons = panel_buttons;
				bindCommandButtons(panel_buttons, message);
			}
		}
		
		// Folder 11 rows skip the portrait, attachment, read flag, timehole and scroll tracking.
		if (owner.folderType != 11)
		{
			// flag read
			boolean needReportRead = false;
			ImageView flagRead = (ImageView) view.findViewById(R.id.img_flagread);
			{
				ImageView portrait = (ImageView) view.findViewById(R.id.img_portrait); 
				ImageView imgAttach = (ImageView) view.findViewById(R.id.img_attach);
				
				boolean imageAttached = false;
				Channel ch = null;
				if (message != null)
				{
					ch = ChannelManager.getChannelByMessage(act, message);
					loadPortrait(ch, portrait, message.senderInfo);
					imageAttached = message.hasImgAttach();
					
					// Only folder 1 shows the unread marker; a read report is scheduled for an
					// unread row unless owner.isFastScrollerActive() is true.
					if (owner.folderType == 1)
					{
						if (MessageUtil.isRead(message))
						{
							flagRead.setVisibility(View.GONE);
							needReportRead = false;
						} else
						{
							flagRead.setVisibility(View.VISIBLE);
							needReportRead = !owner.isFastScrollerActive();
						}
					} else
					{
						flagRead.setVisibility(View.GONE);
					}
				} else
				{
					flagRead.setVisibility(View.GONE);
				}
				
				// attach image
				if (imageAttached)
				{
					imgAttach.setVisibility(View.VISIBLE);
					// Set back to GONE below when no url or channel is available for the
					// thumbnail.
					imageAttached = showAttachImage(ch, imgAttach, message);
					if (imageAttached)
					{
						imgAttach.setTag(R.id.attachMessage, message);
						imgAttach.setOnClickListener(owner.attachClickListener);
					}
				}
				if (!imageAttached)
				{
					imgAttach.setVisibility(View.GONE);
					imgAttach.setTag(null);
					imgAttach.setTag(R.id.attachMessage, null);
					imgAttach.setOnClickListener(null);
				}
			}
			
			View timeholePanel = view.findViewById(R.id.panel_timehole);
			timeholePanel.setVisibility(View.GONE);
			View txtTimehole = view.findViewById(R.id.txt_timehole);
			ProgressBar progTimehole = (ProgressBar) timeholePanel.findViewById(R.id.progress_timehole);
			progTimehole.setVisibility(View.INVISIBLE);
			// The listener is set even when timehole is null; the panel stays hidden then, so it
			// cannot be tapped.
			Timehole timehole = findTimehole(act, message, position);
			txtTimehole.setOnClickListener(new TimeholeClickListener(this, progTimehole, message, timehole));
			// With noticeType 101 the panel is never shown.
			if (timehole != null && owner.noticeType != 101)
			{
				timeholePanel.setVisibility(View.VISIBLE);
			} else
			{
				timeholePanel.setVisibility(View.GONE);
			}
			
			if (needReportRead && uid != null)
			{
				// The tag records which id this row shows; ReadReportTask compares it after the
				// delay, so rebinding the row to another id, or to a row with no report, stops the
				// report.
				view.setTag(R.id.messageRow, uid);
				view.postDelayed(new ReadReportTask(this, view, uid), 1000);
			} else
			{
				view.setTag(R.id.messageRow, null);
			}
			
			// While the list is full screen the tracker is cleared, so counting starts fresh
			// afterwards.
			if (owner.isFullScreen())
			{
				reset();
			} else
			{
				// 判断是否来回滚动
				trackScroll(position);
			}
		}
		
		return view;
	}
	
	private void reset()
	{
		swipeCount = 0;
		prevPos = -1;
		lastPos = -1;
	}
	
	/**
	 * Counts consecutive bound positions that move the same way. The first two positions fill
	 * lastPos and prevPos, and repeating either position or changing direction resets the count.
	 * Example: binding 4, 5, 6 up to 13 brings swipeCount to 10 at 13, which resets the tracker
	 * and calls owner.enterFullScreen.
	 */
	private void trackScroll(int position)
	{
		if (lastPos == -1)
		{
			lastPos = position;
			swipeCount++;
		} else if (prevPos == -1)
		{
			prevPos = lastPos;
			lastPos = position;
			swipeCount++;
		} else if (prevPos == position || lastPos == position || prevPos == lastPos)
		{
			reset(); // back to starting point, restart
		} else
		{
			boolean prev_direction = lastPos > prevPos; 
			boolean direction = position > lastPos; // true=down, false=up
			
			if (prev_direction != direction)
			{
				reset();
			} else
			{
				prevPos = lastPos;
				lastPos = position;
				swipeCount++;
				if (swipeCount >= 10)
				{
					reset();
					owner.enterFullScreen(); // 来回滚动, 触发刷新
				}
			}
		}
	}

	/**
	 * Looks for a gap after this row in each channel the message belongs to, by comparing the
	 * timeline holding this message with that of the next lower row from the same account and
	 * priority. It returns a Timehole between the two timelines when they differ, and one with a
	 * null end when no later row of that account has a timeline. It returns null otherwise. Only
	 * folder 1, a noticeType other than 105, and messages other than the list's last are examined.
	 */
	private Timehole findTimehole(Context context, UMessage message, int position)
	{
		Timehole timehole = null;
		
		if (message == null)
		{
			return timehole;
		}
		if (owner.folderType != 1)
		{
			return timehole;
		}
		if (owner.noticeType == 105)
		{
			return timehole;
		}
		
		ArrayList<String> channels = message.inChannelIds;
		if (channels == null)
		{
			return timehole;
		}
		
		int count = getCount();
		if (count == 0)
		{
			return timehole;
		}
		
		String msgId = getItem(count-1);
		UMessage lastMsg = MessageUtil.getMessage(context, owner.folderType, msgId);
		
		if (lastMsg == null || message._id.equals(lastMsg._id))
		{
			return timehole;
		}
		
		for (int i = 0, size = channels.size(); i < size; i++)
		{
			String account_id = channels.get(i);
			int priority = MessageUtil.getPriority(context, account_id, message);
			
			Timeline channelTimeline = findTimeline(account_id, message, priority);
			// An account is skipped when it has no timeline for this message or when that timeline
			// starts before the last row's time.
			if (channelTimeline == null || channelTimeline.startTime < lastMsg.messageTime)
			{
				continue;
			}
			
			int p;
			// Scans the rows below this one: rows of another priority, rows not in this account
			// and rows without a timeline are passed over.
			for (p = position + 1; p < count; p++)
			{
				String itemId = getItem(p);
				UMessage nextMessage = MessageUtil.getMessage(context, owner.folderType, itemId);
				if (nextMessage == null || priority != MessageUtil.getPriority(context, account_id, nextMessage)) // 只在关注的时间线间查找空隙
				{
					continue;
				}
				
				ArrayList<String> next_channels = nextMessage.inChannelIds;
				if (next_channels == null || !next_channels.contains(account_id))
				{
					continue;
				}
				
				Timeline ch_timeline = findTimeline(account_id, nextMessage, priority);
				if (ch_timeline != null) 
				{
					// The same Timeline object means both rows lie in one stored timeline, so this
					// account has no gap and the next account is tried.
					if (channelTimeline == ch_timeline)
					{
						break;	// 已有这条关注的timeline, 不需要timehole
					} else							
					{						
						return new Timehole(message._id, account_id, priority, channelTimeline, ch_timeline);
					}
				}							
			}
			
			// p reaches count only when the scan ran to the end without a break or return.
			if (p >= count) // 在列表后面没有找到这个帐号的关注timelineId
			{
				return new Timehole(message._id, account_id, priority, channelTimeline, null);
			}
		}
		
		return timehole;
	}
	
	/**
	 * Timelines are grouped per account in owner.timelinesByChannel; an account with no entry
	 * gives null.
	 */
	private Timeline findTimeline(String account_id, UMessage message, int priority)
	{
		Timeline ret = null;

		ArrayList<Timeline> timelines = owner.timelinesByChannel.get(account_id);
		if (timelines != null) 
		{
			ret = MessageUtil.findTimeline(timelines, message, priority);
		}
		
		return ret;
	}
	
	/**
	 * Sets the placeholder, then queues a thumbnail download when the message has a url and a
	 * channel; the return value tells getView whether to keep the view visible.
	 */
	private boolean showAttachImage(Channel ch, ImageView attachView, UMessage message)
	{
		boolean imageAttached = false;
		
		ImageUtils.setImageResourceSafely(attachView, R.drawable.image);
		
		String url = message.getAttachThumbUrl();
        if (url == null)
        {
        	imageAttached = false;
        } else if (ch == null)
        {
        	imageAttached = false;
        } else
        {
        	attachView.setTag(url);
    		
    		loader.addImageTask(ch, url, 1, attachView, ImageUtils.imageSetter);
    		imageAttached = true;
        }
		
		return imageAttached;
	}
	
	/**
	 * Resets to the head icon and a null tag before requesting, so a recycled row does not show an
	 * old portrait while the new one loads.
	 */
	private void loadPortrait(Channel ch, ImageView iPortrait, Profile sender)
	{
		ImageUtils.setImageResourceSafely(iPortrait, R.drawable.head_icon);
		iPortrait.setTag(null);
		
		if (sender != null)
		{
			String url = sender.profile_image_url;
			if (url != null && ch != null)
			{
				iPortrait.setTag(url);
				
				loader.addImageTask(ch, url, 2, iPortrait, ImageUtils.imageSetter);
			}
		}
	}
		
	/**
	 * Returns true when uid becomes the new selection and its panel opens; tapping the already
	 * selected row returns false and changes nothing. uid must not be null, and view must contain
	 * panel_buttons.
	 */
	public boolean toggleCommandPanel(View view, String uid)
	{
		boolean selectionChanged = false;
		if (Log.D()) Log.d(TAG, "toggleCommandPanel");
		
		Context act = getContext();
		UMessage message = MessageUtil.getMessage(act, owner.folderType, uid);

		if (!uid.equals(selectedId))
		{
			// selection changed
			selectedId = uid;

			View view_buttons = view.findViewById(R.id.panel_buttons);
			if (panelButtons != null && panelButtons != view_buttons)
			{
				panelButtons.setVisibility(View.GONE);
			}
			panelButtons = view_buttons;
			
			view_buttons.setVisibility(View.VISIBLE);
			bindCommandButtons(view_buttons, message);
			
			selectionChanged = true;
		}
		
		return selectionChanged;
	}
	
	/**
	 * Every button uses owner.itemClickListener, which tells them apart by id. Delete starts
	 * hidden and shows only for folder 11, and for folder 10 when the message has no repComment
	 * field. Folder 10 also hides share, repost, close and favorite.
	 */
	private void bindCommandButtons(View view_buttons, UMessage message)
	{
		if (view_buttons == null || message == null)
		{
			return;
		}
	
		{
			ImageView btnOpen = (ImageView) view_buttons.findViewById(R.id.btn_open);
			if (btnOpen != null)
			{
				btnOpen.setOnClickListener(owner.itemClickListener);
			}
		}
	
		{
			ImageView btnShare = (ImageView) view_buttons.findViewById(R.id.btn_share);
			if (btnShare != null)
			{
				btnShare.setOnClickListener(owner.itemClickListener);
			}
		}
		
		{
			ImageView btnRepost = (ImageView) view_buttons.findViewById(R.id.btn_repost);
			if (btnRepost != null)
			{
				btnRepost.setOnClickListener(owner.itemClickListener);
			}
		}
		
		{
			ImageView btnComment = (ImageView) view_buttons.findViewById(R.id.btn_comment);
			if (btnComment != null)
			{
				btnComment.setOnClickListener(owner.itemClickListener);
			}
		}
		
		{
			ImageView btnClose = (ImageView) view_buttons.findViewById(R.id.btn_close);
			if (btnClose != null)
			{
				btnClose.setOnClickListener(owner.itemClickListener);
			}
		}
		
		{
			ImageView btnFavorite = (ImageView) view_buttons.findViewById(R.id.btn_favorite);
			if (btnFavorite != null)
			{
				btnFavorite.setOnClickListener(owner.itemClickListener);
				
				boolean favorite = MessageUtil.isFavorite(message);
				// un_fav for a message already marked favorite, fav otherwise.
				if (favorite)
				{
					ImageUtils.setImageResourceSafely(btnFavorite, R.drawable.un_fav);
				} else
				{
					ImageUtils.setImageResourceSafely(btnFavorite, R.drawable.fav);					
				}
			}
		}
		
		{
			ImageView btnDel = (ImageView) view_buttons.findViewById(R.id.btn_del);
			if (btnDel != null)
			{
				btnDel.setVisibility(View.GONE);
			}
		}
		
		if (owner.folderType == 11)
		{
			ImageView btnDel = (ImageView) view_buttons.findViewById(R.id.btn_del);
			if (btnDel != null)
			{
				btnDel.setVisibility(View.VISIBLE);
				btnDel.setOnClickListener(owner.itemClickListener);
			}
		} else if (owner.folderType == 10)
		{
			{
				ImageView btnShare = (ImageView) view_buttons.findViewById(R.id.btn_share);
				if (btnShare != null) btnShare.setVisibility(View.GONE);
			}
			
			{
				ImageView btnRepost = (ImageView) view_buttons.findViewById(R.id.btn_repost);
				if (btnRepost != null) btnRepost.setVisibility(View.GONE);
			}
			
			{
				ImageView btnClose = (ImageView) view_buttons.findViewById(R.id.btn_close);
				if (btnClose != null) btnClose.setVisibility(View.GONE);
			}
			
			{
				ImageView btnFavorite = (ImageView) view_buttons.findViewById(R.id.btn_favorite);
				if (btnFavorite != null) btnFavorite.setVisibility(View.GONE);
			}
			
			String repComment = message.getAppField("repComment"); 
			if (repComment == null)	// 带有repComment属性的消息不可以删除
			{
				ImageView btnDel = (ImageView) view_buttons.findViewById(R.id.btn_del);
				if (btnDel != null)
				{
					btnDel.setVisibility(View.VISIBLE);
					btnDel.setOnClickListener(owner.itemClickListener); 
				}			
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.SectionIndexer#getPositionForSection(int)
	 */
	@Override
	public int getPositionForSection(int section)
	{
		int count = getCount();
		// Example: with 40 rows, section 25 gives 10; section 100 gives 40, stepped back to 39.
		int pos = count * section / 100;
		if (pos >= count)
		{
			pos = pos - 1;
		}
		
		return pos;
	}

	/* (non-Javadoc)
	 * @see android.widget.SectionIndexer#getSectionForPosition(int)
	 */
	@Override
	public int getSectionForPosition(int position)
	{
		int count = getCount();
		// Example: with 40 rows, position 19 gives 20*100/40 = 50.
		return (position + 1) * 100 / count;
	}

	/* (non-Javadoc)
	 * @see android.widget.SectionIndexer#getSections()
	 */
	@Override
	public Object[] getSections()
	{
		if (Log.D()) Log.d(TAG, "getSections");
		
		if (sectionLabels == null)
		{
			// 101 labels, for sections 0 through 100.
			sectionLabels = new Object[101];
			for (int i = 0; i <= 100; i++)
			{
				sectionLabels[i] = String.valueOf(i) + "%"; 
			}
		}
		
		return sectionLabels;
	}

}
