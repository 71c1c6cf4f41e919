/*
 * Sends analytics to Umeng through MobclickAgent. init configures the SDK with the key, channel
 * and push secret given to the constructor; resume and pause forward to MobclickAgent; sendView
 * pairs page end and page start calls using the last page name. An optional callback is told when
 * an activity is created.
 */
package com.welvelix.common.track.handler;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Pair;

import com.welvelix.common.ThLog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.List;
import java.util.Map;

public class UmengChinaTrackHandler extends BaseTrackHandler {

    private Context mContext;
    private String mAppKey;
    private String mChannel;
    private String mPushSecret;
    /**
     * Page currently started with Umeng; null until the first sendView, then always the last
     * activityName passed in.
     */
    private String mCurrentPageName;

    public void setCallback(UmengChinaTrackHandlerCallback callback) {
        mCallback = callback;
    }

    public interface UmengChinaTrackHandlerCallback {
        void onActivityCreated();
    }

    /**
     * Optional listener set through setCallback; activityCreate checks it for null before use.
     */
    private UmengChinaTrackHandlerCallback mCallback;

    public UmengChinaTrackHandler(Context context, String appKey, String channel) {
        this(context, appKey, channel, null);
    }

    public UmengChinaTrackHandler(Context context, String appKey, String channel, String pushSecret) {
        mContext = context;
        mAppKey = appKey;
        mChannel = channel;
        mPushSecret = pushSecret;
    }

    @Override
    public void activityCreate(Activity activity) {
        // The base handling runs first, so the listener is notified only after it.
        super.activityCreate(activity);

        if (mCallback != null) {
            mCallback.onActivityCreated();
        }
    }

    @Override
    public void activityStart(Activity activity) {
    }

    @Override
    public void activityResume(Activity activity) {
        // Resume and pause are forwarded as a pair so that Umeng can measure each session.
        MobclickAgent.onResume(activity);
    }

    @Override
    public void activityPause(Activity activity) {
        MobclickAgent.onPause(activity);
    }

    @Override
    public void activityStop(Activity activity) {
    }

    @Override
    public void init(Application application) {
        // Uses the context and values stored by the constructor rather than the application
        // argument; the push secret is null when the three-argument constructor was used.
        UMConfigure.init(mContext, mAppKey, mChannel, UMConfigure.DEVICE_TYPE_PHONE, mPushSecret);
        // SDK logging is on only when ThLog's level is at or below debug, so it matches the app's
        // own logging.
        UMConfigure.setLogEnabled(ThLog.getLogLevel() <= ThLog.LEVEL_DEBUG);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

    @Override
    public void setUserProperties(List<Pair<String, String>> properties) {
    }

    @Override
    public void sendEvent(String eventName, Map<String, String> params) {
        // A null or empty map takes the event-name-only call, so parameters are passed only when
        // there is at least one.
        if (params == null || params.size() == 0) {
            MobclickAgent.onEvent(mContext, eventName);
        } else {
            MobclickAgent.onEvent(mContext, eventName, params);
        }
    }

    @Override
    public void sendView(String activityName, String interstitialAdPlacement) {
        // The base handling runs first, then the previous page is ended and the new page name is passed to Umeng.
        super.sendView(activityName, interstitialAdPlacement);
        // Example: sendView("A") then sendView("B") calls onPageStart("A"), onPageEnd("A"),
        // onPageStart("B"); the very first view has no page to end.
        if (mCurrentPageName != null) {
            MobclickAgent.onPageEnd(mCurrentPageName);
        }
        MobclickAgent.onPageStart(activityName);
        mCurrentPageName = activityName;
    }
}
