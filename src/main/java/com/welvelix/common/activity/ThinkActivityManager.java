package com.welvelix.common.activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the ThinkActivity instances between their onCreate and onDestroy, so all of them can be
 * recreated at once, for example after the theme changed.
 */
public class ThinkActivityManager {

    private static ThinkActivityManager gInstance;

    private final List<ThinkActivity> mActivities = new ArrayList<>();

    private ThinkActivityManager() {
    }

    public static ThinkActivityManager getInstance() {
        if (gInstance == null) {
            synchronized (ThinkActivityManager.class) {
                if (gInstance == null) {
                    gInstance = new ThinkActivityManager();
                }
            }
        }
        return gInstance;
    }

    public void registerActivity(ThinkActivity activity) {
        mActivities.add(activity);
    }

    public void unregisterActivity(ThinkActivity activity) {
        mActivities.remove(activity);
    }

    /**
     * Recreates every registered activity; a paused one is recreated on its next onResume. A copy
     * of the list is walked, because a recreate unregisters the old instance.
     */
    public void notifyRecreate() {
        for (ThinkActivity activity : new ArrayList<>(mActivities)) {
            activity.doRecreate();
        }
    }
}
