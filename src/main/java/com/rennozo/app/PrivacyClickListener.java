package com.rennozo.app;

import android.view.View;

/**
 * Click handler that forwards every click to Privacy.acceptPrivacy.
 */
class PrivacyClickListener implements View.OnClickListener {

    final Privacy privacy;

    PrivacyClickListener(Privacy privacy) {
        this.privacy = privacy;
    }

    @Override
    public void onClick(View v) {
        privacy.acceptPrivacy();
    }
}
