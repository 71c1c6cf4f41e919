/*
 * Routes analytics calls from the app to a set of TrackHandler objects held in a single
 * process-wide instance. Callers build an InitConfig with InitConfigBuilder and pass it to init
 * once an Application exists. They then report screens, activity lifecycle steps, events,
 * purchases, ads and account actions. Each public call first checks that an Application is set and
 * then forwards to every registered handler. Page-view calls go to mPVTrackHandlers and event
 * calls to mEventTrackHandlers, but every path that registers a handler adds it to both. Flags in
 * SharedPreferences make the first-open and first-UI-open events fire once until the app's data is
 * cleared, each posted two seconds after it is triggered.
 */
package com.welvelix.common.track;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Pair;

import com.welvelix.common.ThLog;
import com.welvelix.common.track.constants.ThTrackAdInfo;
import com.welvelix.common.track.constants.ThTrackPaymentInfo;
import com.welvelix.common.track.handler.TrackHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Instances come only from getInstance because the constructor is private, so all the per-instance
 * state below is shared by every caller in the process.
 */
public class EasyTracker {

    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("220E1C1D0B151704040A16"));

    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile EasyTracker gInstance = null;

    /**
     * Event id filters read by sendEvent. A null set turns that filter off, while an empty
     * whitelist blocks every event. The setters store the caller's sets directly without copying
     * them.
     */
    private Set<String> mWhitelistEvent;
    private Set<String> mBlacklistEvent;

    /**
     * Settings collected by InitConfigBuilder and read by init. The private constructor means only
     * the builder creates one. By default events are logged but views are not.
     */
    public static class InitConfig {
        Application mApplication;
        List<TrackHandler> mTrackHandlers = new ArrayList<>();
        boolean mShowEventLog = true;
        boolean mShowViewLog = false;

        private InitConfig() {
        }
    }

    public static class InitConfigBuilder {
        private final InitConfig mInitConfig = new InitConfig();

        /**
         * Duplicates are kept here; init skips them later because it checks each list before
         * adding.
         */
        public InitConfigBuilder addHandler(TrackHandler trackHandler) {
            mInitConfig.mTrackHandlers.add(trackHandler);
            return this;
        }

        /**
         * A null array is ignored, but null elements inside a non-null array are still added.
         */
        public InitConfigBuilder addHandlers(TrackHandler... trackHandler) {
            if (trackHandler != null) {
                Collections.addAll(mInitConfig.mTrackHandlers, trackHandler);
            }
            return this;
        }

        public InitConfigBuilder logConfig(boolean showEventLog, boolean showViewLog) {
            mInitConfig.mShowEventLog = showEventLog;
            mInitConfig.mShowViewLog = showViewLog;
            return this;
        }

        public InitConfigBuilder setApplication(Application application) {
            mInitConfig.mApplication = application;
            return this;
        }

        /**
         * A config without handlers is still returned after an error log, so the tracker runs but
         * forwards nothing; only a missing Application is fatal.
         */
        public InitConfig build() {
            if (mInitConfig.mTrackHandlers.size() <= 0) {
                gDebug.e("Please add at least one TrackHandler");
            }
            if (mInitConfig.mApplication == null) {
                throw new IllegalArgumentException("Please set Application");
            }
            return mInitConfig;
        }
    }

    /**
     * Keeps pairs in insertion order and keeps duplicate keys, unlike EventParamBuilder. build
     * returns the builder's own list, so later add calls change a list already handed out.
     */
    public static class UserPropertyBuilder {
        private final List<Pair<String, String>> mUserPropertyPairList = new ArrayList<>();

        public UserPropertyBuilder add(String key, String value) {
            mUserPropertyPairList.add(new Pair<>(key, value));
            return this;
        }

        public UserPropertyBuilder add(String key, int value) {
            return add(key, String.valueOf(value));
        }

        public UserPropertyBuilder add(String key, boolean value) {
            return add(key, String.valueOf(value));
        }

        public List<Pair<String, String>> build() {
            return mUserPropertyPairList;
        }
    }

    public static class EventParamBuilder {

        /**
         * Values are stored as strings and a repeated key overwrites the earlier value, so
         * add("count", 1).add("count", 2) leaves count => 2.
         */
        private final Map<String, String> mParamMap = new HashMap<>();

        public EventParamBuilder add(String key, String value) {
            mParamMap.put(key, value);
            return this;
        }

        public EventParamBuilder add(String key, int value) {
            return add(key, String.valueOf(value));
        }

        public EventParamBuilder add(String key, long value) {
            return add(key, String.valueOf(value));
        }

        public EventParamBuilder add(String key, boolean value) {
            return add(key, String.valueOf(value));
        }

        public Map<String, String> build() {
            return mParamMap;
        }

        /**
         * Shortcuts that each return a one-entry map; for example, value("x") gives {value1=x}.
         */
        public static Map<String, String> value(String value) {
            return new EventParamBuilder().add("value1", value).build();
        }

        public static Map<String, String> reason(String reason) {
            return new EventParamBuilder().add("reason", reason).build();
        }

        public static Map<String, String> count(String count) {
            return new EventParamBuilder().add("count", count).build();
        }
    }

    /**
     * Copy-on-write lists let the forwarding loops iterate while another thread registers a
     * handler, without a ConcurrentModificationException.
     */
    private final List<TrackHandler> mPVTrackHandlers = new CopyOnWriteArrayList<>();
    private final List<TrackHandler> mEventTrackHandlers = new CopyOnWriteArrayList<>();

    /**
     * Records which handlers have had init called, so a handler passed to init more than once is
     * initialized only once.
     */
    private final List<TrackHandler> mInitedTrackHandlers = new CopyOnWriteArrayList<>();

    private Application mApplication;
    private boolean mShowEventLog = true;
    private boolean mShowViewLog = false;

    private final LocalConfig mLocalConfig = new LocalConfig();

    /**
     * Non-static so it can read the outer mApplication; any call made before an Application is set
     * throws NullPointerException. Both flags live in one private preferences file.
     */
    private class LocalConfig {
        private static final String CONFIG_FILE_NAME = "th_easytracker";
        private static final String HAS_SEND_FIRST_OPEN_EVENT = "has_send_first_open_event";
        private static final String HAS_SEND_FIRST_UI_OPEN_EVENT = "has_send_first_ui_open_event";

        public boolean hasSendFirstOpenEvent() {
            SharedPreferences sp = mApplication.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
            return sp.getBoolean(HAS_SEND_FIRST_OPEN_EVENT, false);
        }

        public boolean hasSendFirstUIOpenEvent() {
            SharedPreferences sp = mApplication.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
            return sp.getBoolean(HAS_SEND_FIRST_UI_OPEN_EVENT, false);
        }

        /**
         * apply writes to disk in the background but updates the in-memory value at once, so a
         * read right after sees true.
         */
        public void setSendFirstOpenEvent(boolean value) {
            SharedPreferences sp = mApplication.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(HAS_SEND_FIRST_OPEN_EVENT, value);
            editor.apply();
        }

        public void setSendFirstUIOpenEvent(boolean value) {
            SharedPreferences sp = mApplication.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(HAS_SEND_FIRST_UI_OPEN_EVENT, value);
            editor.apply();
        }
    }

    private EasyTracker() {
    }

    /**
     * Legacy setup path. Together with addHandler it registers handlers, but it never calls their
     * init and never schedules the first-open event; only init does those.
     */
    @Deprecated
    public void setApplication(Application application) {
        mApplication = application;
    }

    @Deprecated
    public boolean addHandler(TrackHandler trackHandler) {
        // Returns true when the handler was new to at least one list. Using |= rather than ||
        // keeps addEventHandler from being skipped when addPVHandler already returned true.
        boolean addSuccess = addPVHandler(trackHandler);
        addSuccess |= addEventHandler(trackHandler);
        return addSuccess;
    }

    @Deprecated
    public void logConfig(boolean eventLog, boolean viewLog) {
        mShowEventLog = eventLog;
        mShowViewLog = viewLog;
    }

    private void initHandler(TrackHandler trackHandler) {
        if (!mInitedTrackHandlers.contains(trackHandler)) {
            trackHandler.init(mApplication);
            mInitedTrackHandlers.add(trackHandler);
        }
    }

    private boolean addPVHandler(TrackHandler trackHandler) {
        if (!mPVTrackHandlers.contains(trackHandler)) {
            mPVTrackHandlers.add(trackHandler);
            return true;
        }
        return false;
    }

    private boolean addEventHandler(TrackHandler trackHandler) {
        if (!mEventTrackHandlers.contains(trackHandler)) {
            mEventTrackHandlers.add(trackHandler);
            return true;
        }
        return false;
    }

    /**
     * The unsynchronized read avoids locking once the instance exists. The second check inside the
     * lock stops two threads that both saw null from creating two instances.
     */
    public static EasyTracker getInstance() {
        if (gInstance == null) {
            synchronized (EasyTracker.class) {
                if (gInstance == null) {
                    gInstance = new EasyTracker();
                }
            }
        }
        return gInstance;
    }

    /**
     * mApplication must be set before the loop, because each handler's init receives it and the
     * first-open check reads preferences through it. Calling init again adds and initializes new
     * handlers and replaces the log flags, but it never removes earlier handlers.
     */
    public void init(InitConfig initConfig) {
        mApplication = initConfig.mApplication;
        for (TrackHandler trackHandler : initConfig.mTrackHandlers) {
            initHandler(trackHandler);
            addPVHandler(trackHandler);
            addEventHandler(trackHandler);
        }
        mShowEventLog = initConfig.mShowEventLog;
        mShowViewLog = initConfig.mShowViewLog;
        // Posts through new Handler(), so init must run on a thread with a Looper, such as the
        // main thread; otherwise the Handler constructor throws.
        sendFirstOpenEventIfNeeded();
    }

    public void setEventWhitelist(Set<String> eventWhitelist) {
        mWhitelistEvent = eventWhitelist;
    }

    public void setEventBlacklist(Set<String> eventBlacklist) {
        mBlacklistEvent = eventBlacklist;
    }

    /**
     * The same handler sits in both lists, so each handler receives setUserProperties twice per
     * call.
     */
    public void setUserProperties(List<Pair<String, String>> userProperties) {
        for (TrackHandler ph : mPVTrackHandlers) {
            ph.setUserProperties(userProperties);
        }
        for (TrackHandler eh : mEventTrackHandlers) {
            eh.setUserProperties(userProperties);
        }
    }

    public void onEnterMainPage() {
        if (!check()) {
            return;
        }
        for (TrackHandler eh : mEventTrackHandlers) {
            eh.onEnterMainPage();
        }
        if (mShowViewLog) {
            gDebug.d("sendEnterMainPageEvent");
        }
    }

    public void sendEvent(String eventId, Map<String, String> paramMap) {
        if (!check()) {
            return;
        }
        // The whitelist is checked first, then the blacklist, so an id present in both sets is
        // dropped by the blacklist. With whitelist {"a"}, sendEvent("b", ...) returns here before
        // any handler sees it.
        if (mWhitelistEvent != null && !mWhitelistEvent.contains(eventId)) {
            gDebug.d("EventWhitelist is enabled. Event is not in white list:  Don't track. Event: " + eventId);
            return;
        }
        if (mBlacklistEvent != null && mBlacklistEvent.contains(eventId)) {
            gDebug.d("EventBlacklist is enabled. Event is in black list. Don't track. Event: " + eventId);
            return;
        }
        // Handlers get the caller's map as is, which may be null, as the first-open events pass
        // it.
        for (TrackHandler eh : mEventTrackHandlers) {
            eh.sendEvent(eventId, paramMap);
        }
        if (mShowEventLog) {
            gDebug.d("sendEvent, eventId: " + eventId + ", parameters: " + getParametersOutput(paramMap));
        }
    }

    public void sendView(String viewName) {
        sendView(viewName, null);
    }

    public void sendView(String viewName, String screenClass) {
        if (!check()) {
            return;
        }
        for (TrackHandler ph : mPVTrackHandlers) {
            ph.sendView(viewName, screenClass);
        }
        if (mShowViewLog) {
            gDebug.d("sendView, viewName: " + viewName);
        }
    }

    /**
     * Every lifecycle call needs a non-null activity whenever view logging is on, because the log
     * line reads its class name.
     */
    public void activityCreate(Activity activity) {
        if (!check()) {
            return;
        }
        for (TrackHandler trackHandler : mPVTrackHandlers) {
            trackHandler.activityCreate(activity);
        }
        if (mShowViewLog) {
            gDebug.d("activityCreate, activity: " + activity.getClass().getName());
        }
    }

    public void activityStart(Activity activity) {
        if (!check()) {
            return;
        }
        for (TrackHandler trackHandler : mPVTrackHandlers) {
            trackHandler.activityStart(activity);
        }
        if (mShowViewLog) {
            gDebug.d("activityStart, activity: " + activity.getClass().getName());
        }
    }

    public void activityStop(Activity activity) {
        if (!check()) {
            return;
        }
        for (TrackHandler trackHandler : mPVTrackHandlers) {
            trackHandler.activityStop(activity);
        }
        if (mShowViewLog) {
            gDebug.d("activityStop, activity: " + activity.getClass().getName());
        }
    }

    public void activityResume(Activity activity) {
        if (!check()) {
            return;
        }
        for (TrackHandler trackHandler : mPVTrackHandlers) {
            trackHandler.activityResume(activity);
        }
        if (mShowViewLog) {
            gDebug.d("activityResume, activity: " + activity.getClass().getName());
        }
        // Every resume schedules the first-UI-open check, so that event depends on an activity
        // reaching resume rather than on init alone.
        sendFirstUIOpenEventIfNeeded();
    }

    public void activityPause(Activity activity) {
        if (!check()) {
            return;
        }
        // Unlike the other lifecycle calls, this one iterates the event list. Because both lists
        // always hold the same handlers, the receivers are the same.
        for (TrackHandler eventTrackHandler : mEventTrackHandlers) {
            eventTrackHandler.activityPause(activity);
        }
        if (mShowViewLog) {
            gDebug.d("activityPause, activity: " + activity.getClass().getName());
        }
    }

    public void trackPurchase(ThTrackPaymentInfo paymentInfo) {
        if (!check()) {
            return;
        }
        // The payment, ad and account calls log an error and stop when no event handler exists,
        // whereas sendEvent and the lifecycle calls just loop over an empty list.
        if (mEventTrackHandlers.size() <= 0) {
            gDebug.e("Failed to trackPurchase. No EventTrackHandlers");
            return;
        }
        for (TrackHandler eventTrackHandler : mEventTrackHandlers) {
            eventTrackHandler.trackPurchase(paymentInfo);
        }
        if (mShowEventLog) {
            gDebug.d("trackPurchase, paymentInfo: " + paymentInfo);
        }
    }

    public void trackOrder(ThTrackPaymentInfo paymentInfo) {
        if (!check()) {
            return;
        }
        if (mEventTrackHandlers.size() <= 0) {
            gDebug.e("Failed to trackOrder. No EventTrackHandlers");
            return;
        }
        for (TrackHandler eventTrackHandler : mEventTrackHandlers) {
            eventTrackHandler.trackOrder(paymentInfo);
        }
        if (mShowEventLog) {
            gDebug.d("trackOrder, paymentInfo: " + paymentInfo);
        }
    }

    public void trackAdShow(ThTrackAdInfo adInfo) {
        if (!check()) {
            return;
        }
        if (mEventTrackHandlers.size() <= 0) {
            gDebug.e("Failed to trackAdShow. No EventTrackHandlers");
            return;
        }
        for (TrackHandler eventTrackHandler : mEventTrackHandlers) {
            eventTrackHandler.trackAdShow(adInfo);
        }
        if (mShowEventLog) {
            gDebug.d("trackAdShow, adInfo: " + adInfo.toString());
        }
    }

    public void trackAdClick(ThTrackAdInfo adInfo) {
        if (!check()) {
            return;
        }
        if (mEventTrackHandlers.size() <= 0) {
            gDebug.e("Failed to trackAdClick. No EventTrackHandlers");
            return;
        }
        for (TrackHandler eventTrackHandler : mEventTrackHandlers) {
            eventTrackHandler.trackAdClick(adInfo);
        }
        if (mShowEventLog) {
            gDebug.d("trackAdClick, adInfo: " + adInfo.toString());
        }
    }

    public void trackRegister(String accountId) {
        if (!check()) {
            return;
        }
        if (mEventTrackHandlers.size() <= 0) {
            gDebug.e("Failed to trackRegister. No EventTrackHandlers");
            return;
        }
        for (TrackHandler eventTrackHandler : mEventTrackHandlers) {
            eventTrackHandler.trackRegister(accountId);
        }
        if (mShowEventLog) {
            gDebug.d("trackRegister, accountId: " + accountId);
        }
    }

    public void trackLogin(String accountId) {
        if (!check()) {
            return;
        }
        if (mEventTrackHandlers.size() <= 0) {
            gDebug.e("Failed to trackLogin. No EventTrackHandlers");
            return;
        }
        for (TrackHandler eventTrackHandler : mEventTrackHandlers) {
            eventTrackHandler.trackLogin(accountId);
        }
        if (mShowEventLog) {
            gDebug.d("trackLogin, accountId: " + accountId);
        }
    }

    /**
     * A single entry prints on the log line itself, so {a=1} gives "a => 1\n". Two or more entries
     * start on a new line, as in "\na => 1\nb => 2\n", in the map's iteration order. An empty map
     * gives an empty string.
     */
    private String getParametersOutput(final Map<String, String> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder output = new StringBuilder();
        if (map.size() > 1) {
            output.append("\n");
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            output.append(entry.getKey()).append(" => ").append(entry.getValue()).append("\n");
        }
        return output.toString();
    }

    private void sendFirstUIOpenEventIfNeeded() {
        // The flag is checked both now and when the Runnable runs 2000 ms later. If two resumes
        // come one second apart, both post a Runnable, but the first to run sets the flag and the
        // second returns at the re-check.
        if (!mLocalConfig.hasSendFirstUIOpenEvent()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mLocalConfig.hasSendFirstUIOpenEvent()) {
                        return;
                    }
                    // The event goes through sendEvent. A whitelist without th_first_ui_open, or a
                    // blacklist containing it, drops the event, yet the flag below is still set
                    // and the event is not tried again.
                    sendEvent("th_first_ui_open", null);
                    mLocalConfig.setSendFirstUIOpenEvent(true);
                }
            }, 2000);
        }
    }

    /**
     * Same pattern as the UI variant, including the re-check and the filtering through sendEvent,
     * but scheduled from init instead of from activityResume.
     */
    private void sendFirstOpenEventIfNeeded() {
        if (!mLocalConfig.hasSendFirstOpenEvent()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mLocalConfig.hasSendFirstOpenEvent()) {
                        return;
                    }
                    sendEvent("th_first_open", null);
                    mLocalConfig.setSendFirstOpenEvent(true);
                }
            }, 2000);
        }
    }

    /**
     * Only an Application is required; having no handlers still passes.
     */
    private boolean check() {
        if (mApplication == null) {
            gDebug.e("Set application first");
            return false;
        }

        return true;
    }
}
