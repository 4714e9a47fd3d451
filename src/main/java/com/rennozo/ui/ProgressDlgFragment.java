/*
 * Dialog fragment that shows a stepped progress dialog, paired with an AsyncTaskFragment that runs
 * a ProgressCallback. showDialog shows the dialog, adds the task fragment under its tag and starts
 * the task. checkCreate finds both fragments again by tag after recreation and links the dialog
 * fragment back to the task. Title and size are kept in the arguments bundle, so onCreateDialog
 * can rebuild the same dialog at any time.
 */
package com.rennozo.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.rennozo.util.Log;

public class ProgressDlgFragment extends DialogFragment{

	private static final String TAG="RennoZo."+ProgressDlgFragment.class.getSimpleName();
	
    private static final String ARG_TITLE = "title";
    private static final String ARG_SIZE = "size";
    
	/**
	 * Both tags are used by showDialog to add the fragments and by checkCreate to look them up.
	 * They differ from SpinnerDlgFragment's tags, so the two dialog kinds are found separately.
	 */
	private static final String PROGRESS_TAG="progressdlgH";
	private static final String TASK_TAG="asynctaskH";
	
	public static ProgressDlgFragment newInstance(int title, int size) {
		ProgressDlgFragment f = new ProgressDlgFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putInt(ARG_SIZE, size);
        f.setArguments(args);
        
        // Not cancelable, so Back or an outside touch cannot dismiss the dialog while the task
        // runs.
        f.setCancelable(false);
        return f;
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		if(Log.D())Log.d(TAG, "onCreateDialog this="+this);
		
		int title=getArguments().getInt(ARG_TITLE);
		int size=getArguments().getInt(ARG_SIZE);
		
		// Built from the saved arguments only, so a fragment recreated by the system shows the
		// same title and step count.
		return ProgressDlg.createProgressDlg(getActivity(),title,size);
	}
	
	/**
	 * Returns true only when both fragments exist under their tags, after giving the task fragment
	 * this dialog fragment. Returns false if either one is missing, and then nothing is linked.
	 */
	public static boolean checkCreate(FragmentManager fm) {
		ProgressDlgFragment dlgFragment=(ProgressDlgFragment)fm.findFragmentByTag(PROGRESS_TAG);
		if(dlgFragment==null){
			return false;
		}
		
		AsyncTaskFragment taskFragment=(AsyncTaskFragment)fm.findFragmentByTag(TASK_TAG);
		if(taskFragment==null){
			return false;
		}
		
		taskFragment.setDialogFragment(dlgFragment);
		
		return true;
	}
	
	public static void showDialog(FragmentManager fm,int title,int size,AsyncTaskFragment.ProgressCallback c){
		final ProgressDlgFragment dlgFragment=newInstance(title,size);
        dlgFragment.show(fm,PROGRESS_TAG);
        
		final AsyncTaskFragment taskFragment=AsyncTaskFragment.newInstance(dlgFragment);
        
        FragmentTransaction ft=fm.beginTransaction();
        ft.add(taskFragment, TASK_TAG);
        ft.commit();
        
        // commit only schedules the add, so the task is started before the task fragment is
        // necessarily attached.
        taskFragment.startBackgroudTask(c);
	}
	
	
	
}
