package com.rennozo.app;

import android.widget.CompoundButton;

import com.rennozo.R;

/**
 * Toggles quoting of earlier messages when reposting. Checking appends the comment and repost
 * texts after the typed draft, and unchecking restores the draft.
 */
class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener {
	
	final CommentMessage owner;
	
	ToggleCheckListener(CommentMessage owner) {
		this.owner = owner;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		if (isChecked) {
			// The trimmed draft is saved here, so unchecking can restore it.
			owner.draftText = owner.contentEditText.getText().toString().trim();
			String text = owner.draftText;
			if (owner.commentMessage != null && owner.commentMessage.length() > 0) {
				// For example, draft "nice" with comment "a" becomes "nice //a".
				text += (" //" + owner.commentMessage);
			}
			if (owner.repostMessage != null && owner.repostMessage.length() > 0) {
				text += (" //" + owner.repostMessage);
			}
			owner.contentEditText.setText(text);
			// The cursor goes to the end of the draft, before the appended quotes. For "nice //a",
			// that is position 4.
			owner.contentEditText.setSelection(owner.draftText.length());
			buttonView.setButtonDrawable(R.drawable.btn_check_on);
		} else {
			// Edits made while the box was checked are replaced by the saved draft.
			owner.contentEditText.setText(owner.draftText);
			owner.contentEditText.setSelection(owner.draftText.length());
			buttonView.setButtonDrawable(R.drawable.btn_check_off);
		}
	}
}
