/*
 * Copies each checkbox toggle into the owner's mClickedDialogEntryIndices at the clicked position,
 * so that array holds the selection read when the dialog closes.
 */
package com.rennozo.preference;

import android.content.DialogInterface;

class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        owner.mClickedDialogEntryIndices[which] = isChecked;
    }

    MultiChoiceListener(MultiSelectListPreference multiselectlistpreference) {
        owner = multiselectlistpreference;
    }
    
    final MultiSelectListPreference owner;
}
