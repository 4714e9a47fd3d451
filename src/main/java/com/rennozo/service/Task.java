/*
 * Contract that TaskService uses to create, persist, run and time a task.
 */
package com.rennozo.service;

import org.codehaus.jackson.JsonNode;

public interface Task {
    void onCreate(TaskMarker marker);
    JsonNode getTaskState();
    void setTaskState(JsonNode state);
    boolean run(TaskMarker marker);
    long getSuccInterval();
    long getFailInterval();
    boolean requireWifi();
    String getChannelId();
}
