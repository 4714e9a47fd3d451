/*
 * Queue entry holding a task id, its channel and its due tick. updateNextTick also writes the tick
 * into the JSON state, creating that state through the task when none exists.
 */
package com.rennozo.service;

import com.rennozo.util.CommonUtils;

import org.codehaus.jackson.JsonNode;

public class QueuedTask {
    public String id;
    public String channelId;
    public long nextTick;
    public JsonNode taskState;

    public Task task;

    public void updateNextTick(long nextTick) {
        this.nextTick = nextTick;
        if (taskState == null) {
            if (task != null) {
                taskState = CommonUtils.newObjectNode();
                task.setTaskState(taskState);
            } else {
                return;
            }
        }
        CommonUtils.putJsonLong(taskState, "nextTick", nextTick);
    }
}
