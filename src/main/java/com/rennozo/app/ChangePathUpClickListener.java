/*
 * Moves the directory browser up one level. It sets ChangeFileSavePath.currentPath to the parent's
 * absolute path, shows that path in pathView, reloads the directory and sets listAdapter on the
 * list again.
 */
package com.rennozo.app;

import android.view.View;

import java.io.File;

class ChangePathUpClickListener implements View.OnClickListener {

	final ChangeFileSavePath changePath;
	
	ChangePathUpClickListener(final ChangeFileSavePath _changePath) {
		this.changePath = _changePath;
	}
	
	@Override
	public void onClick(View v) {
		File f = (new File(this.changePath.currentPath)).getParentFile();
		this.changePath.currentPath = f.getAbsolutePath();
		this.changePath.pathView.setText(this.changePath.currentPath);
		this.changePath.loadDirectory(this.changePath.currentPath);
		this.changePath.setListAdapter(this.changePath.listAdapter);
	}

}
