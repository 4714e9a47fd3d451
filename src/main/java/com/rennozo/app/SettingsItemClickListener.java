/*
 * Routes taps on the Settings list to Settings actions using only the row position; parent, view
 * and id are ignored. Each handled position calls exactly one launch, start or confirm method on
 * Settings.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.AdapterView;

import com.rennozo.util.Log;

class SettingsItemClickListener implements AdapterView.OnItemClickListener {

    final Settings settings;
    
    SettingsItemClickListener(final Settings _settings) {
        this.settings = _settings;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if(Log.D()) Log.d(this.settings.logTag, "onListItemClick");
        // Positions follow the list row order: 0 search, 1 task queue, 2 feedback, 3 system
        // settings, 4 help, 5 about, 6 recommend, 7 version check, 8 log out. Reordering the rows
        // means changing this switch too.
        switch (position) {
        case 0:
            this.settings.launchSearch();
            break;
        case 1:
            this.settings.launchTaskQueue();
            break;
        case 2:
            this.settings.launchFeedback();
            break;
        case 3:
            this.settings.launchSystemSettings();
            break;
        case 4:
            this.settings.launchHelp();
            break;
        case 5:
            this.settings.launchAbout();
            break;
        case 6:
            this.settings.startRecommend();
            break;
        case 7:
            this.settings.startCheckVersion();
            break;
        case 8:
            this.settings.confirmLogout();
            break;
        // Any other position, including a negative one, has no effect.
        default:
            break;
        }
    }

}
