/*
 * Saves ShowImage's image through AsyncTaskFragment, with doInBackground casting the activity to
 * ShowImage and calling saveImage. onPostExecute shows a success toast for a positive Integer and
 * a failure toast for zero or a negative value. Any non-Integer result shows nothing.
 */
package com.rennozo.app;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.ui.AsyncTaskFragment;

class SaveImageCallback implements AsyncTaskFragment.Callback {
    
    @Override
    public Object doInBackground(FragmentActivity activity, Object... params) { 
        final ShowImage showImage = (ShowImage)activity;
        return showImage.saveImage();
    }
    
    @Override
    public void onPostExecute(FragmentActivity activity, Object result) {
        final ShowImage showImage = (ShowImage)activity;
        if (result instanceof Integer) {
            Toast.makeText(showImage, (((Integer)result).intValue() > 0 ? R.string.msg_large_image_saved_ok
                    : R.string.msg_large_image_saved_fail), Toast.LENGTH_SHORT).show();
        }
    }
    
}
