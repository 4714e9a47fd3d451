/*
 * Downloads the page at the activity's url in the background, then tries to show it from the local
 * copy; if that fails, it loads the url directly in the web view.
 */
package com.rennozo.app;

import com.rennozo.util.BackgroundTask;
import com.rennozo.util.Log;
import com.rennozo.util.ResourceDownloader;

class LoadHtmlTask extends BackgroundTask<Void, Object, Integer> {
	final WebViewLocal activity;
	LoadHtmlTask(WebViewLocal local) {
		activity = local;
	}
	@Override
	protected Integer doInBackground(Void... params) {
		if (Log.D()) {
			Log.d(activity.logTag, "startLoadHtml doInBackground");
		}
		Integer status = ResourceDownloader.downloadHtml(activity, null, activity.url, true);
		return status;
	}
	
    @Override
	protected void onPostExecute(Integer status) {
    	if (Log.D()) {
			Log.d(activity.logTag, "startLoadHtml onPostExecute");
		}
    	// The whole step is skipped once the activity is no longer running, so a finished screen
    	// is not touched.
    	if (activity.running) {
    		boolean loadOk = false;
    		// A status of 0, a missing local copy, or initWeb returning false all lead to loadWeb.
    		if (status.intValue() != 0) {
    			String content = ResourceDownloader.getLocalHtmlByUrl(activity, activity.url);
    			if (content != null) {
    				loadOk = activity.initWeb(content);
    			}
    		}
    		if (!loadOk) {
    			activity.loadWeb();
    		}
    	}
	}

	
}
