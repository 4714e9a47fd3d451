/*
 * Routes a click on the submit view to the Atgroups instance held since construction; the clicked
 * view itself is never read.
 */
package com.rennozo.app;

import android.view.View;

/**
 * Click handler that submits through Atgroups.submitAtgroup.
 */
class AtgroupsSubmitClickListener implements View.OnClickListener {

    final Atgroups atgroups;

    AtgroupsSubmitClickListener(Atgroups atgroups) {
        this.atgroups = atgroups;
    }

    @Override
    public void onClick(View arg0) {
        atgroups.submitAtgroup();
    }
}
