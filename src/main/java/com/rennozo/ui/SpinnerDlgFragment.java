/*
 * Dialog fragment that shows a spinner dialog from ProgressDlg.createSpinnerDlg while an
 * AsyncTaskFragment runs a plain Callback. showDialog shows the dialog, adds the task fragment
 * under its tag and starts the task. checkCreate finds both again by tag after recreation and
 * links them back together. Only the title is kept in the arguments, because this dialog has no
 * step count.
 */
package com.rennozo.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.rennozo.util.Log;

public class SpinnerDlgFragment extends DialogFragment{

	private static final String TAG="RennoZo."+SpinnerDlgFragment.class.getSimpleName();
	
    private static final String ARG_TITLE = "title";
    
	/**
	 * Tags are shared by showDialog and checkCreate. They differ from ProgressDlgFragment's tags,
	 * so a spinner dialog and a progress dialog are never confused on lookup.
	 */
	private static final String PROGRESS_TAG="progressdlg";
	private static final String TASK_TAG="asynctask";

	public static SpinnerDlgFragment newInstance(int title) {
		SpinnerDlgFragment f = new SpinnerDlgFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        f.setArguments(args);
        // Not cancelable, so the user cannot dismiss the spinner while the task is still running.
        f.setCancelable(false);
        return f;
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		if(Log.D())Log.d(TAG, "onCreateDialog this="+this);
		
		int title=getArguments().getInt(ARG_TITLE);
		
		// Rebuilt from the saved title alone, so recreation gives the same dialog.
		return ProgressDlg.createSpinnerDlg(getActivity(),title);
	}
	
	/**
	 * Returns true only when both the dialog and the task fragment are found, after linking them.
	 * Returns false if either is missing, and then nothing is changed.
	 */
	public static boolean checkCreate(FragmentManager fm) {
		SpinnerDlgFragment dlgFragment=(SpinnerDlgFragment)fm.findFragmentByTag(PROGRESS_TAG);
		if(Log.D())Log.d(TAG, "checkCreate df="+dlgFragment);
		if(dlgFragment==null){
			return false;
		}
		
		AsyncTaskFragment taskFragment=(AsyncTaskFragment)fm.findFragmentByTag(TASK_TAG);
		if(Log.D())Log.d(TAG, "checkCreate tf="+taskFragment);
		if(taskFragment==null){
			return false;
		}
		
		taskFragment.setDialogFragment(dlgFragment);
		
		return true;
	}
	
	public static void showDialog(FragmentManager fm,int title,AsyncTaskFragment.Callback c){
		final SpinnerDlgFragment dlgFragment=newInstance(title);
        if(Log.D())Log.d(TAG, "showDialog dlgFragment="+dlgFragment);
        dlgFragment.show(fm,PROGRESS_TAG);
        
		final AsyncTaskFragment taskFragment=AsyncTaskFragment.newInstance(dlgFragment);
        if(Log.D())Log.d(TAG, "showDialog taskFragment="+taskFragment);
        
        FragmentTransaction ft=fm.beginTransaction();
        ft.add(taskFragment, TASK_TAG);
        ft.commit();
        
        // commit only schedules the add, so the task starts before the task fragment is
        // necessarily attached to the manager.
        taskFragment.startBackgroudTask(c);
	}
	
	
	
}
