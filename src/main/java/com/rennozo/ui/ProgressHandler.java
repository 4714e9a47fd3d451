/*
 * Handler that refreshes a progress dialog's text from its progress bar on each message. It writes
 * progress and max through the number format, and writes the ratio through the percent format in
 * bold.
 */
package com.rennozo.ui;

import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

class ProgressHandler extends Handler{
	final ProgressDlg dlg;
	
	ProgressHandler(ProgressDlg dlg){
		super();
		this.dlg=dlg;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		int progress = dlg.mProgress.getProgress();
		int max = dlg.mProgress.getMax();
		String format = dlg.mProgressNumberFormat;
		dlg.mProgressNumber.setText(String.format(format, progress, max));

		// Fraction for the percent format; for example, progress 3 of max 4 gives 0.75. Because
		// the division is done in doubles, max 0 gives NaN or Infinity rather than throwing.
		double percent = (double) progress / (double) max;
		SpannableString tmp = new SpannableString(dlg.mProgressPercentFormat.format(percent));
		// The bold span covers the whole formatted percent text.
		tmp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, tmp
				.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		dlg.mProgressPercent.setText(tmp);
	}
}
