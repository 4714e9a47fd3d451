/*
 * Queues image, emotion and fetch work for two background workers and routes their results back to
 * callbacks. Each queue is a pair of Vectors kept index-aligned: a key list (view, URL or task id)
 * and a task list, consumed first-in first-out by the next methods. FastLoadWorker serves the fast
 * image and fast fetch queues, and SlowLoadWorker serves the slow fetch, slow image and emotion
 * queues. Failed slow work is requeued until its attempt count runs out. Queue access is
 * synchronized on the loader, and the running flag set by start and cleared by cancel ends both
 * worker loops.
 */
package com.rennozo.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennozo.business.AppStatusUtil;
import com.rennozo.channel.weibo.Emotion;
import com.rennozo.data.Channel;

import java.util.ArrayList;
import java.util.Vector;

/**
 * 
 * 呈现的内容：图片、表情、快速拉取内容、慢速拉取内容
 * 
 */
public class ResourceLoader {
	static final String logTag = "RennoZo." + ResourceLoader.class.getSimpleName();
	final Context context;
	/**
	 * Each flag also decides in the constructor whether its queues are created; the queues of
	 * disabled kinds stay null.
	 */
	final boolean imagesEnabled;// 是否加载图片
	final boolean emotionsEnabled;// 是否加载表情
	final boolean fastFetchEnabled;// 是否加载快速拉取内容
	final boolean slowFetchEnabled;// 是否加载慢速拉取内容
	public final static ArrayList<String> emptyListA = new ArrayList<String>(0);
	public final static ArrayList<String> emptyListB = new ArrayList<String>(0);

	/**
	 * Slow image queue: the view and the task at the same index belong together. It is filled only
	 * by requeueImageTask, never directly by callers.
	 */
	private Vector<ImageView> slowImageViews = null;

	private Vector<ImageTask> slowImageTasks = null;

	/**
	 * Fast image queue keyed by view, so a view has at most one pending fast task.
	 */
	private Vector<ImageView> fastImageViews = null;

	private Vector<ImageTask> fastImageTasks = null;

	/**
	 * Slow fetch queue keyed by task id; the ids in it are unique.
	 */
	private Vector<String> slowFetchIds = null;

	private Vector<FetchTask> slowFetchTasks = null;

	private Vector<String> fastFetchIds = null;

	private Vector<FetchTask> fastFetchTasks = null;

	/**
	 * 待加载的表情
	 */
	private Vector<String> emotionUrls = null;

	/**
	 * Parallel to emotionUrls, so an emotion URL has at most one pending task.
	 */
	private Vector<EmotionTask> emotionTasks = null;

	// slow worker
	private BackgroundTask<Void, Object, Void> slowWorker = null;

	// fast worker
	private BackgroundTask<Void, Object, Void> fastWorker = null;

	/**
	 * Polled by both worker loops; volatile so that a cancel from another thread is seen on their
	 * next check.
	 */
	volatile boolean running = false;

	/**
	 * Idle wait in milliseconds between polls when a worker finds its queues empty.
	 */
	int sleepInterval = 20;

	/**
	 * 
	 * @param context
	 * @param imagesEnabled 是否加载图片
	 * @param emotionsEnabled 是否加载表情
	 * @param fastFetchEnabled 是否加载快速拉取内容
	 * @param slowFetchEnabled 是否加载慢速拉取内容
	 */
	public ResourceLoader(Context context, boolean imagesEnabled, boolean emotionsEnabled, boolean fastFetchEnabled, boolean slowFetchEnabled) {
		this.context = context;

		this.imagesEnabled = imagesEnabled;
		this.emotionsEnabled = emotionsEnabled;
		this.fastFetchEnabled = fastFetchEnabled;
		this.slowFetchEnabled = slowFetchEnabled;
		
		if (imagesEnabled) {
			// slow worker
			slowImageViews = new Vector<ImageView>();
			slowImageTasks = new Vector<ImageTask>();
			// fast worker
			fastImageViews = new Vector<ImageView>();
			fastImageTasks = new Vector<ImageTask>();
		}
		
		if (emotionsEnabled) {
			// slow worker
			emotionUrls = new Vector<String>();
			emotionTasks = new Vector<EmotionTask>();
		}
		
		if (fastFetchEnabled) {
			// fast worker
			fastFetchIds = new Vector<String>();
			fastFetchTasks = new Vector<FetchTask>();
		}

		if (slowFetchEnabled) {
			// slow worker
			slowFetchIds = new Vector<String>();
			slowFetchTasks = new Vector<FetchTask>();
		}
	}

	/**
	 * 添加图片任务
	 */
	public synchronized void addImageTask(Channel channel, String url, int sizeLimit, ImageView view, ImageLoadCallback callback) {
		if (imagesEnabled) {
			ImageTask task = new ImageTask();
			task.channel = channel;
			task.url = url;
			task.sizeLimit = sizeLimit;
			task.view = view;
			// Each requeue consumes one count: a local miss leaves 2 and a queued slow task, a
			// failed download leaves 1 and another try, and a second failed download leaves 0 and
			// drops the task.
			task.remaining = 3;// 重复下载图片3次
			task.callback = callback;
			
			// A second request for the same view replaces the pending task in place, so only the
			// latest URL for a reused view is loaded and that task keeps its queue position.
			int index = fastImageViews.indexOf(view);
			if (index >= 0) {
				fastImageTasks.set(index, task);
			} else {
				fastImageViews.add(view);
				fastImageTasks.add(task);
			}
			// Creates workers only when none exist, so calling it for every added task is cheap.
			start();// start worker
		}
	}

	/**
	 * 添加快速拉取任务
	 */
	public synchronized void addFastFetchTask(String taskId, Object param, FetchCallback callback) {
		if (fastFetchEnabled && taskId != null) {
			if (Log.D()) {
				Log.d(logTag, "addFastTask begin taskId=" + taskId);
			}
			FetchTask task = new FetchTask();
			task.param = param;
			task.taskId = taskId;
			task.retryCount = 3;
			task.callback = callback;
			// Unlike image and emotion tasks, a duplicate id is ignored while one is pending, and
			// the earlier task is kept.
			if (!fastFetchIds.contains(task.taskId)) {
				if (Log.D()) {
					Log.d(logTag, "addFastTask added taskId=" + taskId);
				}
				fastFetchIds.add(taskId);
				fastFetchTasks.add(task);
				start();// start worker
			}
		}
	}

	/**
	 * 添加慢速拉取任务
	 */
	public synchronized void addSlowFetchTask(String taskId, Object param, FetchCallback callback) {
		if (slowFetchEnabled && taskId != null) {
			if (Log.D()) {
				Log.d(logTag, "addSlowTask taskId=" + taskId);
			}
			FetchTask task = new FetchTask();
			task.param = param;
			task.taskId = taskId;
			task.retryCount = 3;
			task.callback = callback;
			// Same first-wins rule as for fast fetches.
			if (!slowFetchIds.contains(task.taskId)) {
				slowFetchIds.add(taskId);
				slowFetchTasks.add(task);
				start();// start worker
			}
		}
	}
	
	/**
	 * @param channel the channel from which content was fetched
	 * @param emotion the emotion to load
	 * @param textView the TextView in which this span will be placed
	 * @param text the overall text in which this span is contained
	 * @param span the span specification, to be used later when the emotion is retrieved
	 * @param callback the callback to invoke once the emotion has been retrieved
	 */
	public synchronized void addEmotionTask(Channel channel, Emotion emotion,
			TextView textView, SpannableString text, TextSpan span,
			EmotionCallback callback) {
		if (Log.D()) {
			Log.d(logTag, "addTask url=" + emotion);
		}
		if (emotionsEnabled) {
			EmotionTask task = new EmotionTask();
			task.channel = channel;
			task.emotion = emotion;
			task.textView = textView;
			// Every attempt, including the first, is a slow one: three failed loads in a row drop
			// the task without calling back.
			task.remaining = 3;// 重复下载表情3次
			task.callback = callback;
			task.text = text;
			task.style = span;

			// Keyed by emotion URL: a new request for the same URL replaces the pending task's
			// view and text, so only the latest requester is notified.
			int index = emotionUrls.indexOf(emotion.url);
			if (index >= 0) {
				emotionTasks.set(index, task);
			} else {
				emotionUrls.add(emotion.url);
				emotionTasks.add(task);
			}
			start();// start worker
		}
	}

	/**
	 * Decrements the attempt count and queues the task for slow loading while counts remain; a
	 * pending slow task for the same view is overwritten.
	 */
	private synchronized void requeueImageTask(ImageTask task) {
		task.remaining--;
		if (task.remaining > 0) {
			int index = slowImageViews.indexOf(task.view);
			if (index >= 0) {
				slowImageTasks.set(index, task);
			} else {
				slowImageViews.add(task.view);
				slowImageTasks.add(task);
			}
		}
	}

	/**
	 * With retryCount 3 and slow results null, null, null, the task is requeued twice and saveUrls
	 * gets null after the third failure.
	 */
	private synchronized void requeueFetchTask(FetchTask task) {
		task.retryCount--;
		if (task.retryCount <= 0) {
			// 重试次数用完,直接回调当前结果
			task.callback.saveUrls(task.param, task.result);
		} else {
			if (!slowFetchIds.contains(task.taskId)) {
				slowFetchIds.add(task.taskId);
				slowFetchTasks.add(task);
			}
		}
	}

	/**
	 * The count is checked first, and a task for a URL that is already queued is discarded rather
	 * than replacing the pending one.
	 */
	private synchronized void requeueEmotionTask(EmotionTask task) {
		task.remaining--;
		if (task.remaining > 0) {
			if (!emotionUrls.contains(task.emotion.url)) {
				emotionUrls.add(task.emotion.url);
				emotionTasks.add(task);
			}
		}
	}

	/**
	 * Removes index 0 from both lists so the pair stays aligned, and returns null when the queue
	 * is empty; the other next methods work the same way.
	 */
	final synchronized ImageTask nextSlowImageTask() {
		if (slowImageViews.size() == 0) {
			return null;
		} else {
			ImageTask task = slowImageTasks.get(0);
			slowImageTasks.remove(0);
			slowImageViews.remove(0);
			if (Log.D()) {
				Log.d(logTag, "getSlowImageTask id=" + task.url);
			}
			return task;
		}
	}

	final synchronized ImageTask nextFastImageTask() {
		if (fastImageViews.size() == 0) {
			return null;
		} else {
			ImageTask task = fastImageTasks.get(0);
			fastImageTasks.remove(0);
			fastImageViews.remove(0);
			if (Log.D()) {
				Log.d(logTag, "getFastImageTask id=" + task.url);
			}
			return task;
		}
	}

	final synchronized FetchTask nextSlowFetchTask() {
		if (slowFetchIds.size() == 0) {
			return null;
		} else {
			FetchTask task = slowFetchTasks.get(0);
			slowFetchTasks.remove(0);
			slowFetchIds.remove(0);
			if (Log.D()) {
				Log.d(logTag, "getSlowFetchTask id=" + task.taskId);
			}
			return task;
		}
	}

	final synchronized FetchTask nextFastFetchTask() {
		if (fastFetchIds.size() == 0) {
			return null;
		} else {
			FetchTask task = fastFetchTasks.get(0);
			fastFetchTasks.remove(0);
			fastFetchIds.remove(0);
			if (Log.D()) {
				Log.d(logTag, "getFastFetchTask id=" + task.taskId);
			}
			return task;
		}
	}

	final synchronized EmotionTask nextEmotionTask() {
		if (emotionUrls.size() == 0) {
			return null;
		} else {
			EmotionTask task = emotionTasks.get(0);
			emotionTasks.remove(0);
			emotionUrls.remove(0);
			if (Log.D()) {
				Log.d(logTag, "getEmotionTask id=" + task.emotion.url);
			}
			return task;
		}
	}

	/**
	 * The view's tag must still hold this task's URL. Otherwise the view now shows something else
	 * and the result is discarded without a retry.
	 */
	synchronized void deliverSlowImageResult(ImageTask task) {
		if (Log.D()) {
			Log.d(logTag, "doSlowImageResult url=" + task.url);
		}
		ImageView view = task.view;
		String viewUrl = (String) view.getTag();
		if (task.url.equals(viewUrl)) {
			if (task.drawable == null) {
				requeueImageTask(task);
			} else {
				task.callback.onImageLoaded(view, task.drawable);
			}
		}
	}

	/**
	 * Fast image results are only published when non-null, so there is no retry here.
	 */
	synchronized void deliverFastImageResult(ImageTask task) {
		ImageView view = task.view;
		String viewUrl = (String) view.getTag();
		if (task.url.equals(viewUrl)) {
			task.callback.onImageLoaded(view, task.drawable);
		}
	}

	/**
	 * A null result counts as a failure and goes to requeueFetchTask, which retries the task or
	 * finally reports null.
	 */
	synchronized void deliverSlowFetchResult(FetchTask task) {
		if (Log.D()) {
			Log.d(logTag, "doSlowFetchTaskResult taskId=" + task.taskId);
		}
		if (task.result == null) {
			requeueFetchTask(task);
		} else {
			task.callback.saveUrls(task.param, task.result);
		}
	}

	/**
	 * Fast fetch results, null or not, go straight to the callback.
	 */
	synchronized void deliverFastFetchResult(FetchTask task) {
		task.callback.saveUrls(task.param, task.result);
	}

	synchronized void deliverEmotionResult(EmotionTask task) {
		if (Log.D()) {
			Log.d(logTag, "doEmotionResult url=" + task.emotion.url);
		}
		
		TextView textView = task.textView;
		SpannableString text = task.text;
		TextSpan style = task.style;
		Emotion emotion = task.emotion;

		if (textView != null) {
			// then check if the text has changed in the meanwhile
			if (textView.getTag() == text) {
				if (task.drawable == null) {
					requeueEmotionTask(task);
				} else {
					task.callback.onEmotionReady(context, textView, text,
							emotion, style);
				}
			}
		}
	}

	/**
	 * Loads the image, downloading it first if it is not available locally.
	 * 
	 * @return null in case of failure
	 */
	final Drawable fetchSlowImage(ImageTask task) {
		// A drawable already set on the task is returned without touching storage.
		if (task.drawable != null) {
			return task.drawable;
		} else {
			// try and get it
			String url = task.url;
			if (url == null) {
				return null;
			} else {
				Drawable d = ImageUtils.loadDrawable(context, url);
				if (d == null) {
					// A non-zero return from downloadImage counts as downloaded, and the drawable
					// is then read from local storage again.
					if (ResourceDownloader.downloadImage(context, task.channel, url, task.sizeLimit, false) != 0) {
						d = ImageUtils.loadDrawable(context, url);
						if (d == null) return null;
					} else {
						return null;
					}
				}
				return d;
			}
		}
	}

	final Drawable fetchFastImage(ImageTask task) {
		if (task.drawable != null) {
			return task.drawable;
		} else {
			// try and load it using only the local resources
			String url = task.url;
			if (url == null) {
				return null;
			} else {
				// check that this image is still valid
				final String viewUrl = (String) task.view.getTag();
				if (!url.equals(viewUrl)) {
					return null;
				}
				Drawable d = ImageUtils.loadDrawable(context, url);
				if (d == null) {
					// if not found locally, requeue for slow loading when enabled
					if (AppStatusUtil.autoLoadImages) {
						requeueImageTask(task);
					}
				}
				return d;
			}
		}
	}

	/**
	 * 获取表情
	 */
	Drawable fetchEmotion(EmotionTask task) {
		String url = task.emotion.url;
		Drawable d = null;
		if (url != null) {
			d = ImageUtils.loadEmotion(context, url);
			// A failed local load triggers one download, and only a reported success leads to a
			// second local read.
			if (d == null) {
				// no icon found, we have to download
				if (ResourceDownloader.downloadEmotion(context, task.channel, task.emotion)) {
					d = ImageUtils.loadEmotion(context, url);
				}
			}
		}
		return d;
	}

	/**
	 * Workers are not stopped directly; they leave their loops when they next see running false.
	 * Clearing the references lets start create new ones.
	 */
	public void cancel() {
		if (Log.D()) {
			Log.d(logTag, "cancelTask");
		}
		running = false;
		slowWorker = null;
		fastWorker = null;
	}

	/**
	 * Sets running before creating workers so that a new worker's first check passes. A worker is
	 * created only if at least one of its queues is enabled.
	 */
	public void start() {
		running = true;
		if (slowWorker == null) {
			if (slowFetchEnabled || imagesEnabled || emotionsEnabled) {
				slowWorker = new SlowLoadWorker(this);
				slowWorker.execute();
			}
		}
		if (fastWorker == null) {
			if (imagesEnabled || fastFetchEnabled) {
				fastWorker = new FastLoadWorker(this);
				fastWorker.execute();
			}
		}
	}

}
