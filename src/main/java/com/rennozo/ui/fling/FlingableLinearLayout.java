/*
 * Horizontally scrollable row of children that follows the finger, clamps its scroll offset and
 * can animate to a target offset. onInterceptTouchEvent watches each gesture and, once the
 * GestureTracker classifies it as a horizontal scroll, takes the gesture over so that onTouchEvent
 * drags the content by each move's delta. On release a parent reads getFlingDirection and calls
 * startScrollTo. computeScroll then steps the Scroller frame by frame and reports the final
 * position to the PositionListener. onLayout decides whether the children are wider than the view,
 * and while they are not, the public scrollTo ignores every request.
 */
package com.rennozo.ui.fling;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class FlingableLinearLayout extends LinearLayout {

    /**
     * True while the Scroller is still producing frames, so that computeScroll reports the end
     * position to flingListener once, on the first frame after the animation stops.
     */
    private boolean flinging;
    private int lastTouchX;
    private PositionListener flingListener;
    /**
     * Set by onLayout; while false, the public scrollTo does nothing and startScrollTo refuses to
     * start.
     */
    private boolean contentOverflows;
    private GestureTracker velocityHelper;
    /**
     * Axis of the current gesture: reset to UNKNOWN on each down touch and fixed by the first move
     * the tracker can classify.
     */
    private GestureType scrollAxis;
    /**
     * Once startScrollTo has set this, a down touch no longer aborts a running animation.
     */
    private boolean autoScrolling;

    public FlingableLinearLayout(Context context) {
        super(context);
        velocityHelper = new GestureTracker(context);
        initScroller();
    }

    public FlingableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        velocityHelper = new GestureTracker(context);
        initScroller();
    }

    private void initScroller() {
        Context context = getContext();
        scroller = new Scroller(context);
    }

    public boolean isAnimating() {
        return ! scroller.isFinished();
    }

    public void setOnFlingListener(PositionListener flingListener) {
        this.flingListener = flingListener;
    }

    private FlingDirection flingDirectionFor(int velocityX) {
        if (GestureType.HORIZONTAL_SCROLL != scrollAxis) {
            return FlingDirection.NONE;
        }
        // The velocity is in pixels per second (see getVelocityX) and is compared against the
        // platform's scaled minimum fling speed; a speed at or below it gives NONE, and a positive
        // value, meaning the finger moved right, gives RIGHT.
        int mFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
        FlingDirection flingDirection = FlingDirection.NONE;
        if (Math.abs(velocityX) > mFlingVelocity) {
            flingDirection = velocityX > 0 ? FlingDirection.RIGHT : FlingDirection.LEFT;
        }
        return flingDirection;
    }

    private int getVelocityX() {
        final VelocityTracker velocityTracker = velocityHelper.getVelocityTracker();
        // 1000 makes the tracker report pixels per second; recycleVelocityTracker is called right
        // after the value is read.
        velocityTracker.computeCurrentVelocity(1000);
        int velocityX = (int) velocityTracker.getXVelocity();
        velocityHelper.recycleVelocityTracker();
        return velocityX;
    }

    public boolean startScrollTo(int x) {
        boolean canScroll = false;
        if (contentOverflows) {
            int y = getScrollY();
            int oldX = getScrollX();
            autoScrolling = true;
            // Only x moves: the Scroller starts at the current offset with delta x - oldX, and
            // invalidate leads to computeScroll, which applies each step with super.scrollTo and
            // so bypasses the clamp in scrollTo.
            scroller.startScroll(oldX, y, x - oldX, 0);
            invalidate();
            canScroll = true;
        }
        return canScroll;
    }

    private Scroller scroller;

    public FlingDirection getFlingDirection() {
        return flingDirectionFor(getVelocityX());
    }

    private int leftMargin;
    private int rightMargin;

    public void setLeftScrollMargin(int leftMargin) {
        this.leftMargin = leftMargin;
        // Goes to super so that the start offset of -leftMargin is applied even before onLayout
        // has set contentOverflows.
        super.scrollTo(-leftMargin, getScrollY());
    }

    @Override
    public void scrollTo(int x, int y) {
        if (contentOverflows) {
            // Largest allowed offset is the content width beyond the view plus the right margin.
            // Example: content 3000 wide, view 1000, right margin 0 gives 2000, so x = 2500
            // becomes 2000; x = -50 with left margin 20 becomes -20.
            int rightValue = getMeasuredWidth() - getWidth() + this.rightMargin;
            if (x < -this.leftMargin) {
                x = -this.leftMargin;
            } else if (x > rightValue) {
                x = rightValue;
            }
            super.scrollTo(x, y);
        }
    }

    private ScrollListener scrollListener;

    public void setOnScrollListener(ScrollListener l) {
        scrollListener = l;
    }

    public void setRightScrollMargin(int rightMargin) {
        this.rightMargin = rightMargin;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (scrollListener != null) {
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = true;
        // Moves reach here only after the axis is known; unless it is horizontal the events are
        // left unconsumed.
        if (GestureType.HORIZONTAL_SCROLL == scrollAxis) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                applyDrag(event);
                velocityHelper.recordMove(event);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                velocityHelper.recycleVelocityTracker();
            }
        } else {
            consumed = false;
        }
        return consumed;
    }

    private void applyDrag(MotionEvent event) {
        int touchX = (int) event.getX();
        // lastTouchX was seeded when the gesture was intercepted, so the first drag step is
        // measured from that point and not from the down position.
        int delta = touchX - lastTouchX;
        scrollByDelta(delta);
        lastTouchX = touchX;
    }

    private void scrollByDelta(int delta) {
        // Negated so the content follows the finger: a finger moving right by 30 gives
        // scrollBy(-30, 0), which lowers the offset and passes through the clamping scrollTo.
        scrollBy(-delta, 0);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int requiredWidth = 0;
        // Sums the laid-out widths of the children to decide whether there is anything to scroll.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            requiredWidth += child.getWidth();
        }
        contentOverflows = requiredWidth + leftMargin + rightMargin > getWidth();
        // Content that fits is held at the left-margin offset.
        if (!contentOverflows) {
            super.scrollTo(-leftMargin, getScrollY());
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns true while the animation still has frames, and each frame
        // schedules the next through postInvalidate.
        if (scroller.computeScrollOffset()) {
            flinging = true;
            super.scrollTo(scroller.getCurrX(), getScrollY());
            postInvalidate();
        } else if (flinging) {
            flinging = false;
            if (flingListener != null) {
                flingListener.onPositionChanged(getScrollX(), getScrollY());
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A user touch stops a running fling unless an automatic scroll was started.
            if (!autoScrolling) {
                cancelAnimation();
            }
            velocityHelper.startTracking(event);
            scrollAxis = GestureType.UNKNOWN;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (scrollAxis == GestureType.UNKNOWN) {
                velocityHelper.recordMove(event);
                scrollAxis = velocityHelper.getGestureType();
                if (scrollAxis == GestureType.HORIZONTAL_SCROLL) {
                    // Seeds the drag origin so applyDrag measures from this move; returning true
                    // sends the rest of the gesture to onTouchEvent.
                    lastTouchX = (int) event.getX();
                    intercepted = true;
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            velocityHelper.recycleVelocityTracker();
        }
        return intercepted;
    }

    private void cancelAnimation() {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
    }
}
