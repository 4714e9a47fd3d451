/*
 * Receives whether a queued task's operation finally succeeded or failed.
 */
package com.rennozo.util;

/**
 * 
 * 任务结果回调
 * 
 */
public interface ResultCallback {
	
	void onResult(boolean success);
	
}
