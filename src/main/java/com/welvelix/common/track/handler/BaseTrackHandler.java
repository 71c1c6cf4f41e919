/*
 * Gives default TrackHandler behaviour by turning lifecycle callbacks, ad, payment and account
 * calls into named events with string parameter maps, all passed to sendEvent. Ad and payment
 * calls take their parameters from the info object's buildEventParameters. Pause, resume and stop
 * send nothing.
 */
package com.welvelix.common.track.handler;

import android.app.Activity;
import android.text.TextUtils;

import com.welvelix.common.track.EasyTracker;
import com.welvelix.common.track.constants.ThTrackAdInfo;
import com.welvelix.common.track.constants.ThTrackEventId;
import com.welvelix.common.track.constants.ThTrackPaymentInfo;

import java.util.Map;

/**
 * 提供发送数据统计基类的方法默认实现
 */
public abstract class BaseTrackHandler implements TrackHandler {

    @Override
    public void onEnterMainPage() {
        // Passes null parameters, so sendEvent has to accept a null map.
        sendEvent(ThTrackEventId.ENTER_MAIN_PAGE, null);
    }

    @Override
    public void sendView(String viewName, String viewSimpleName) {
        // Sends no event when viewName is null or empty. view_simple_name is optional.
        if (TextUtils.isEmpty(viewName)) {
            return;
        }
        final EasyTracker.EventParamBuilder builder = new EasyTracker.EventParamBuilder();
        builder.add("view_name", viewName);
        if (!TextUtils.isEmpty(viewSimpleName)) {
            builder.add("view_simple_name", viewSimpleName);
        }
        sendEvent(ThTrackEventId.PAGE_VIEW, builder.build());
    }

    @Override
    public void activityCreate(Activity activity) {
        // Uses the fully qualified class name as view_name and the simple name as
        // view_simple_name. A null activity throws.
        final Map<String, String> eventParameters = new EasyTracker.EventParamBuilder()
                .add("view_name", activity.getClass().getName())
                .add("view_simple_name", activity.getClass().getSimpleName())
                .build();

        sendEvent(ThTrackEventId.PAGE_VIEW_CREATE, eventParameters);
    }

    @Override
    public void activityStart(Activity activity) {
        // Reuses sendView, so start emits PAGE_VIEW with the same two keys that create sends under
        // PAGE_VIEW_CREATE.
        sendView(activity.getClass().getName(), activity.getClass().getSimpleName());
    }

    @Override
    public void activityPause(Activity activity) {
        // do nothing
    }

    @Override
    public void activityResume(Activity activity) {
        // do nothing
    }

    @Override
    public void activityStop(Activity activity) {
        // do nothing
    }

    @Override
    public void trackPurchase(ThTrackPaymentInfo paymentInfo) {
        // paymentInfo must be non-null. Purchase and order send the same parameter map and differ
        // only in event name.
        sendEvent(ThTrackEventId.TH_PURCHASE, paymentInfo.buildEventParameters());
    }

    @Override
    public void trackOrder(ThTrackPaymentInfo paymentInfo) {
        sendEvent("th_order", paymentInfo.buildEventParameters());
    }

    @Override
    public void trackAdShow(ThTrackAdInfo adInfo) {
        // Show and click share one parameter map from adInfo and differ only in event name.
        sendEvent(ThTrackEventId.TH_AD_SHOW, adInfo.buildEventParameters());
    }

    @Override
    public void trackAdClick(ThTrackAdInfo adInfo) {
        sendEvent(ThTrackEventId.TH_AD_CLICK, adInfo.buildEventParameters());
    }

    @Override
    public void trackRegister(String accountId) {
        // account_id goes to the builder without the emptiness check that sendView applies.
        final Map<String, String> eventParameters = new EasyTracker.EventParamBuilder()
                .add("account_id", accountId)
                .build();

        sendEvent(ThTrackEventId.TH_REGISTER, eventParameters);
    }

    @Override
    public void trackLogin(String accountId) {
        final Map<String, String> eventParameters = new EasyTracker.EventParamBuilder()
                .add("account_id", accountId)
                .build();

        sendEvent("th_login", eventParameters);
    }
}
