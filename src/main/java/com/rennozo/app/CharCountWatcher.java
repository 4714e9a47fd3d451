/*
 * Shows how many of the 140 characters remain after every edit in the owner's content box. It also
 * hides the trend list and saves a draft each time.
 */
package com.rennozo.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * 输入框的字符统计监听器
 *
 */
class CharCountWatcher implements TextWatcher {

    final CommentMessage owner;

    CharCountWatcher(CommentMessage owner) {
        this.owner = owner;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        int remainCount = 140;
        // The count uses the owner's edit text trimmed, not the changed sequence, so leading and
        // trailing spaces are free.
        String t = owner.contentEditText.getText().toString().trim();
        // The count can go negative. For example, 150 trimmed characters shows -10.
        remainCount = 140 - t.length();
        owner.countText.setText(String.valueOf(remainCount));
        // Any typing dismisses the trend suggestions.
        if (owner.trendList.getVisibility() == View.VISIBLE) {
            owner.trendList.setVisibility(View.GONE);
        }
        // A draft is saved on every keystroke.
        owner.saveDraft();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
