/*
 * A LinearLayout that can slide or fade in and out with animations given as resource ids.
 * setShowAnim and setHideAnim must be called first, since the start methods load whatever ids are
 * stored, 0 by default. The isHiding flag carries a hide request from startHideAnim to
 * onAnimationEnd.
 */
package com.rennozo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class AnimLinearLayout extends LinearLayout {
	private int hideAnim, showAnim;
	private boolean isHiding;
	
	public AnimLinearLayout(Context context)
	{
		super(context);
		isHiding = false;
	}

	public AnimLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		isHiding = false;
	}

	public void setShowAnim(int resid)
	{
		showAnim = resid;	
	}
	
	public void setHideAnim(int resid)
	{
		hideAnim = resid;
	}
		
	public void startShowAnim()
	{
		// Clearing the flag means the end of this show animation never sets the view GONE, even if
		// a hide was started earlier.
		isHiding = false;
    	this.setVisibility(View.VISIBLE);
    	Animation a = AnimationUtils.loadAnimation(this.getContext(), this.showAnim);
    	this.startAnimation(a);		
	}
	
	public void startHideAnim()
	{
		isHiding = true;//不要提前取消显示，否则看不到动作
    	Animation a = AnimationUtils.loadAnimation(this.getContext(), this.hideAnim);
    	this.startAnimation(a);		
	}

	@Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        //动画结束的时候，才取消显示
        if(isHiding)
        {
        	// Reset so that the next animation to end, for example a show, does not hide the view
        	// again.
        	isHiding = false;
            this.setVisibility(View.GONE);
        }
    }
}
