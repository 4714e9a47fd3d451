/*
 * Click handler that only raises the given progress dialog's abort flag. The step loop in
 * BackgroundWorker reads an abort flag before each step.
 */
package com.rennozo.ui;

import android.view.View;

class AbortClickListener implements View.OnClickListener {
	
	final ProgressDlg dlg;
	
	AbortClickListener(ProgressDlg dlg){
		this.dlg=dlg;
	}
	
	@Override
	public void onClick(View v) {
		dlg.abort=true;
	}
}
