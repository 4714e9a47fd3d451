/*
 * Shows a three-page help screen that the user steps through by tapping the command panel, with
 * HelpViewMediator driving the pages in the content frame.
 */
package com.rennozo.app;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.rennozo.BaseActivity;
import com.rennozo.R;
import com.rennozo.ui.SimpleViewMediator;

public class Help extends BaseActivity {

	SimpleViewMediator mediator;
	/**
	 * Both arrays are indexed by page, so they keep the same length as the page count 3 passed to
	 * the mediator.
	 */
	static final int[] helpImages = new int[] { R.drawable.help1,
			R.drawable.help2, R.drawable.help3 };
	static final int[] circleImages = new int[] { R.drawable.circle1,
			R.drawable.circle2, R.drawable.circle3 };

	@Override
	protected int getLayoutResId() {
		return R.layout.help_fling;
	}

	@Override
	protected int getTitleResId() {
		return 0;
	}

	@Override
	protected int getTitleBarLayoutId() {
		return 0;
	}

	@Override
	protected void fillContent() {
		FrameLayout panel = (FrameLayout) findViewById(R.id.ContentPlaceHolder);
		FrameLayout fLayout = (FrameLayout) findViewById(R.id.panel_cmd);
		fLayout.setOnClickListener(new HelpNextPageClickListener(this));
		mediator = new HelpViewMediator(this, this, panel, 3);
	}

	@Override
	protected boolean initWithBundle(Bundle state) {
		return true;
	}

}
