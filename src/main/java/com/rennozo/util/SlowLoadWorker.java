/*
 * Background loop that serves a ResourceLoader's slow queues. It takes one task at a time in the
 * order slow fetch, slow image, emotion, performs the load or download, and publishes the task.
 * onProgressUpdate then routes it to the matching deliver method, which calls back or requeues it.
 * It polls while the loader's running flag is set and sleeps sleepInterval when every enabled
 * queue is empty.
 */
package com.rennozo.util;

/**
 * 
 * 慢速加载工作线程, 加载完成之后调用回调
 * 
 */
class SlowLoadWorker extends BackgroundTask<Void, Object, Void> {
	final ResourceLoader loader;

	SlowLoadWorker(ResourceLoader loader) {
		this.loader = loader;
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		if (values != null) {
			for (Object value : values) {
				if (value instanceof ImageTask) {
					loader.deliverSlowImageResult((ImageTask) value);
				} else if (value instanceof FetchTask) {
					loader.deliverSlowFetchResult((FetchTask) value);
				}else if (value instanceof EmotionTask) {
					loader.deliverEmotionResult((EmotionTask) value);
				}
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (Log.D()) {
			Log.d(ResourceLoader.logTag, "doInBackground slowtask start");
		}
		
		for (;;) {
			if (loader.running) {
				// Each handled task restarts the loop, so slow fetch tasks always go before images
				// and images before emotions.
				if (loader.slowFetchEnabled) {
					FetchTask task = loader.nextSlowFetchTask();
					if (task != null) {
						task.result = task.callback.loadUrls(loader.context, task.param);
						publishProgress(task);
						continue;
					}
				}
				
				if (loader.imagesEnabled) {
					ImageTask task = loader.nextSlowImageTask();
					if (task != null) {
						// Published even when null, so that deliverSlowImageResult can requeue the
						// failure.
						task.drawable = loader.fetchSlowImage(task);
						publishProgress(task);
						continue;
					}
				}
				if (loader.emotionsEnabled) {
					EmotionTask task = loader.nextEmotionTask();
					if (task != null) {
						// A null drawable is also published; deliverEmotionResult decides whether
						// to retry.
						task.drawable = loader.fetchEmotion(task);
						publishProgress(task);
						continue;
					}
				}
				try {
					Thread.sleep(loader.sleepInterval);
				} catch (InterruptedException e) {
				}
			} else {
				break;
			}
		}
		
		if (Log.D()) {
			Log.d(ResourceLoader.logTag, "doInBackground slowtask end");
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (Log.D()) {
			Log.d(ResourceLoader.logTag, "onPostExecute slowtask");
		}
	}

}
