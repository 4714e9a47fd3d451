package com.rennozo.ui.fling;

/**
 * Directions a fling can be in
 */
public enum FlingDirection {
    NONE,
    /**
     * LEFT makes ScrollPageView advance to the next page.
     */
    LEFT,
    RIGHT
}
