/*
 * Makes Enter in the search field press the search button, but only when the field holds non-blank
 * text.
 */
package com.rennozo.app;

import android.view.KeyEvent;
import android.view.View;

class SearchKeyListener implements View.OnKeyListener {

    final Search search;

    SearchKeyListener(Search search) {
        this.search = search;
    }

    @Override
    public boolean onKey(android.view.View v, int keyCode, KeyEvent event) {
        // If the event is a key-down event on the "enter"
        // button
        boolean result = false;
        // Only the key-down event counts, so one press triggers a single search. Returning true
        // consumes the key. Blank input and other keys return false, which leaves them to default
        // handling.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)
                && search.searchEdit.getText().toString().trim().length() > 0) {
            result = true;
            search.searchButton.performClick();
        }
        return result;
    }
}
