package com.rennozo.ui;

import android.view.animation.Interpolator;

/**
 * Track animation curve of {@link VerticalQuickAction}: rises past the end and settles back, so
 * the items overshoot slightly as they slide in.
 */
class TrackInterpolator implements Interpolator {
	final VerticalQuickAction quickAction;

	TrackInterpolator(VerticalQuickAction quickAction) {
		this.quickAction = quickAction;
	}

	@Override
	public float getInterpolation(float t) {
		final float inner = (t * 1.55f) - 1.1f;
		return 1.2f - inner * inner;
	}
}
