/*
 * Kinds of gesture that GestureTracker can report from a touch sequence.
 */
package com.rennozo.ui.fling;

public enum GestureType {
	UNKNOWN, VIRTICAL_SCROLL, HORIZONTAL_SCROLL;
}
