/*
 * Forwards analytics events and user properties to a DcAnalysisEventApi created in init, and on
 * each activity resume fires two automatic events: a one-time first_open and a user_engagement at
 * most once per hour. Whether first_open has gone out, and when user_engagement last succeeded,
 * are stored through DcAnalysisConfigHost, so these limits hold across app restarts. init must run
 * before any send or property call, because mApi stays null until then.
 */
package com.welvelix.common.track.handler;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Pair;

import com.welvelix.common.ThLog;

import java.util.List;
import java.util.Map;

public class DcAnalysisTrackHandler extends BaseTrackHandler {
    private static final ThLog gDebug = ThLog.createCommonLogger(DcAnalysisTrackHandler.class.getSimpleName());

    /**
     * Kept for the DcAnalysisConfigHost reads and writes, which the send callbacks also use after
     * the request completes.
     */
    private final Context mContext;
    private final String mAppId;
    private final String mChannel;
    private DcAnalysisEventApi mApi;

    /**
     * These flags are set right after a request is enqueued, and nothing in this class clears
     * them, so each handler instance makes at most one automatic attempt per event kind, even when
     * that attempt fails.
     */
    private volatile boolean mIsSendingFirstOpenEvent = false;
    private volatile boolean mIsSendingUserEngagementEvent = false;

    public DcAnalysisTrackHandler(Context context, String channel) {
        mContext = context;
        mAppId = context.getPackageName();
        mChannel = channel;
    }

    @Override
    public void init(Application application) {
        mApi = new DcAnalysisEventApi(application, mAppId, mChannel);
    }

    @Override
    public void sendEvent(final String eventId, Map<String, String> eventParams) {
        mApi.sendEvent(eventId, eventParams, new DcAnalysisEventApi.SendEventCallback() {
            @Override
            public void onSuccess() {
                gDebug.d(eventId + " event sent");
                // A first_open sent through the general path also writes the stored flag, so
                // sendFirstOpenEventIfNeeded skips it from then on.
                if ("first_open".equals(eventId)) {
                    DcAnalysisConfigHost.setHasSentFirstOpenEvent(mContext, true);
                }
            }

            @Override
            public void onFailed() {
                gDebug.d("Failed to Send " + eventId);
            }
        });
    }

    @Override
    public void activityResume(Activity activity) {
        super.activityResume(activity);
        // Both checks run on every resume, and each is cheap once its in-flight flag is set.
        sendFirstOpenEventIfNeeded();
        sendUserEngagementEventIfNeeded();
    }

    @Override
    public void activityPause(Activity activity) {
        super.activityPause(activity);
    }

    @Override
    public void setUserProperties(List<Pair<String, String>> userPropertyList) {
        mApi.setUserProperties(userPropertyList);
    }

    /**
     * Synchronized together with the flag so that two resumes on different threads cannot both
     * pass the check before the flag is set.
     */
    public synchronized void sendFirstOpenEventIfNeeded() {
        if (!mIsSendingFirstOpenEvent && !DcAnalysisConfigHost.hasSentFirstOpenEvent(mContext)) {
            gDebug.d("Sending first_open event");
            mApi.sendEvent("first_open", null, new DcAnalysisEventApi.SendEventCallback() {
                @Override
                public void onSuccess() {
                    gDebug.d("First_open event sent");
                    DcAnalysisConfigHost.setHasSentFirstOpenEvent(mContext, true);
                }

                @Override
                public void onFailed() {
                    gDebug.d("Failed to Send first_open event");
                }
            });
            mIsSendingFirstOpenEvent = true;
        }
    }

    public synchronized void sendUserEngagementEventIfNeeded() {
        if (mIsSendingUserEngagementEvent) {
            return;
        }

        long lastSentUserEngagementTime = DcAnalysisConfigHost.getLastSentUserEngagementTime(mContext);
        long elapsedTime = System.currentTimeMillis() - lastSentUserEngagementTime;
        // A stored time of zero or less means never sent. Example: a last success at 10:00 and a
        // resume at 10:59 gives 3,540,000 ms, which is not above 3,600,000, so nothing is sent; a
        // resume at 11:01 sends.
        if (lastSentUserEngagementTime <= 0 || elapsedTime > 3600000) {
            gDebug.d("Sending UserEngagementEvent");

            mApi.sendEvent("user_engagement", null, new DcAnalysisEventApi.SendEventCallback() {

                @Override
                public void onSuccess() {
                    gDebug.d("user_engagement event sent");
                    // The time is taken when the send succeeds, not when it was requested, and a
                    // failure leaves the previous value in place.
                    DcAnalysisConfigHost.setLastSentUserEngagementTime(mContext, System.currentTimeMillis());
                }

                @Override
                public void onFailed() {
                    gDebug.d("Failed to Send user_engagement event");
                }
            });

            mIsSendingUserEngagementEvent = true;
        }
    }
}
