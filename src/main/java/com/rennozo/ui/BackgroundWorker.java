/*
 * Runs an AsyncTaskFragment's callback off the UI thread and hands its progress and result back to
 * that fragment. A ProgressCallback is driven one step per index, up to the dialog's max, and the
 * completed count is published after each step. Any other callback does all its work in one
 * doInBackground call. Results and progress values are stored on the fragment and delivered at
 * once if an activity is attached; otherwise a flag records that delivery is still owed.
 */
package com.rennozo.ui;

import com.rennozo.util.BackgroundTask;
import com.rennozo.util.Log;

class BackgroundWorker extends BackgroundTask<Object,Object,Object>{
	
	final AsyncTaskFragment taskFragment;
	
	BackgroundWorker(AsyncTaskFragment atf){
		super();
		taskFragment=atf;
	}

	@Override
	protected Object doInBackground(Object... params) {
		
		if(Log.D())Log.d(AsyncTaskFragment.TAG, "doInBackground");
		
		// The instanceof check picks the mode: stepped work with progress, or a single call whose
		// return value becomes the result.
		if(taskFragment.callback instanceof AsyncTaskFragment.ProgressCallback){
			int size=taskFragment.ensureDialog().getMax();
			int i=0;
			for(;i<size;i++){
				if(taskFragment.ensureDialog().abort){
					// Returns how many steps finished. For example, if abort is seen at i=3, steps
					// 0 to 2 ran and 3 is returned.
					return i;
				}
				((AsyncTaskFragment.ProgressCallback)taskFragment.callback).doStep(taskFragment.ensureActivity(),i,params);
				// Publishes the count of completed steps, so step index 0 reports 1.
				publishProgress(i+1);
			}
			// A full run returns the step count, which matches the meaning of the aborted return
			// value.
			return size;
		}else{
			return taskFragment.callback.doInBackground(taskFragment.ensureActivity(),params);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		
		if(Log.D())Log.d(AsyncTaskFragment.TAG, "onPostExecute");
		
		taskFragment.result=result;
		// With no activity attached, the result is kept on the fragment and flagPostExecute marks
		// it as undelivered.
		if(taskFragment.getActivity()!=null){
			taskFragment.doPostExecute();
		}else{
			taskFragment.flagPostExecute=true;
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		
		// Only stepped callbacks get progress values stored or delivered.
		if(taskFragment.callback instanceof AsyncTaskFragment.ProgressCallback){
			
			taskFragment.values=values;
			
			if(taskFragment.getActivity()!=null){
				taskFragment.doProgressUpdate();
	    	}else{
	    		taskFragment.flagProgressUpdate=true;
	    	}
		}
	}

	
	
}
