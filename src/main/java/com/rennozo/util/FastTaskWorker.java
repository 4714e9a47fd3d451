/*
 * Background loop that carries out queued Weibo operations for a TaskSyncManager. Each entry from
 * pollFastTask is decoded from the JSON in its task content, dispatched on taskType to a
 * WeiboMessages call, and attempted up to retryCount times. The entry is then removed from the
 * manager and published. onProgressUpdate reports the outcome through the entry's callback, and a
 * failed task is handed back through restoreSlowTask with a fresh retry count. The loop runs while
 * manager.running is set and waits syncInterval between empty polls.
 */
package com.rennozo.util;

import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Channel;
import com.rennozo.data.TaskItem;
import com.rennozo.provider.ChannelManager;

import java.io.File;
import java.io.IOException;

import org.codehaus.jackson.JsonNode;

class FastTaskWorker extends BackgroundTask<Void, Object, Void> {

	final TaskSyncManager manager;

	FastTaskWorker(TaskSyncManager manager) {
		this.manager = manager;
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		// Runs for each published entry; a negative retryCount is the failure marker set in
		// doInBackground.
		if (values != null) {
			for (Object value : values) {
				if (value instanceof TaskEntry) {
					TaskEntry entry = (TaskEntry) value;
					if (entry.task.retryCount < 0) {
						entry.callback.onResult(false);
						// Replaces the marker with a new budget of five attempts before the task
						// is given back through restoreSlowTask.
						entry.task.retryCount = 5;
						manager.restoreSlowTask(entry.task);
					} else {
						entry.callback.onResult(true);
					}
				}
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (Log.D()) {
			Log.d(TaskSyncManager.TAG, "doInBackground fasttask start");
		}
		for (;;) {
			// Checked before each poll; once it is false the loop exits even if entries remain
			// queued.
			if (manager.running) {
				if (manager.fastEnabled) {
					TaskEntry entry = manager.pollFastTask();
					if (entry != null) {
						TaskItem task = entry.task;
						// Stays false unless an attempt succeeds, so an unknown type, a retry
						// count of zero or less, or an exception before the first attempt all end
						// as failures.
						Object taskResult = false;
						Channel channel = ChannelManager.getChannelById(manager.appContext,
								task.channelId);
						try {
							// Every case reads its arguments from this JSON object; a missing key
							// yields the empty-string default.
							JsonNode root = CommonUtils.parseJson(task.content);
							// Upper bound on attempts in every case below: with retryCount 3 and
							// results false, false, true, the third call succeeds and no further
							// call is made.
							int retry = task.retryCount;
							switch (task.taskType) {
								case 3: {// 发微博
									String content = CommonUtils.getJsonString(root, "content", "");
									for (int i = 0; i < retry; ++i) {
										taskResult = WeiboMessages.sendStatus(manager.appContext,
												channel,
												content);
										if (taskResult instanceof Boolean && (Boolean) taskResult) {
											break;
										}
									}
									break;
								}
								case 4: {// 发微博(可带图片)
									String content = CommonUtils.getJsonString(root, "content", "");
									String filepath = CommonUtils.getJsonString(root, "filepath",
											"");
									for (int i = 0; i < retry; ++i) {
										// Without a file path the status is sent as text only,
										// through the same call as type 3.
										if (filepath != null && !filepath.equals("")) {
											taskResult = WeiboMessages.uploadStatus(manager.appContext,
													channel, content, new File(
															filepath));
										} else {
											taskResult = WeiboMessages.sendStatus(manager.appContext, channel, content);
										}
										if (taskResult instanceof Boolean && (Boolean) taskResult) {
											break;
										}
									}
									break;
								}
								case 5: {// 删除微博
									String sid = CommonUtils.getJsonString(root, "sid", "");
									for (int i = 0; i < retry; ++i) {
										taskResult = WeiboMessages.destroyStatus(
												manager.appContext, channel,
												Long.parseLong(sid));
										if (taskResult instanceof Boolean && (Boolean) taskResult) {
											break;
										}
									}
									break;
								}
								case 6: {// 转发微博
									String content = CommonUtils.getJsonString(root, "content", "");
									String sid = CommonUtils.getJsonString(root, "sid", "");
									for (int i = 0; i < retry; ++i) {
										taskResult = WeiboMessages.repost(manager.appContext,
												channel,
												sid, content);
										if (taskResult instanceof Boolean && (Boolean) taskResult) {
											break;
										}
									}
									break;
								}
								case 7: {// 评论微博
									String content = CommonUtils.getJsonString(root, "content", "");
									String sid = CommonUtils.getJsonString(root, "sid", "");
									for (int i = 0; i < retry; ++i) {
										taskResult = WeiboMessages.updateWeiboComment(
												manager.appContext, channel, content, sid,
												null);
										if (taskResult instanceof Boolean && (Boolean) taskResult) {
											break;
										}
									}
									break;
								}
								case 8: {// 删除评论微博
									String sid = CommonUtils.getJsonString(root, "sid", "");
									for (int i = 0; i < retry; ++i) {
										taskResult = WeiboMessages.destroyWeiboComment(
												manager.appContext, channel,
												Long.parseLong(sid));
										if (taskResult instanceof Boolean && (Boolean) taskResult) {
											break;
										}
									}
									break;
								}
								case 9: {// 回复微博评论
									String content = CommonUtils.getJsonString(root, "content", "");
									String sid = CommonUtils.getJsonString(root, "sid", "");
									String cid = CommonUtils.getJsonString(root, "cid", "");
									for (int i = 0; i < retry; ++i) {
										taskResult = WeiboMessages.reply(manager.appContext,
												channel,
												sid, cid, content);
										if (taskResult instanceof Boolean && (Boolean) taskResult) {
											break;
										}
									}
									break;
								}
								case 11: {// 发私信
									String content = CommonUtils.getJsonString(root, "content", "");
									String userId = CommonUtils.getJsonString(root, "userid", "");
									for (int i = 0; i < retry; ++i) {
										taskResult = WeiboMessages.sendDirectMessage(
												manager.appContext, channel, userId,
												content);
										// Besides a true result, a WeiboException with a status
										// code other than -1 also stops the retries. taskResult is
										// then not a Boolean, so the entry still ends as failed.
										if (taskResult instanceof Boolean ? (Boolean) taskResult
												: taskResult instanceof WeiboException ? ((WeiboException) taskResult)
														.getStatusCode() != -1
														: false) {
											break;
										}
									}
									break;
								}
								case 12: {// 删除私信
									String sid = CommonUtils.getJsonString(root, "sid", "");
									for (int i = 0; i < retry; ++i) {
										taskResult = WeiboMessages.destroyDirectMessage(
												manager.appContext, channel, sid);
										if (taskResult instanceof Boolean && (Boolean) taskResult) {
											break;
										}
									}
									break;
								}
								case 13: {// 关注
									String userId = CommonUtils.getJsonString(root, "userid", "");
									for (int i = 0; i < retry; ++i) {
										taskResult = WeiboMessages.follow(manager.appContext,
												channel,
												userId);
										// Same stopping rule as for direct messages: a
										// WeiboException with a status code other than -1 ends the
										// attempts without counting as success.
										if (taskResult instanceof Boolean ? (Boolean) taskResult
												: taskResult instanceof WeiboException ? ((WeiboException) taskResult)
														.getStatusCode() != -1
														: false) {
											break;
										}
									}
									break;
								}
								case 14: {// 取消关注
									String userId = CommonUtils.getJsonString(root, "userid", "");
									for (int i = 0; i < retry; ++i) {
										taskResult = WeiboMessages.unfollow(manager.appContext,
												channel,
												userId);
										if (taskResult instanceof Boolean && (Boolean) taskResult) {
											break;
										}
									}
									break;
								}
								case 15: {// 收藏微博
									String sid = CommonUtils.getJsonString(root, "sid", "");
									for (int i = 0; i < retry; ++i) {
										taskResult = WeiboMessages.createFavorite(
												manager.appContext, channel,
												Long.parseLong(sid));
										if (taskResult instanceof Boolean && (Boolean) taskResult) {
											break;
										}
									}
									break;
								}
								case 16: {// 取消收藏微博
									String sid = CommonUtils.getJsonString(root, "sid", "");
									for (int i = 0; i < retry; ++i) {
										taskResult = WeiboMessages.destroyFavorite(
												manager.appContext, channel,
												Long.parseLong(sid));
										if (taskResult instanceof Boolean && (Boolean) taskResult) {
											break;
										}
									}
									break;
								}
								default:
									// Unknown types make no call and fall through to the failure
									// path below.
									if (Log.W()) {
										Log.w(TaskSyncManager.TAG, "no that taskType" + task.taskType);
									}
									break;
							}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (NumberFormatException e) {
							// A sid that is not a number ends the attempts the same way.
							e.printStackTrace();
						}

						// 当任务处理完毕，最后移除任务
						manager.removeTask(entry.task.id);

						if (taskResult instanceof Boolean && (Boolean) taskResult) {
							publishProgress(entry);
						} else {
							// -1 marks failure for onProgressUpdate, which then reports false and
							// restores the task.
							entry.task.retryCount = -1;
							publishProgress(entry);
						}
						continue;
					}
				}
				// No fast entry is pending, or fast processing is disabled: wait syncInterval
				// before polling again.
				try {
					Thread.sleep(manager.syncInterval);
				} catch (InterruptedException e) {
				}
			} else {
				break;
			}
		}
		
		if (Log.D()) {
			Log.d(TaskSyncManager.TAG, "doInBackground fasttask end");
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (Log.D()) {
			Log.d(TaskSyncManager.TAG, "onPostExecute fasttask");
		}
	}

}
