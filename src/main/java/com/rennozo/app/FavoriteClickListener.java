/*
 * Favorite button handler for the fling popup that asks the selected message row to toggle its
 * favorite state, ignoring clicks when no row is selected.
 */
package com.rennozo.app;

import android.view.View;

class FavoriteClickListener implements View.OnClickListener {
    final FlingMessagePopup owner;

    FavoriteClickListener(FlingMessagePopup owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        MessageRowFiller rowFiller = this.owner.getSelectedMessageHolder();
        if (rowFiller != null) {
            rowFiller.toggleFavorite();
        }
    }
}
