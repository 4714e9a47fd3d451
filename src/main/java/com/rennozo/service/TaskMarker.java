/*
 * Empty type passed to Task.onCreate and Task.run.
 */
package com.rennozo.service;

public interface TaskMarker {
}
