/*
 * Runs a cache cleanup when the user confirms this preference's dialog. onDialogClosed shows a
 * spinner that cannot be cancelled and starts a DeleteCacheTask, whose background work calls back
 * into deleteCache. deleteCache clears the image directory first, then clears the gif temp
 * directory but keeps recent files there. The newDialog field is shared with the task, and the
 * recursive walk polls its abort flag before each entry, stopping with code 3.
 */
package com.rennozo.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.rennozo.R;
import com.rennozo.ui.ProgressDlg;
import com.rennozo.util.CommonUtils;

import java.io.File;

public class DeleteCacheDialogPreference extends DialogPreference {

    Context context;
    /**
     * Set in onDialogClosed and read by the task and by deleteDirectory; it stays null until the
     * dialog is first confirmed.
     */
    ProgressDlg newDialog;
    
    public DeleteCacheDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if(positiveResult){
            DeleteCacheTask task = new DeleteCacheTask(this);
            newDialog = ProgressDlg.createSpinnerDlg(context, R.string.str_deleting_cache, task);
            newDialog.hideAbort(false);
            newDialog.setCancelable(false);
            newDialog.show();
            // The dialog is built and shown before execute, so newDialog is already set when the
            // background walk first reads its abort flag.
            task.execute();
        }
    }

    final int deleteCache() {
        int result = deleteSdCardImg();
        // The gif step runs only when the image step returned 1; an abort result of 3 is returned
        // at once and the gif directory is left untouched.
        if(result == 1) return deleteGifTemp();
        
        return result;
    }

    private int deleteGifTemp() {
        File dir = new File(CommonUtils.getGifTempDir());
        return deleteDirectory(dir, true);
    }

    private int deleteSdCardImg() {
        File dir = new File(CommonUtils.getImageDir());
        return deleteDirectory(dir, false);
    }
    
    // Returns 1 when done, 3 when aborted; with onlyOldFile set, files modified in the last ten minutes are kept
    private int deleteDirectory(File dirFile, boolean onlyOldFile){
        if(dirFile == null || !dirFile.exists())
            return 1;
        
        long cur = System.currentTimeMillis();
        
        File[] files = dirFile.listFiles();
        if(files != null){
            for(File file : files){
                if(newDialog.abort) return 3;
                // Example: a file changed five minutes ago gives a difference of 300000 ms, which
                // is at most 600000, so it is skipped; a directory is judged by its own timestamp,
                // so a recent one is skipped with everything in it.
                if(onlyOldFile && (cur - file.lastModified() <= 600000L)){
                    continue;
                }
                
                if(file.isDirectory()){
                    // An abort found at any depth is passed up unchanged, so every level of the
                    // recursion stops.
                    if(deleteDirectory(file, onlyOldFile) == 3) return 3;
                }else{
                    file.delete();
                }
            }
        }
        
        // Runs even when onlyOldFile kept some entries; File.delete fails on a directory that is
        // not empty, so such a directory stays.
        dirFile.delete();
        return 1;
    }
    
}
