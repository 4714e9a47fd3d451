/*
 * Shows the delete-ok toast on the owner's activity when the queued delete task reports back,
 * whatever ret is.
 */
package com.rennozo.followings;

import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.util.ResultCallback;

class DeleteQueueListener implements ResultCallback {
    final DeleteQueueCallback callback;
    
    DeleteQueueListener(DeleteQueueCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(boolean ret) {
        Toast.makeText(callback.owner.getActivity(), R.string.dialog_hint_delete_ok, Toast.LENGTH_SHORT).show();
    }
}
