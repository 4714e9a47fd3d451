/*
 * Receives a dialog's outcome: onOk when confirmed, onCancel when dismissed.
 */
package com.rennozo.util;

/**
 * 对话框回调
 */
public interface IDialogCallback {

	void onOk();

	void onCancel();

}
