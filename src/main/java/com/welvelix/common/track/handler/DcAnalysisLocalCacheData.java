/*
 * Holds a list of cached DcAnalysisEvent objects for delayed reporting, set and read through plain
 * accessors.
 */
package com.welvelix.common.track.handler;

import java.util.List;

public class DcAnalysisLocalCacheData {

    //延时上报事件
    private List<DcAnalysisEvent> mCachedEvents;

    public List<DcAnalysisEvent> getCachedEvents() {
        return mCachedEvents;
    }

    /**
     * Stores the caller's list reference directly; getCachedEvents returns that same reference.
     */
    public void setDelayEvents(List<DcAnalysisEvent> delayEvents) {
        this.mCachedEvents = delayEvents;
    }
}
