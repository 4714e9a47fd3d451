package com.rennozo.app;

import android.view.View;

/**
 * Click handler that submits through Atgroups.submitAtgroup.
 */
class AtgroupsClickListener2 implements View.OnClickListener {

    final Atgroups atgroups;

    AtgroupsClickListener2(Atgroups atgroups) {
        this.atgroups = atgroups;
    }

    @Override
    public void onClick(View arg0) {
        atgroups.submitAtgroup();
    }
}
