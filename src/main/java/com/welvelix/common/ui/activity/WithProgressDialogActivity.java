/*
 * Keeps a per-activity registry of progress dialog listeners keyed by id, which
 * ProgressDialogFragment looks up through the ProgressDialogBinder methods. Callers register a set
 * of callbacks with buildProgressDialogListener, which wraps them and stores the wrapper, and
 * release the id with removeProgressDialogListener. Task progress checks go to the TaskManager
 * singleton.
 */
package com.welvelix.common.ui.activity;

import com.welvelix.common.business.TaskManager;
import com.welvelix.common.ui.dialog.ProgressDialogFragment;

import java.util.HashMap;
import java.util.Map;

public abstract class WithProgressDialogActivity extends BaseActivity implements ProgressDialogFragment.ProgressDialogBinder {
    /**
     * Held only in this instance, so a recreated activity starts empty and lookups return null
     * until the listeners are built again.
     */
    private Map<String, ProgressDialogFragment.ProgressDialogListener> mProgressDialogListeners = new HashMap<String, ProgressDialogFragment.ProgressDialogListener>();

    @Override
    public ProgressDialogFragment.ProgressDialogListener getProgressDialogListener(String id) {
        // Returns null for an id that was never built or has since been removed.
        return mProgressDialogListeners.get(id);
    }

    @Override
    public boolean isTaskPerforming(String taskId) {
        return TaskManager.getInstance().isTaskPerforming(taskId);
    }

    public ProgressDialogFragment.ProgressDialogListener buildProgressDialogListener(
            final String id, final ProgressDialogListenerImpl listenerImpl) {
        // Ids must be unique while registered: building a second listener with the same id throws
        // IllegalArgumentException, even if the callbacks differ. Remove the id first to rebuild
        // it.
        if (mProgressDialogListeners.get(id) != null) {
            throw new IllegalArgumentException("ProgressDialogListener should not use the same id: " + id);
        }
        // The wrapper forwards each callback unchanged to listenerImpl and reports the id it was
        // built with.
        ProgressDialogFragment.ProgressDialogListener progressDialogListener = new ProgressDialogFragment.ProgressDialogListener() {

            @Override
            public String getId() {
                return id;
            }

            @Override
            public void onProgressCancelButtonClick(ProgressDialogFragment dialog) {
                listenerImpl.onProgressCancelButtonClick(dialog);
            }

            @Override
            public void onProgressDoneButtonClick(ProgressDialogFragment dialog) {
                listenerImpl.onProgressDoneButtonClick(dialog);
            }

            @Override
            public void onProgressLinkButtonClick(ProgressDialogFragment dialog, String linkTag) {
                listenerImpl.onProgressLinkButtonClick(dialog, linkTag);
            }

            @Override
            public void onProgressDismiss(ProgressDialogFragment dialog) {
                listenerImpl.onProgressDismiss(dialog);
            }
        };
        mProgressDialogListeners.put(id, progressDialogListener);
        return progressDialogListener;
    }

    public void removeProgressDialogListener(String id) {
        mProgressDialogListeners.remove(id);
    }

    /**
     * No-op implementation of every callback, for subclasses that override only the ones they
     * need.
     */
    public static class ProgressDialogListenerImplAdapter implements ProgressDialogListenerImpl {

        @Override
        public void onProgressCancelButtonClick(ProgressDialogFragment dialog) {
        }

        @Override
        public void onProgressDoneButtonClick(ProgressDialogFragment dialog) {
        }

        @Override
        public void onProgressLinkButtonClick(ProgressDialogFragment dialog, String linkTag) {
        }

        @Override
        public void onProgressDismiss(ProgressDialogFragment dialog) {
        }
    }

    public interface ProgressDialogListenerImpl {
        void onProgressCancelButtonClick(ProgressDialogFragment dialog);

        void onProgressDoneButtonClick(ProgressDialogFragment dialog);

        void onProgressLinkButtonClick(ProgressDialogFragment dialog, String linkTag);

        void onProgressDismiss(ProgressDialogFragment dialog);
    }
}
