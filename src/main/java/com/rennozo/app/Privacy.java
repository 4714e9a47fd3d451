/*
 * Shows a privacy screen whose right title-bar button, labelled agree, calls acceptPrivacy through
 * PrivacyClickListener. acceptPrivacy returns result 99 on the launching intent and finishes, so a
 * caller sees 99 only after agreement.
 */
package com.rennozo.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.rennozo.BaseActivity;
import com.rennozo.R;

public class Privacy extends BaseActivity {
    @Override
    protected int getLayoutResId() {
        return R.layout.privacy;
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_privacy;
    }

    @Override
    protected void fillContent() {

    }

    @Override
    protected void setupButtons() {
        super.setupButtons();
        Button rightButton = (Button) findViewById(R.id.title_bar_right_button);

        rightButton.setText(R.string.btn_agree);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(new PrivacyClickListener(this));
    }

    final void acceptPrivacy() {
        Intent intent = getIntent();
        // Without an intent the result is not set and the activity stays open.
        if (intent != null) {
            this.setResult(99, intent);
            super.finish();
        }
    }

    @Override
    protected boolean initWithBundle(Bundle bundle)
    {
        return true;
    }
}
