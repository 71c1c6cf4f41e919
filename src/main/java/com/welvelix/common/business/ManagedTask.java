package com.welvelix.common.business;

/**
 * A task that TaskManager can be asked about by id.
 */
public interface ManagedTask {
    boolean isTaskPerforming();
}
