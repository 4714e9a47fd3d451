package com.rennozo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds one child larger than itself and scrolls it both ways by dragging. Two-finger pinches go
 * to the scale gesture listener set with setGestureListener.
 */
public class HVScrollView extends FrameLayout {

	private ScaleGestureDetector scaleDetector;
	private final int touchSlop;
	private float lastX;
	private float lastY;
	private boolean dragging;

	public HVScrollView(Context context) {
		this(context, null);
	}

	public HVScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setGestureListener(ScaleGestureDetector.OnScaleGestureListener listener) {
		scaleDetector = (listener == null) ? null : new ScaleGestureDetector(getContext(), listener);
	}

	/**
	 * The child is measured at its own size in both directions, so it may be larger than this view.
	 */
	@Override
	protected void measureChildWithMargins(View child, int widthSpec, int widthUsed, int heightSpec, int heightUsed) {
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(unspecified, unspecified);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A child that shrank (zoomed out) may leave the old scroll position past its edge.
		scrollClamped(0, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop) {
				dragging = true;
			}
			break;
		default:
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (scaleDetector != null) {
			scaleDetector.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A pinch only scales; a single finger drags the child.
			if (ev.getPointerCount() == 1 && (scaleDetector == null || !scaleDetector.isInProgress())) {
				scrollClamped((int) (lastX - ev.getX()), (int) (lastY - ev.getY()));
			}
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger left on screen continues the drag from where it is.
			int index = ev.getActionIndex() == 0 ? 1 : 0;
			lastX = ev.getX(index);
			lastY = ev.getY(index);
			break;
		default:
			break;
		}
		return true;
	}

	private void scrollClamped(int dx, int dy) {
		if (getChildCount() == 0) {
			return;
		}
		View child = getChildAt(0);
		int maxX = Math.max(0, child.getWidth() - getWidth());
		int maxY = Math.max(0, child.getHeight() - getHeight());
		int x = Math.max(0, Math.min(maxX, getScrollX() + dx));
		int y = Math.max(0, Math.min(maxY, getScrollY() + dy));
		if (x != getScrollX() || y != getScrollY()) {
			scrollTo(x, y);
		}
	}
}
