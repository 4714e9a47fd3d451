/*
 * A RelativeLayout that plays animations, given as resource ids, when shown or hidden. setShowAnim
 * and setHideAnim must be called before the start methods, which load the stored ids (0 by
 * default). isHiding passes a pending hide from startHideAnim to onAnimationEnd, which makes the
 * view GONE.
 */
package com.rennozo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

public class AnimRelativeLayout extends RelativeLayout {
	private int hideAnim, showAnim;
	private boolean isHiding;
	
	public AnimRelativeLayout(Context context)
	{
		super(context);
		isHiding = false;
	}

	public AnimRelativeLayout(Context context, AttributeSet attrs)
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
		// With the flag cleared, the show animation's end leaves the view visible even after an
		// earlier hide request.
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
        	// Cleared so a later animation ending, such as a show, does not hide the view once
        	// more.
        	isHiding = false;
            this.setVisibility(View.GONE);
        }
    }
}
