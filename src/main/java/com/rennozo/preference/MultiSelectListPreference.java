/*
 * Turns a single-value list preference into a multi-select one by storing every chosen entry value
 * in one string joined with SEPARATOR. Before the dialog shows, the stored string is split and
 * matched against entryValues to fill mClickedDialogEntryIndices, which MultiChoiceListener then
 * updates on each click. On a positive close the checked values are joined back in entry order and
 * saved only if the change listener accepts them.
 */
package com.rennozo.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class MultiSelectListPreference extends ListPreference {
    // Separator unlikely to occur inside a stored value.
    private static final String SEPARATOR = "OV=I=XseparatorX=I=VO";

    /**
     * One flag per entry value, rebuilt each time the dialog is prepared; index i corresponds to
     * entryValues[i].
     */
    boolean[] mClickedDialogEntryIndices;

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSelectListPreference(Context context) {
        super(context);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        if (entries == null || entryValues == null
                || entries.length != entryValues.length) {
            throw new IllegalStateException(
                    getClass().getSimpleName() + " requires an entries array "
                            + "and an entryValues array which are both the same length");
        }

        mClickedDialogEntryIndices = new boolean[entryValues.length];

        restoreCheckedEntries();
        builder.setMultiChoiceItems(entries, mClickedDialogEntryIndices,
                new MultiChoiceListener(this));
    }

    /**
     * split takes a regular expression, and the separator contains no regex special characters, so
     * it matches literally.
     */
    public static String[] parseStoredValue(CharSequence val) {
        if (val == null)
            return null;
        else
            return val.toString().split(SEPARATOR);
    }

    private void restoreCheckedEntries() {
        CharSequence[] entryValues = getEntryValues();

        String[] vals = parseStoredValue(getValue());
        // Example: with entry values a, b, c and a stored value of a, separator, c, indices 0 and
        // 2 end up checked; parts that match no entry value are ignored.
        if (vals != null) {
            for (String val : vals) {
                for (int j = 0; j < entryValues.length; j++) {
                    CharSequence entry = entryValues[j];
                    if (entry.equals(val)) {
                        mClickedDialogEntryIndices[j] = true;
                        break;
                    }
                }
            }
        } else {
            // When no value has been stored yet, every entry starts checked.
            for (int i = 0; i < entryValues.length; i++) {
                mClickedDialogEntryIndices[i] = true;
            }
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        CharSequence[] entryValues = getEntryValues();
        if (positiveResult && entryValues != null) {
            StringBuilder value = new StringBuilder();
            for (int i = 0; i < entryValues.length; i++) {
                if (mClickedDialogEntryIndices[i]) {
                    // A separator goes only between values, so if nothing is checked the saved
                    // value is the empty string.
                    if (value.length() > 0)
                        value.append(SEPARATOR);
                    value.append(entryValues[i]);
                }
            }
            String val = value.toString();
            if (callChangeListener(val)) {
                setValue(val);
            }
        }
    }
}
