/*
 * Builds notice rows on top of ArrayAdapter, which inflates notices_row_view and fills
 * notice_name; getView then overrides that text with item.name. Items of type 104 get an avatar, a
 * new-message flag and the rail icon. Their avatar URL comes from the member cache or, failing
 * that, from the cached profile of a user id cut out of the member id, and is loaded through the
 * shared ResourceLoader. Items of type 101 hide the image, flag and mask; other types get only the
 * shared steps.
 */
package com.rennozo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.data.Channel;
import com.rennozo.data.Member;
import com.rennozo.data.NoticeItem;
import com.rennozo.data.Profile;
import com.rennozo.provider.ChannelManager;
import com.rennozo.provider.MemberCache;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;
import com.rennozo.util.ResourceLoader;
import com.rennozo.util.WeiboMessages;

import java.util.List;

/**
 * Adapter listing notices, loading the member avatars through a ResourceLoader.
 */
public class NoticeAdapter extends ArrayAdapter<NoticeItem> {

	private final String LOG_TAG = "RennoZo." + getClass().getSimpleName();

    /**
     * Receives one image task for each type-104 row that ends up with a non-empty avatar URL.
     */
    private ResourceLoader imageLoader;

    private final View.OnTouchListener touchListener;
    /**
     * Creates a new notice adapter.
     *
     * @param context Used for creating the views within the adapter
     * @param objects The notices to show
     * @param touchListener Set on every row
     * @param imageLoader ResourceLoader that loads the member avatars
     */
    public NoticeAdapter(Context context, List<NoticeItem> objects,
            View.OnTouchListener touchListener, ResourceLoader imageLoader) {

        // Each notice is placed in R.layout.notices_row_view, with its name
        // shown in R.id.notice_name.
        super(context, R.layout.notices_row_view, R.id.notice_name, objects);
    	this.touchListener = touchListener;

        this.imageLoader = imageLoader;
        if (Log.D()) Log.d(LOG_TAG, "SpecialUserAdapter objects = " + objects);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewGroup parentView = (ViewGroup) convertView;
    	// The previous row's view tree goes to ImageUtils.recycleViewTree before ArrayAdapter
    	// reuses convertView; convertView is null for a fresh row and is cast as is.
    	ImageUtils.recycleViewTree(parentView);

    	if (Log.D()) Log.d(LOG_TAG, "getView position = " + position);
        View view = super.getView(position, convertView, parent);

    	TextView txv_name = (TextView)view.findViewById(R.id.notice_name);
        ImageView entryImageView = (ImageView) view.findViewById(R.id.notice_image);
        ImageView img_bg = (ImageView) view.findViewById(R.id.avatar_mask);
    	ImageView newflag = (ImageView)view.findViewById(R.id.newflag);
    	
    	/* reset the image of a recycled row */
    	ImageUtils.setImageResourceSafely(entryImageView, R.drawable.head_icon);
    	
    	NoticeItem item = getItem(position);

    	if (item == null) {
    		txv_name.setText("");
    	}
    	else {
    		entryImageView.setVisibility(View.VISIBLE);
    		// The tag is cleared so that a recycled image view no longer carries the previous
    		// row's avatar URL; it is set again only when a new URL is queued.
    		entryImageView.setTag(null);

    		if (item.type == 104) {
    			img_bg.setVisibility(View.VISIBLE);

    			String memberId = item.targetId;
    			Member group = MemberCache.getMember(getContext(), memberId);
    			String avatarUrl = "";
	            if(group != null) {
	            	avatarUrl = group.profile_image_url;
	            }
	            
    			// The flag shows only when the cached member exists and has unread messages; a
    			// missing member hides it.
    			if (group != null && group.newMsgCount > 0) {
    				newflag.setVisibility(View.VISIBLE);
    			} else {
    				newflag.setVisibility(View.GONE);
    			}	
            	
        		String channelId = group != null ? group.channelId : null;
            	// Fallback when the member has no avatar URL: the user id is memberId with its
            	// first channelId.length() + 3 characters dropped, so a 5-character channelId
            	// leaves memberId from index 8 on. The cached profile's URL is used only if that
            	// profile's user_id equals this id.
            	if (TextUtils.isEmpty(avatarUrl) && group != null) {
					String userId = memberId.substring(channelId.length()+3);
					if (Log.D()) Log.d(LOG_TAG, "memberid = " + memberId + ", userid = " + userId + ", name = " + item.name);
					Profile profile = WeiboMessages.getCachedProfile(getContext(), userId);
					if (Log.D()) Log.d(LOG_TAG, "profile = " + profile);
					if (profile != null && userId.equals(profile.user_id)) {
						avatarUrl = profile.profile_image_url;
					}
            	}
            	if (!TextUtils.isEmpty(avatarUrl)) {
            		entryImageView.setTag(avatarUrl);
                	// Reached only when a member was found, since avatarUrl stays empty otherwise;
                	// the member's channel, the URL, the argument 2 and the target view go to the
                	// loader.
                	Channel channel = ChannelManager.getChannelById(getContext(), channelId);
            		imageLoader.addImageTask(channel, avatarUrl, 2, entryImageView, ImageUtils.imageSetter);
            	}
            }
    		else if (item.type == 101) {
    			entryImageView.setVisibility(View.GONE);
    			newflag.setVisibility(View.GONE);
    			img_bg.setVisibility(View.GONE);
    		}
    		
    		/* Update the TextView's content. */
    		String name = item.name;
    		
    		
	    	ImageView context_rail_affordance = (ImageView) view.findViewById(R.id.context_rail_affordance);

    	    // Type 104 gets 20 sp text with the rail icon visible and type 101 gets 22 sp with it
    	    // gone; other types keep the size and visibility already on the view.
    	    if (item.type == 104) {
 		    	context_rail_affordance.setVisibility(View.VISIBLE);
    		    txv_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

    	    } else if (item.type == 101) {
 		    	context_rail_affordance.setVisibility(View.GONE);
    	        txv_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    	    }
	    	
	    	// Padding is zeroed on every bind.
	    	txv_name.setPadding(0, 0, 0, 0);
    		txv_name.setText(name);
            view.setOnTouchListener(touchListener);
    	}
    	return view;
    }

}
