/*
 * A retained Fragment that runs a Callback through a BackgroundWorker and hands its progress and
 * result to whichever activity is attached at the time. Pending work is kept in result and values
 * and marked by flagPostExecute and flagProgressUpdate; onActivityCreated replays it after the
 * activity is re-created. doPostExecute delivers the result and then removes both the dialog
 * fragment and this fragment.
 */
package com.rennozo.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.rennozo.util.Log;

public class AsyncTaskFragment extends Fragment {
	static final String TAG = "RennoZo." + AsyncTaskFragment.class.getSimpleName();
	
	private DialogFragment dlgFragment;
	
	Callback callback = null;
	Object result = null;
	Object[] values = null;
	boolean flagPostExecute = false;
	boolean flagProgressUpdate = false;
	
	public static AsyncTaskFragment newInstance(DialogFragment dlg)
	{
		AsyncTaskFragment h = new AsyncTaskFragment();
		h.setDialogFragment(dlg);
		// Retaining the instance keeps callback, result and the flags alive when the activity is
		// re-created, which the replay in onActivityCreated depends on.
		h.setRetainInstance(true);
		return h;
	}
	
	public void setDialogFragment(DialogFragment dlg)
	{
		this.dlgFragment = dlg;
	}
	
	public void startBackgroudTask(Callback callbackEx)
	{
		if (Log.D()) Log.d(TAG, "startBackgroudTask");
		callback = callbackEx;
		
		new BackgroundWorker(this).execute();
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (Log.D()) Log.d(TAG, "onActivityCreated flagPostExecute = " + flagPostExecute + ", callback = " + callback);
        if (callback != null) {
        	// A pending result wins: if both flags are set only doPostExecute runs and the
        	// progress update is dropped.
        	if (flagPostExecute) {
        		doPostExecute();
        	} else if (flagProgressUpdate) {
        		doProgressUpdate();
        	}
        }
	}
	
	final void doPostExecute()
	{
		callback.onPostExecute(this.getActivity(), result);
		FragmentManager fm = this.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (dlgFragment != null) {
			ft.remove(dlgFragment);
		}
		ft.remove(this);
		// commitAllowingStateLoss lets the removal happen even after the activity has saved its
		// state, where commit would throw.
		ft.commitAllowingStateLoss();
		
		flagPostExecute = false;
		result = null;				
	}
	
	private ProgressDlg getDialog()
	{
		if (this.getActivity() == null) return null;
		if (dlgFragment == null) return null;
		
		return (ProgressDlg)(dlgFragment.getDialog());
	}
	
	/**
	 * Blocks the caller, polling every 200 ms with no timeout, until an activity is attached; it
	 * never returns null.
	 */
	final FragmentActivity ensureActivity()
	{
		FragmentActivity act = null;
		for (;;) {
			act = this.getActivity();
			if (act != null) break;
			try { Thread.sleep(200); } catch (InterruptedException e) {}	
		}
		return act;
	}

	/**
	 * Waits in 200 ms steps until getDialog finds both an activity and a ProgressDlg; it loops
	 * forever if dlgFragment is null.
	 */
	final ProgressDlg ensureDialog()
	{
		ProgressDlg wnd = null;
		for (;;) {
			wnd = getDialog();
			if (wnd != null) break;
			try { Thread.sleep(200); } catch (InterruptedException e) {}
		}	
		
		return wnd;
	}
	
	final void doProgressUpdate()
	{	
		((ProgressCallback)callback).onProgressUpdate(this.getActivity(), values);
		
		ProgressDlg wnd = getDialog();
		
		// Only values[0] is used here and it must be an Integer; the other elements reach the
		// callback alone.
		if (values != null && values.length > 0 && wnd != null) {
			wnd.setProgress((Integer)values[0]);
		}
		
		flagProgressUpdate = false;
		values = null;
	}

	public interface Callback {
		Object doInBackground(FragmentActivity act, Object... args);
		void onPostExecute(FragmentActivity act, Object result);
	}

	public interface ProgressCallback extends Callback {
		void onProgressUpdate(FragmentActivity act, Object... args);
		
		void doStep(FragmentActivity act, int minorStep, Object... args);
	}
}
