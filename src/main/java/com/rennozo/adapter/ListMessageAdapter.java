/*
 * Binds a list of message ids to rows of message_row_view, filling each row from messages already
 * held by MessageUtil's cache. It also implements SectionIndexer so a fast scroller can jump by
 * percent. getView binds the content, the command panel, the portrait and the attachment
 * thumbnail. The command panel shows only on the row whose id equals selectedId, and panelButtons
 * remembers that panel so toggleCommandPanel can hide it when another row is picked. Image
 * downloads go through the ResourceLoader, and each ImageView's tag holds the url requested for
 * it.
 */
package com.rennozo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import com.rennozo.R;
import com.rennozo.business.MessageUtil;
import com.rennozo.data.Channel;
import com.rennozo.data.Profile;
import com.rennozo.data.UMessage;
import com.rennozo.provider.ChannelManager;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;
import com.rennozo.util.ResourceLoader;

import java.util.ArrayList;

public class ListMessageAdapter extends ArrayAdapter<String> implements SectionIndexer
{
	private static final String TAG = "RennoZo." + ListMessageAdapter.class.getSimpleName();
	/**
	 * Labels "0%" to "100%", built on the first getSections call and shared by every instance of
	 * this class.
	 */
	private static Object[] sectionLabels = null;
	
	private final View.OnTouchListener touchListener;
	private final View.OnClickListener clickListener;
	private final View.OnClickListener attachClickListener;
	private final ResourceLoader loader;
	/**
	 * Id of the row whose command panel is open, or null for none; getView reads it so the panel
	 * comes back when that row is rebound after scrolling.
	 */
	public String				selectedId;
	/** Hosts that handle btn_del set this; the others never show delete. */
	public boolean				deleteEnabled;
	
	/**
	 * Panel of the selected row as last bound; getView clears it when the view holding it is
	 * rebound to another id, so toggleCommandPanel does not hide a panel that now shows a
	 * different message.
	 */
	private View panelButtons = null;
	/**
	 * Position passed to the most recent getView call.
	 */
	public int position = -1;

	/**
	 * Channel of the message bound last; each bound row overwrites it.
	 */
	private Channel				channel;

	public ListMessageAdapter(Context context, ArrayList<String> msgIds, View.OnTouchListener touchListener, View.OnClickListener clickListener, View.OnClickListener attachClickListener,
			ResourceLoader loader)
	{
		// ArrayAdapter inflates message_row_view and writes each id's toString into txt_content;
		// the binding below works on top of that row.
		super(context, R.layout.message_row_view, R.id.txt_content, msgIds);
		this.touchListener = touchListener;
		this.clickListener = clickListener;
		this.attachClickListener = attachClickListener;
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
		// Runs on the recycled row before ArrayAdapter reuses it; convertView is null when a fresh
		// row must be inflated.
		ImageUtils.recycleViewTree((ViewGroup) convertView);
		
		View view = super.getView(position, convertView, parent);
		this.position = position;
		
		view.setOnTouchListener(touchListener);
		
		Context act = getContext();
		String uid = getItem(position);
		// A null result takes the plain branch below, so the row keeps the id text that
		// ArrayAdapter wrote.
		UMessage message = MessageUtil.getCachedMessage(uid);
		if (message == null)
		{
			// Ids missing from the cache keep the plain row, without command buttons or attachment.
			View panel_buttons = view.findViewById(R.id.panel_buttons);
			panel_buttons.setVisibility(View.GONE);
			// A recycled view that carried the open panel gives up that role, since it now shows
			// another id.
			if (panelButtons == panel_buttons)
			{
				panelButtons = null;
			}
			ImageView imgAttach = (ImageView) view.findViewById(R.id.img_attach);
			imgAttach.setVisibility(View.GONE);
			// Clearing the message tag and listener keeps a tap on a recycled thumbnail from
			// opening the message it showed before.
			imgAttach.setTag(R.id.attachMessage, null);
			imgAttach.setOnClickListener(null);
		} else
		{
			// 将消息填充入view
			MessageUtil.bindMessageView(act, view, message, loader);

			// command buttons
			View panel_buttons = view.findViewById(R.id.panel_buttons);
			// Example: with selectedId "a", the row for "a" shows its panel and records it, and
			// every other row hides its panel, even a recycled view that used to hold it.
			if (selectedId == null || message == null || !selectedId.equals(uid))
			{
				panel_buttons.setVisibility(View.GONE);
				if (panelButtons == panel_buttons)
				{
					panelButtons = null;
				}
			} else
			{
				panel_buttons.setVisibility(View.VISIBLE);
				panelButtons = panel_buttons;
				bindCommandButtons(panel_buttons, message);
			}

			ImageView iPortrait = (ImageView) view.findViewById(R.id.img_portrait);
			// Resetting to the default head icon and a null tag before the new request keeps a
			// recycled row from showing the previous sender's portrait.
			ImageUtils.setImageResourceSafely(iPortrait, R.drawable.head_icon);
			iPortrait.setTag(null);
			
			ImageView imgAttach = (ImageView) view.findViewById(R.id.img_attach);

			channel = ChannelManager.getChannelByMessage(act, message);
			boolean portraitCached = false;
			boolean imageAttached = false;
			if (message != null)
			{
				portraitCached = loadPortrait(channel, view, message.senderInfo);
				
				imageAttached = message.hasImgAttach();
			}

			// attach image
			if (imageAttached)
			{
				imgAttach.setVisibility(View.VISIBLE);
				// Made visible first, then set back to GONE below if no thumbnail url or no
				// channel is available to fetch it.
				imageAttached = loadAttachImage(channel, imgAttach, message);
				if (imageAttached)
				{
					imgAttach.setTag(R.id.attachMessage, message);
					imgAttach.setOnClickListener(attachClickListener);
				}
			}
			// All tags and the listener are cleared, so a reused view carries nothing over from an
			// earlier message.
			if (!imageAttached)
			{
				imgAttach.setVisibility(View.GONE);
				imgAttach.setTag(null);
				imgAttach.setTag(R.id.attachProgress, null);
				imgAttach.setTag(R.id.attachMessage, null);
				imgAttach.setOnClickListener(null);
			}

			if (!portraitCached)
			{
				ImageUtils.setImageResourceSafely(iPortrait, R.drawable.head_icon);
			}
			
			ImageView flagRead = (ImageView) view.findViewById(R.id.img_flagread);
			// This list never shows the read marker.
			flagRead.setVisibility(View.GONE);
		}
		
		return view;
	}

	/**
	 * Selects the row uid and opens its command panel, closing the one open before. Returns false
	 * when uid is already selected, so a second tap on the same row can open the message.
	 */
	public boolean toggleCommandPanel(View view, String uid)
	{
		if (uid == null || uid.equals(selectedId))
		{
			return false;
		}
		selectedId = uid;

		View view_buttons = view.findViewById(R.id.panel_buttons);
		// Only the previous panel is hidden; if the same view comes in again it stays visible.
		if (panelButtons != null && panelButtons != view_buttons)
		{
			panelButtons.setVisibility(View.GONE);
		}
		panelButtons = view_buttons;
		if (view_buttons != null)
		{
			view_buttons.setVisibility(View.VISIBLE);
			// Buttons are bound from the cached message; when the message is not cached,
			// bindCommandButtons returns early and the panel stays visible without listeners.
			bindCommandButtons(view_buttons, MessageUtil.getCachedMessage(uid));
		}
		return true;
	}

	/**
	 * Every button shares clickListener, which tells them apart by view id. Delete is offered only
	 * where the host handles it, on messages sent by the account that owns them.
	 */
	private void bindCommandButtons(View view_buttons, UMessage message)
	{
		if (message == null)
		{
			return;
		}
		// All six ids share the one listener; ids missing from the layout are skipped.
		int[] ids = { R.id.btn_open, R.id.btn_share, R.id.btn_repost, R.id.btn_comment, R.id.btn_favorite, R.id.btn_del };
		for (int id : ids)
		{
			View button = view_buttons.findViewById(id);
			if (button != null)
			{
				button.setOnClickListener(clickListener);
			}
		}

		ImageView btnFavorite = (ImageView) view_buttons.findViewById(R.id.btn_favorite);
		if (btnFavorite != null)
		{
			// Icon follows the current state: un_fav for a message already marked favorite, fav
			// otherwise.
			ImageUtils.setImageResourceSafely(btnFavorite, MessageUtil.isFavorite(message) ? R.drawable.un_fav : R.drawable.fav);
		}

		// The hosts of this adapter have no close command.
		View btnClose = view_buttons.findViewById(R.id.btn_close);
		if (btnClose != null)
		{
			btnClose.setVisibility(View.GONE);
		}

		View btnDel = view_buttons.findViewById(R.id.btn_del);
		if (btnDel != null)
		{
			Channel ch = ChannelManager.getChannelByMessage(getContext(), message);
			// Delete shows only if deleteEnabled is set, the channel and its profile are known,
			// the sender is known, and the profile's user_id equals the sender's; any null along
			// the way hides it.
			boolean own = deleteEnabled && ch != null && ch.profile != null && message.senderInfo != null
					&& ch.profile.user_id != null && ch.profile.user_id.equals(message.senderInfo.user_id);
			btnDel.setVisibility(own ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Sets the placeholder image, then queues a thumbnail download through loader when the message
	 * has a thumbnail url and a channel; getView keeps or hides the view based on whether a
	 * download was queued.
	 */
	private boolean loadAttachImage(Channel ch, ImageView attachView, UMessage message)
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
	 * Queues the sender's portrait download only when both the url and the channel are known,
	 * tagging the ImageView with that url.
	 */
	private boolean loadPortrait(Channel ch, View view, Profile sender)
	{
		boolean portraitCached = false;
		if (sender != null)
		{
			String url = sender.profile_image_url;
			if (url != null && ch != null)
			{
				ImageView iPortrait = (ImageView) view.findViewById(R.id.img_portrait);
				iPortrait.setTag(url);
				
				loader.addImageTask(ch, url, 1, iPortrait, ImageUtils.imageSetter);
			}
		}

		return portraitCached;
	}
		
	/* (non-Javadoc)
	 * @see android.widget.SectionIndexer#getPositionForSection(int)
	 */
	@Override
	public int getPositionForSection(int section)
	{
		// Maps a percent section to a row index. Example: with 50 rows, section 30 gives 50*30/100
		// = 15; section 100 gives 50, which is stepped back to 49 so the last row is returned.
		int count = getCount();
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
		// Maps a row back to a percent, using position+1 and integer division. Example: with 50
		// rows, position 9 gives 10*100/50 = 20, so the scroller labels it 20%.
		return (position + 1) * 100 / count;
	}

	/* (non-Javadoc)
	 * @see android.widget.SectionIndexer#getSections()
	 */
	@Override
	public Object[] getSections()
	{
		if (Log.D()) Log.d(TAG, "getSections");
		
		// 101 labels, because sections run from 0 through 100 inclusive.
		if (sectionLabels == null)
		{
			sectionLabels = new Object[101];
			for (int i = 0; i <= 100; i++)
			{
				sectionLabels[i] = String.valueOf(i) + "%"; 
			}
		}
		
		return sectionLabels;
	}

}
