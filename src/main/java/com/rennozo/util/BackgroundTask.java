package com.rennozo.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 后台任务: AsyncTask-shaped, but every task gets its own pooled thread, so that long-running
 * workers (the resource loaders loop until cancelled) never hold up the other tasks.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

	private static final ExecutorService executor = Executors.newCachedThreadPool();

	private static Handler handler;

	private volatile boolean cancelled;

	private volatile boolean started;

	private Future<?> future;

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onCancelled() {
	}

	private static synchronized Handler getHandler() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}

	/**
	 * Runs doInBackground on a pooled thread and hands its result to onPostExecute (or
	 * onCancelled) on the main thread. A task runs once; a second call is ignored.
	 */
	public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
		synchronized (this) {
			if (started) {
				return this;
			}
			started = true;
		}
		onPreExecute();
		future = executor.submit(new Runnable() {
			@Override
			public void run() {
				Result result = null;
				if (!cancelled) {
					result = doInBackground(params);
				}
				final Result done = result;
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						if (cancelled) {
							onCancelled();
						} else {
							onPostExecute(done);
						}
					}
				});
			}
		});
		return this;
	}

	public final BackgroundTask<Params, Progress, Result> executeTask(Params... params) {
		return execute(params);
	}

	public final BackgroundTask<Params, Progress, Result> startTask(Params... params) {
		return execute(params);
	}

	public final BackgroundTask<Params, Progress, Result> start(Params... params) {
		return execute(params);
	}

	protected final void publishProgress(final Progress... values) {
		if (cancelled) {
			return;
		}
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (!cancelled) {
					onProgressUpdate(values);
				}
			}
		});
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		if (future != null) {
			return future.cancel(mayInterruptIfRunning) || started;
		}
		return true;
	}

}
