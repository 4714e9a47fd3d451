/*
 * Popup menu anchored to a view that lists action items vertically in a track. Items are collected
 * with addActionItem or addActionItems. The first show inflates the layout and builds one row per
 * collected item, so items added after that first show get no row. Each show places the popup
 * above the anchor, centered on it horizontally, or below it when there is too little room above,
 * and may animate the track.
 */
package com.rennozo.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.util.ImageUtils;

import popup.action.menu.ActionMenuItem;
import popup.action.menu.AnchoredPopup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VerticalQuickAction extends AnchoredPopup {
 

    /**
     * When there are more items than this, show sets a fixed window height of 300; smaller lists
     * keep the window's existing height.
     */
    private static final int EDGE_SIZE = 5;
 
    
	private View mRoot;
	private View mScroll; // the direct child of mRoot ScrollView
	
	private ViewGroup mTrack;
	
	private List<ActionMenuItem> mActionList;
 
	private Animation mTrackAnim;
	
	private final Context mContext;
	private final LayoutInflater mInflater;
	/**
	 * Set by init so that the layout and the item rows are built only once.
	 */
	private boolean initFlag=false;
	/**
	 * Decides whether show starts the track animation. init sets it to true, so an animateTrack
	 * call made before the first show is overwritten.
	 */
	private boolean mAnimateTrack;
	
	
	public VerticalQuickAction(View anchor,Handler handler) {
		
		super(anchor,handler);
		
		mActionList=new ArrayList<ActionMenuItem>();
		mContext=anchor.getContext();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
	
	/**
	 * Called lazily from the first show, after all items added so far are known; it inflates the
	 * root, sets it as the content and builds the rows.
	 */
	private void init(){
		
		mRoot = mInflater.inflate(R.layout.vertical_quickaction, null);
		mScroll = mRoot.findViewById(R.id.scroll);
		setContentView(mRoot);
		
        mTrackAnim = AnimationUtils.loadAnimation(anchor.getContext(), R.anim.v_rail);
        mTrackAnim.setInterpolator(new TrackInterpolator(this));

        mTrack = (ViewGroup) mRoot.findViewById(R.id.tracks);
    
		mAnimateTrack=true;
		
		initFlag=true;
		
		createActionList();
	}
	
	public void animateTrack(boolean anim) {
        mAnimateTrack = anim;
    }

	
    public void addActionItem(ActionMenuItem action) {
        mActionList.add(action);
    }

    public void addActionItems(ActionMenuItem... actions) {
        mActionList.addAll(Arrays.asList(actions));
    }
	
	
	public void show() {
		if(!initFlag){
			init();
		}
		preShow();

		int xPos, yPos;
		
		int act_height;
		
		if(mActionList.size()>EDGE_SIZE){
			act_height= 300;
			window.setHeight(act_height);
		}
		
		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight());

		// Starts with the downward background; it is switched below if the popup has to go under
		// the anchor.
		ImageUtils.setBackgroundResourceSafely(mScroll, R.drawable.action_down_bg);
		
		mRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		mRoot.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootWidth = mRoot.getMeasuredWidth();
		int rootHeight = mRoot.getMeasuredHeight();

		
		// Places the popup's bottom at the anchor's top, shifted down by the anchor's top padding.
		yPos = anchorRect.top - rootHeight +anchor.getPaddingTop();
		
		//if there is not enough space above the anchor,
		//show the popup below it with the upward background
		if(rootHeight+50>anchorRect.top){
			// For example, rootHeight 200 with anchor top 220 gives 250 > 220, so the popup opens
			// at the anchor's bottom.
			yPos=anchorRect.bottom;
			ImageUtils.setBackgroundResourceSafely(mScroll, R.drawable.action_up_bg);
		}

		// Centers the popup on the anchor; for example, an anchor center of 240 and a width of 200
		// give x = 140.
		xPos = anchorRect.centerX() - rootWidth/2;
		

		window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);

		// The animation uses the shared mTrackAnim, loaded once in init.
		if(mAnimateTrack)mTrack.startAnimation(mTrackAnim);
	}
	
	
	
	/**
	 * Create action list
	 */
	private void createActionList() {
		View view;
		int i=0;
		int count=mActionList.size();
		
		// Rows are added at index i, so they keep the order in which items were added.
		for (i = 0; i < count; i++) {
			view = getActionItem(mActionList.get(i));

			view.setFocusable(true);
			view.setClickable(true);
			
			mTrack.addView(view, i);
		}
		
	}

	/**
	 * Get action item {@link View}
	 * 
	 * @param action
	 *            the action item
	 * @return action item {@link View}
	 */
	private View getActionItem(ActionMenuItem action) {
		// Each row stores its item as the view tag. A null title hides the text view, and a null
		// listener leaves the row with no click handler.
		LinearLayout container = (LinearLayout) mInflater.inflate(
				R.layout.vertical_action_item, null);
		TextView title = (TextView) container.findViewById(R.id.title);

		container.setTag(action);

		String s = action.getTitle();
		View.OnClickListener listener =action.getListener();
		if (s != null) {
			title.setText(s);
		} else {
			title.setVisibility(View.GONE);
		}

		if (listener != null) {
			container.setOnClickListener(listener);
		}

		return container;
	}
	
}
