/*
 * Handles taps on the notices list. It stores the tapped notice in notices.noticeItem and opens
 * the action menu only when the row's tag is the Integer 1.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.AdapterView;

import com.rennozo.util.Log;

class NoticesItemClickListener implements AdapterView.OnItemClickListener {

    final Notices notices;

    NoticesItemClickListener(Notices notices) {
        this.notices = notices;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (Log.D()) {
            Log.d(notices.logTag, "onListItemClick");
        }
        // The selection is stored before the tag checks, so a tapped notice stays selected even
        // when no menu opens. A position with no notice stores null.
        notices.noticeItem = notices.adapter.getNotice(position);
        if (notices.noticeItem != null) {
            Object obj = view.getTag();
            // Rows without an Integer tag ignore the tap, and Integer values other than 1 fall to
            // the default case with no action.
            if (!(obj instanceof Integer)) {
                return;
            }
            switch ((Integer) obj) {
                case 1:
                    notices.showActionMenu(view);
                    break;
                default:
                    break;
            }
        }
    }
}
