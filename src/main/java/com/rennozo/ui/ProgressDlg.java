/*
 * Shows progress either as a horizontal bar with count and percent text views and a
 * ProgressHandler, or as a spinner layout. The ProgressBar exists only after onCreate, so until
 * then each bar setter stores its value in a field. onCreate chooses the layout by style, then
 * replays the stored values onto the bar. Afterwards the setters go straight to the bar, and value
 * changes post an update message in horizontal style. Static factories build the common variants,
 * and a back press cancels an attached BackgroundTask.
 */
package com.rennozo.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.IDialogCallback;

import java.text.NumberFormat;

public class ProgressDlg extends Dialog {

	/**
	 * Set only by the task-taking spinner factory and cancelled on back press.
	 */
	private BackgroundTask<Void, Integer, ?> task;

	/**
	 * Volatile, so a write from one thread is visible to others without locking.
	 */
	public volatile boolean abort = false;

	ProgressBar mProgress;
	private Handler mViewUpdateHandler;
	TextView mProgressNumber;
	/**
	 * A String.format pattern taking two integers, so 3 and 10 render as 3/10.
	 */
	String mProgressNumberFormat;
	TextView mProgressPercent;
	NumberFormat mProgressPercentFormat;

	/**
	 * Read in onCreate and onProgressChanged, so it must be set before the dialog is first
	 * created.
	 */
	private int mProgressStyle = STYLE_HORIZONTAL;
	private int mMax;

	private int mProgressVal;

	private int mSecondaryProgressVal;

	/**
	 * Increments made before onCreate add up: 2 then 3 stores 5, which is replayed once.
	 */
	private int mIncrementBy;

	private int mIncrementSecondaryBy;

	private Drawable mProgressDrawable;

	private Drawable mIndeterminateDrawable;

	private boolean mIndeterminate;

	private int mTitleResId;

	private boolean mHideAbort = false;

	public ProgressDlg(Context context) {
		super(context, R.style.RennozoThemeProgressDialog);
	}

	public ProgressDlg(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (mProgressStyle == STYLE_HORIZONTAL) {
			// The handler exists only in horizontal style, and onProgressChanged uses it only
			// then.
			mViewUpdateHandler = new ProgressHandler(this);

			setContentView(R.layout.alert_dialog_progress);

			mProgressNumber = (TextView) findViewById(R.id.progress_number);
			mProgressNumberFormat = "%d/%d";
			mProgressPercent = (TextView) findViewById(R.id.progress_percent);
			mProgressPercentFormat = NumberFormat.getPercentInstance();
			// With no fraction digits, 0.456 renders as 46%.
			mProgressPercentFormat.setMaximumFractionDigits(0);

		} else {
			setContentView(R.layout.progress_dialog);
		}

		TextView tvTitle = (TextView) this.findViewById(R.id.txt_title);
		// A title id of 0 hides the title view.
		if (0 == mTitleResId) {
			tvTitle.setVisibility(View.GONE);
		} else {
			tvTitle.setText(mTitleResId);
		}

		Button btnAbort = (Button) this.findViewById(R.id.btn_abort);
		if (mHideAbort)
			btnAbort.setVisibility(View.GONE);
		else
			btnAbort.setOnClickListener(new AbortClickListener(this));
		mProgress = (ProgressBar) findViewById(R.id.progress);

		// Max is replayed before progress so the bar does not clamp. With max 500 and progress
		// 300, setting progress first would cap it at the bar's current max. Only positive stored
		// values are replayed.
		if (mMax > 0) {
			setMax(mMax);
		}
		if (mProgressVal > 0) {
			setProgress(mProgressVal);
		}
		if (mSecondaryProgressVal > 0) {
			setSecondaryProgress(mSecondaryProgressVal);
		}
		if (mIncrementBy > 0) {
			incrementProgressBy(mIncrementBy);
		}
		if (mIncrementSecondaryBy > 0) {
			incrementSecondaryProgressBy(mIncrementSecondaryBy);
		}
		if (mProgressDrawable != null) {
			setProgressDrawable(mProgressDrawable);
		}
		if (mIndeterminateDrawable != null) {
			setIndeterminateDrawable(mIndeterminateDrawable);
		}
		// Always replayed, so the false default turns indeterminate off even if the layout turned
		// it on.
		setIndeterminate(mIndeterminate);
		// Refreshes the text views once after the replay.
		onProgressChanged();

		super.onCreate(savedInstanceState);

	}

	/**
	 * Like the other setters, this is gated on mProgress. Before onCreate, the value is only
	 * stored.
	 */
	public void setProgress(int value) {
		if (mProgress != null) {
			mProgress.setProgress(value);
			onProgressChanged();
		} else {
			mProgressVal = value;
		}
	}

	public void setSecondaryProgress(int secondaryProgress) {
		if (mProgress != null) {
			mProgress.setSecondaryProgress(secondaryProgress);
			onProgressChanged();
		} else {
			mSecondaryProgressVal = secondaryProgress;
		}
	}

	/**
	 * Before onCreate this returns the stored value without pending increments. setProgress(10)
	 * then incrementProgressBy(5) returns 10, and the bar shows 15 once created.
	 */
	public int getProgress() {
		if (mProgress != null) {
			return mProgress.getProgress();
		}
		return mProgressVal;
	}

	/**
	 * Overrides Dialog.setTitle without calling super; the id reaches txt_title only in onCreate.
	 */
	@Override
	public void setTitle(int titleId) {
		mTitleResId = titleId;
	}

	public int getSecondaryProgress() {
		if (mProgress != null) {
			return mProgress.getSecondaryProgress();
		}
		return mSecondaryProgressVal;
	}

	public int getMax() {
		if (mProgress != null) {
			return mProgress.getMax();
		}
		return mMax;
	}

	public void setMax(int max) {
		if (mProgress != null) {
			mProgress.setMax(max);
			onProgressChanged();
		} else {
			mMax = max;
		}
	}

	public void incrementProgressBy(int diff) {
		if (mProgress != null) {
			mProgress.incrementProgressBy(diff);
			onProgressChanged();
		} else {
			mIncrementBy += diff;
		}
	}

	public void incrementSecondaryProgressBy(int diff) {
		if (mProgress != null) {
			mProgress.incrementSecondaryProgressBy(diff);
			onProgressChanged();
		} else {
			mIncrementSecondaryBy += diff;
		}
	}

	public void setProgressDrawable(Drawable d) {
		if (mProgress != null) {
			mProgress.setProgressDrawable(d);
		} else {
			mProgressDrawable = d;
		}
	}

	public void setIndeterminateDrawable(Drawable d) {
		if (mProgress != null) {
			mProgress.setIndeterminateDrawable(d);
		} else {
			mIndeterminateDrawable = d;
		}
	}

	public void setIndeterminate(boolean indeterminate) {
		if (mProgress != null) {
			mProgress.setIndeterminate(indeterminate);
		} else {
			mIndeterminate = indeterminate;
		}
	}

	public boolean isIndeterminate() {
		if (mProgress != null) {
			return mProgress.isIndeterminate();
		}
		return mIndeterminate;
	}

	public void setProgressNumberFormat(String format) {
		mProgressNumberFormat = format;
	}

	public static final int STYLE_SPINNER = 0;
	public static final int STYLE_HORIZONTAL = 1;

	public void setProgressStyle(int style) {
		mProgressStyle = style;
	}

	/**
	 * Posts an empty message to ProgressHandler. Spinner style skips it because no handler is
	 * created then.
	 */
	private void onProgressChanged() {
		if (mProgressStyle == STYLE_HORIZONTAL) {
			mViewUpdateHandler.sendEmptyMessage(0);
		}
	}

	public void hideAbort(boolean hide) {
		mHideAbort = hide;
	}

	public static ProgressDlg createLoadingDlg(Context context) {
		ProgressDlg dlg = new ProgressDlg(context);
		dlg.setProgressStyle(ProgressDlg.STYLE_SPINNER);
		dlg.setTitle(R.string.str_loading);
		dlg.setCancelable(false);
		dlg.hideAbort(true);
		return dlg;
	}

	public static ProgressDlg createSpinnerDlg(Context context, int resTitle) {
		ProgressDlg dlg = new ProgressDlg(context);
		dlg.setProgressStyle(ProgressDlg.STYLE_SPINNER);
		dlg.setTitle(resTitle);
		dlg.setCancelable(false);
		dlg.hideAbort(true);
		return dlg;
	}

	/**
	 * Cancelable, so a back press reaches onBackPressed, which dismisses the dialog and cancels
	 * the task.
	 */
	public static ProgressDlg createSpinnerDlg(Context context, int resTitle, BackgroundTask<Void, Integer, ?> task) {
		ProgressDlg dlg = new ProgressDlg(context);
		dlg.setProgressStyle(ProgressDlg.STYLE_SPINNER);
		dlg.setTitle(resTitle);
		dlg.setCancelable(true);
		dlg.hideAbort(true);
		dlg.task = task;
		return dlg;
	}

	public static ProgressDlg createSpinnerDlg(Context context, int resTitle, IDialogCallback callback) {
		ProgressDlg dlg = new ProgressDlg(context);
		dlg.setProgressStyle(ProgressDlg.STYLE_SPINNER);
		dlg.setTitle(resTitle);
		dlg.setCancelable(false);
		dlg.hideAbort(true);
		return dlg;
	}

	/**
	 * The max is stored until onCreate applies it.
	 */
	public static Dialog createProgressDlg(Context context, int resTitle, int max) {
		ProgressDlg dlg = new ProgressDlg(context);
		dlg.setProgressStyle(ProgressDlg.STYLE_HORIZONTAL);
		dlg.setTitle(resTitle);
		dlg.setCancelable(false);
		dlg.setMax(max);
		return dlg;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Cancels the attached task, if any, after the default back handling.
		if (task != null)
			task.cancel(true);
	}

	public void dismissOpendDialog() {
		// Does nothing when the dialog is not showing.
		if (isShowing())
			try {
				dismiss();
			} catch (IllegalArgumentException e) {
				// ignored: dialog is no longer attached to a window
			}
	}

}
