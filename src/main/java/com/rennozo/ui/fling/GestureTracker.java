/*
 * Classifies a touch gesture as vertical, horizontal or unknown from its first and latest events,
 * and feeds moves to a VelocityTracker. startTracking must run before recordMove, because it
 * creates the tracker that recordMove writes to.
 */
package com.rennozo.ui.fling;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.VelocityTracker;

public class GestureTracker {

	private static MotionEvent startEvent;
	private static MotionEvent endEvent;
	private final int touchSlop;
	private final float density;
	private VelocityTracker velocityTracker;
	
	
	public GestureTracker(Context context) {
		Resources r = context.getResources();
		density = r.getDisplayMetrics().density;
		// Slop is 10 dp converted to pixels and rounded: density 2.0 gives 20.5, which is
		// truncated to 20.
		touchSlop = (int) (10 * this.density + 0.5f);
		
	}

	public void recordMove(MotionEvent ev) {
		if(endEvent!=null)
			endEvent.recycle();
		endEvent=MotionEvent.obtain(ev);
		velocityTracker.addMovement(ev);
		
	}
	
	public VelocityTracker getVelocityTracker(){
		return velocityTracker;
	}

	
	public void recycleVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	public void startTracking(MotionEvent ev) {
		if(velocityTracker!=null)
			recycleVelocityTracker();
		
		GestureTracker.startEvent = MotionEvent.obtain(ev);
		velocityTracker = VelocityTracker.obtain();
		
	}

	public GestureType getGestureType() {
		GestureType result;
		
		if(startEvent==null||endEvent==null)
			return GestureType.UNKNOWN;
		
		float dx=Math.abs(startEvent.getX()-endEvent.getX());
		float dy=Math.abs(startEvent.getY()-endEvent.getY());
		
		if(dx<touchSlop&&dy<touchSlop){
			result=GestureType.UNKNOWN;
		}else if(dx*1.5<=dy){
			result=GestureType.VIRTICAL_SCROLL;
		}else if(dx>50){
			result=GestureType.HORIZONTAL_SCROLL;
		}else{
			result=GestureType.UNKNOWN;
		}
		return result;
	}
	
	

}
