/*
 * Runs the owning preference's deleteCache and then dismisses the preference's progress dialog,
 * showing a short toast when the result code is 1 or 3; any other code shows no toast.
 */
package com.rennozo.preference;

import android.widget.Toast;

import com.rennozo.util.BackgroundTask;

class DeleteCacheTask extends BackgroundTask<Void, Integer, Integer>{

    DeleteCacheTask(DeleteCacheDialogPreference preference) {
        owner = preference;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return owner.deleteCache();
    }

    @Override
    protected void onPostExecute(Integer result) {
        owner.newDialog.dismissOpendDialog();
        if(result == 1){
            Toast.makeText(owner.context, "缓存清除成功", Toast.LENGTH_SHORT).show();
        }else if(result == 3){
            Toast.makeText(owner.context, "缓存清除中止", Toast.LENGTH_SHORT).show();
        }
    }
    
    final DeleteCacheDialogPreference owner;
}
