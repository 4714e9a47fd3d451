/*
 * On every edit, updates the remaining-character counter, hides the suggestion list and saves a
 * draft.
 */
package com.rennozo.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class InputTextWatcher implements TextWatcher {
	
	final NewMessage message;
	
	InputTextWatcher(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Whitespace at either end is not counted: with maxLength 140, the text "  hi " leaves
		// 138. The value goes negative once the limit is passed.
		int len = message.contentInput.getText().toString().trim().length();
		len = message.maxLength - len;
		message.countText.setText(String.valueOf(len));
		if (message.suggestList.getVisibility() == View.VISIBLE) {
			message.suggestList.setVisibility(View.GONE);
		}
		message.saveDraft();
	}
}
