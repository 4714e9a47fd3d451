/*
 * Background loop that serves a ResourceLoader's fast queues. It repeatedly takes the next fast
 * image task, which is only read from local storage, or else the next fast fetch task. It
 * publishes finished tasks as progress so that onProgressUpdate hands them to the loader's deliver
 * methods. It keeps polling while the loader's running flag is set and exits on the first check
 * after cancel clears it.
 */
package com.rennozo.util;

/**
 * 
 * 快速加载工作线程, 加载完成之后调用回调
 * 
 */
class FastLoadWorker extends BackgroundTask<Void, Object, Void> {
	final ResourceLoader loader;

	FastLoadWorker(ResourceLoader loader) {
		this.loader = loader;
	}

	/**
	 * Dispatches each published task by its type; any other object is ignored.
	 */
	@Override
	protected void onProgressUpdate(Object... values) {
		if (values != null) {
			for (Object value : values) {
				if (value instanceof ImageTask) {
					loader.deliverFastImageResult((ImageTask) value);
				} else if (value instanceof FetchTask) {
					loader.deliverFastFetchResult((FetchTask) value);
				}
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (Log.D()) {
			Log.d(ResourceLoader.logTag, "doInBackground fasttask start");
		}
		
		for (;;) {
			if (loader.running) {
				// Images are checked first and each handled task restarts the loop, so pending
				// fetch tasks wait until the fast image queue is empty.
				if (loader.imagesEnabled) {
					ImageTask task = loader.nextFastImageTask();
					if (task != null) {
						task.drawable = loader.fetchFastImage(task);
						// A local miss is not published; fetchFastImage has already moved the task
						// to the slow queue when automatic image loading is on.
						if (task.drawable != null) {
							publishProgress(task);
						}
						continue;
					}
				}

				if (loader.fastFetchEnabled) {
					FetchTask task = loader.nextFastFetchTask();
					if (task != null) {
						// The result is published as is, even when null; fast fetches are never
						// retried.
						task.result = task.callback.loadUrls(loader.context, task.param);
						publishProgress(task);
						continue;
					}
				}

				// Both queues are empty: wait sleepInterval milliseconds (20 by default) before
				// polling again; an interrupt only ends the wait early.
				try {
					Thread.sleep(loader.sleepInterval);
				} catch (InterruptedException e) {
				}
			} else {
				break;
			}
		}
		
		if (Log.D()) {
			Log.d(ResourceLoader.logTag, "doInBackground fasttask end");
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (Log.D()) {
			Log.d(ResourceLoader.logTag, "onPostExecute fasttask");
		}
	}

}
