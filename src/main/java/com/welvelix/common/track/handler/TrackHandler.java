/*
 * Defines the contract each analytics backend implements: one-time init with the Application,
 * activity lifecycle hooks, user properties, named events with string parameters, screen views,
 * login and registration, ad show and click, order and purchase tracking, and a notice when the
 * main page is entered.
 */
package com.welvelix.common.track.handler;

import android.app.Activity;
import android.app.Application;
import android.util.Pair;

import com.welvelix.common.track.constants.ThTrackAdInfo;
import com.welvelix.common.track.constants.ThTrackPaymentInfo;

import java.util.List;
import java.util.Map;

public interface TrackHandler {

    void init(Application application);

    void activityCreate(Activity activity);

    void activityStart(Activity activity);

    void activityResume(Activity activity);

    void activityPause(Activity activity);

    void activityStop(Activity activity);

    void setUserProperties(List<Pair<String, String>> properties);

    void sendEvent(String eventName, Map<String, String> params);

    void sendView(String activityName, String interstitialAdPlacement);

    void trackLogin(String loginChannel);

    void trackRegister(String registerChannel);

    void trackAdShow(ThTrackAdInfo thTrackAdInfo);

    void trackAdClick(ThTrackAdInfo thTrackAdInfo);

    void trackOrder(ThTrackPaymentInfo thTrackPaymentInfo);

    void trackPurchase(ThTrackPaymentInfo thTrackPaymentInfo);

    void onEnterMainPage();
}
