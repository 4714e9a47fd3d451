/*
 * Callback for a changed scroll position, given as x and y offsets.
 */
package com.rennozo.ui.fling;

public interface PositionListener {
    public void onPositionChanged(int scrollX, int scrollY);
}
