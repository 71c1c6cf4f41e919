/*
 * Process-wide registry that maps task ids to weak references of running ManagedTask objects.
 * ManagedAsyncTask reports start and stop, and isTaskPerforming answers by id. The weak references
 * keep the registry from holding tasks alive.
 */
package com.welvelix.common.business;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class TaskManager {
    private static TaskManager gInstance;
    private Map<String, WeakReference<ManagedTask>> mManagedTasks;

    public static TaskManager getInstance() {
        // Lazily creates the single instance, checking again under the class lock.
        if (gInstance == null) {
            synchronized (TaskManager.class) {
                if (gInstance == null) {
                    gInstance = new TaskManager();
                }
            }
        }

        return gInstance;
    }

    private TaskManager() {
        mManagedTasks = new HashMap<String, WeakReference<ManagedTask>>();
    }

    public void reportTaskStarted(String taskId, ManagedTask managedTask) {
        // Reporting an id that is already present replaces the earlier entry.
        mManagedTasks.put(taskId, new WeakReference<ManagedTask>(managedTask));
    }

    public void reportTaskStopped(String taskId) {
        mManagedTasks.remove(taskId);
    }

    public boolean isTaskPerforming(String taskId) {
        WeakReference<ManagedTask> managedTaskWeakReference = mManagedTasks.get(taskId);
        // An unknown id, or a task that has already been collected, gives false.
        if (managedTaskWeakReference != null && managedTaskWeakReference.get() != null) {
            return managedTaskWeakReference.get().isTaskPerforming();
        }
        return false;
    }
}
