package com.rennozo.util;

import java.util.ArrayList;

/**
 * 拉取任务.
 */
class FetchTask {

	public String taskId;

	public Object param;

	/**
	 * Loads left; it starts at 3.
	 */
	public int retryCount;

	public FetchCallback callback;

	/**
	 * Set by a worker from FetchCallback.loadUrls; null means the load failed.
	 */
	public ArrayList<String> result;

}
