/*
 * Text label for a tab that also carries an index, a free-form extra string, a folder and the
 * horizontal span it was laid out at.
 */
package com.rennozo.ui.fling;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.rennozo.data.Folder;

/**
 * Tab label that remembers its index, extra data, folder and horizontal position.
 */
public class Tab extends TextView {
	private int index;
	private String extra;
	private int leftPos;
	private int rightPos;
	private boolean leftEdge;
	private boolean rightEdge;
	private Folder folder;
	

	public Tab(Context context) {
		super(context);
	}

	public Tab(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Tab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	

	/**
	 * Records the tab's span starting at the given left and returns its right edge, so the next
	 * tab can start there: left 100 with measured width 80 returns 180. It must run after
	 * measurement, or the width counts as zero.
	 */
	public int layoutTab(int localLeftPos, boolean isLeftEdge, boolean isRightEdge) {
		leftPos = localLeftPos;
		rightPos = leftPos +getMeasuredWidth();
		leftEdge = isLeftEdge;
		rightEdge = isRightEdge;
		return rightPos;
	}

	public String getExtra() {
		return extra;
	}
	
	public int getIndex(){
		return index;
	}
	
	public int getLeftPos() {
		return leftPos;
	}

	public int getRightPos() {
		return rightPos;
	}

	public void setExtra(String extra) {
		this.extra = extra;
		
	}

	public void setIndex(int i) {
		this.index = i;
	}

	public Folder getFolder() {
		return folder;
	}

	public void setFolder(Folder folder) {
		this.folder = folder;
	}
	

}
