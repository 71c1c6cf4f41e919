/*
 * Reports a next-day retention hit to an attribution endpoint by posting the install time and
 * device identifiers as a form through OkHttp. sendRetentionTrackIfNeeded sends only when the app
 * is opened on the calendar day after install, and more than 8 h after the last open recorded on
 * install day. sendRetentionTrackIfImeiAccessible sends whenever phone-state permission is
 * granted, with no day check. Both go through sendRetentionTrackWithRetry, which makes up to three
 * attempts 3 s apart, and on success each sets its own default-SharedPreferences flag so it is not
 * sent again. Failed server replies also emit a retention_failed event through EasyTracker.
 */
package com.welvelix.common.track.handler;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.oaid.OAIDController;
import com.welvelix.common.track.EasyTracker;
import com.welvelix.common.util.AndroidUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RetentionTrackApi {
    private final static String SERVER_URL = "https://attribute.tracker.example";
    private final static String PATH = "/api/v1/client/retention";
    /**
     * 8 * 60 * 60 * 1000 = 28,800,000 ms, the minimum gap between the last install-day open and a
     * next-day send.
     */
    private final static long DEFAULT_DIFFERENCE_SHOW_TIME = 8 * 60 * 60 * 1000L;

    /**
     * Used for the connect and read timeouts, 10 s each.
     */
    private static final int DEFAULT_TIME_OUT = 10000;

    /**
     * Each of these preference keys has one getter and one setter below, all on the default
     * SharedPreferences.
     */
    private static final String KEY_HAS_SENT_RETENTION_TRACK_IF_IMEI_ACCESSIBLE = "has_sent_retention_track_if_imei_accessible";
    private static final String KEY_HAS_SENT_RETENTION_TRACK = "has_sent_retention_track";
    private static final String KEY_LATEST_VIEW_SHOW_TIME = "latest_view_show_time";

    private static final ThLog gDebug = ThLog.createCommonLogger(RetentionTrackApi.class.getSimpleName());

    /**
     * Returns null when there is no telephony service or when getDeviceId throws; in the second
     * case the exception is only logged.
     */
    private static String getImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return null;
        }
        String imei = null;
        try {
            imei = telephonyManager.getDeviceId();
        } catch (Exception e) {
            gDebug.e(e.getMessage());
        }
        return imei;
    }

    /**
     * Returns null when the Wi-Fi service or its current connection info is unavailable.
     */
    private static String getMacAddress(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            return null;
        }
        WifiInfo wi = wm.getConnectionInfo();
        if (wi == null) {
            return null;
        }
        return wi.getMacAddress();
    }

    public static void sendRetentionTrackIfImeiAccessible(Context context, long installTime, String internalAppName) {
        // Without READ_PHONE_STATE this path returns before sending and sets no flag, so a later
        // call made after the permission is granted can still send.
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            gDebug.d("READ_PHONE_STATE not granted. Don't send sendRetentionTrack");
            return;
        }
        if (hasSentRetentionTrackIfIMEIAccessible(context)) {
            gDebug.d("Already sent for imei");
            return;
        }
        // No install-day or 8-hour check applies here. A final failure leaves the flag unset, so
        // the next call tries again.
        sendRetentionTrackWithRetry(context, installTime, internalAppName, 3, new RetentionTrackCallback() {
            @Override
            public void onSuccess() {
                setSentRetentionTrackIfIMEIAccessible(context, true);
            }

            @Override
            public void onFailed() {

            }
        });
    }

    public static void sendRetentionTrackIfNeeded(final Context context, final long installTime, final String internalAppName) {
        gDebug.d("sendRetentionTrackIfNeeded");
        if (context == null) {
            return;
        }

        // This flag is set only when the server confirms success, so failed days leave it unset.
        if (hasSentRetentionTrack(context)) {
            gDebug.d("Already sent");
            return;
        }

        long currentTime = System.currentTimeMillis();
        long currentInitialDateTimeOfDay = getInitialDateTimeOfDay(currentTime);
        long installInitialDateTimeOfDay = getInitialDateTimeOfDay(installTime);

        // An open on install day only records its time. The next-day check measures its 8-hour gap
        // from the latest such record.
        if ( installInitialDateTimeOfDay == currentInitialDateTimeOfDay ) {
            gDebug.d("is still in first day");
            setLatestViewShowTime(context, System.currentTimeMillis());
            return;
        }

        // This compares today's local midnight with the midnight of the calendar day after install.
        // Example: install at 23:00 on day 1 and open at 08:00 on day 2 passes. Opening on day 3 or
        // later never sends. A clock shift between the two midnights does not affect the match.
        Calendar nextDay = Calendar.getInstance();
        nextDay.setTimeInMillis(installInitialDateTimeOfDay);
        nextDay.add(Calendar.DAY_OF_MONTH, 1);
        resetTime(nextDay);
        // Calendar arithmetic adds a calendar day rather than 24 hours, so the match holds across
        // daylight-saving changes.
        if (currentInitialDateTimeOfDay != nextDay.getTimeInMillis()) {
            gDebug.d("The difference between the next open time and the installation time is not 1 day");
            return;
        }

        // A never-recorded value of 0 always passes. Example: install at 20:00 on day 1 with a
        // last open at 23:00; an open at 06:00 on day 2 is 7 h later and is skipped, while one at
        // 08:00 is 9 h later and proceeds.
        if (currentTime - getLatestViewShowTime(context) <= DEFAULT_DIFFERENCE_SHOW_TIME) {
            gDebug.d("The difference between the next display time and the last display time is no more than " + DEFAULT_DIFFERENCE_SHOW_TIME + " hours");
            return;
        }

        gDebug.d("Delay 3s to wait for Ids ready");
        // new Handler() binds to the calling thread's Looper, so this method must be called from a
        // thread that has one, usually the main thread. The 3 s delay comes once before the first
        // attempt, and retries add their own delays.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendRetentionTrackWithRetry(context, installTime, internalAppName, 3, new RetentionTrackCallback() {
                    @Override
                    public void onSuccess() {
                        setSentRetentionTrack(context, true);
                    }

                    @Override
                    public void onFailed() {

                    }
                });
            }
        },  3000);
    }

    private static void sendRetentionTrackWithRetry(final Context context, final long installTime, final String internalAppName,
                                                    final int leftRetryTimes, RetentionTrackCallback baseCallback) {
        // The wrapper passes only the final outcome to baseCallback: success from any attempt, or
        // failure after the last one. Starting at 3, attempts run with 3, 2 and 1; a failure at 1
        // is final, which makes three requests in total.
        final RetentionTrackCallback callback = new RetentionTrackCallback() {
            @Override
            public void onSuccess() {
                if (baseCallback != null) {
                    baseCallback.onSuccess();
                }
            }

            @Override
            public void onFailed() {
                if (leftRetryTimes <= 1) {
                    if (baseCallback != null) {
                        baseCallback.onFailed();
                    }
                    return;
                }
                gDebug.d("Retry times: " + leftRetryTimes);
                // The failure is reported on an OkHttp worker thread, so the next attempt is
                // posted to the main looper after 3000 ms.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendRetentionTrackWithRetry(context, installTime, internalAppName, leftRetryTimes - 1, baseCallback);
                    }
                }, 3000);
            }
        };

        sendRetentionTrack(context, installTime, internalAppName, callback);
    }

    private static void sendRetentionTrack(final Context context, final long installTime, String internalAppName, final RetentionTrackCallback callback) {
        gDebug.d("sendRetentionTrack");

        // The builder adds no query parameters and only turns the constant base and path into the
        // request URL.
        Uri.Builder uriBuilder = Uri.parse(SERVER_URL + PATH).buildUpon();

        FormBody.Builder formBuilder = new FormBody.Builder();

        formBuilder.add("app_id", context.getPackageName());
        gDebug.d("installTime: " + installTime);
        // The install time goes to the server unchanged, as epoch milliseconds in the form field.
        formBuilder.add("install_timestamp", String.valueOf(installTime));

        String imei = getImei(context);
        if (!TextUtils.isEmpty(imei)) {
            formBuilder.add("imei", imei);
        }
        gDebug.d("imei: " + imei);

        String androidId = AndroidUtils.getAndroidId(context);
        if (!TextUtils.isEmpty(androidId)) {
            formBuilder.add("android_id", androidId);
        }
        formBuilder.add("event_name", "1");
        gDebug.d("androidId: " + androidId);

        AndroidUtils.VersionInfo versionInfo = AndroidUtils.getVersionCode(context, context.getPackageName());
        if (versionInfo != null) {
            formBuilder.add("app_version", String.valueOf(versionInfo.versionCode));
        }

        formBuilder.add("os_version", String.valueOf(Build.VERSION.SDK_INT))
                .add("platform", Build.MANUFACTURER)
                .add("app_name", internalAppName);

        String oaId = OAIDController.getInstance(context).getOAID();

        if (!TextUtils.isEmpty(oaId)) {
            formBuilder.add("oaid", oaId);
        }
        gDebug.d("oaId: " + oaId);

        String mac = getMacAddress(context);
        if (!TextUtils.isEmpty(mac)) {
            formBuilder.add("mac", mac);
        }
        gDebug.d("mac: " + mac);

        formBuilder.add("os", "Android");

        formBuilder.add("dcid", DcAnalysisManager.getDCID(context));

        // A new client is built for every attempt, with 10 s connect and read timeouts.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_TIME_OUT, TimeUnit.MILLISECONDS)
                .readTimeout(DEFAULT_TIME_OUT, TimeUnit.MILLISECONDS)
                .connectTimeout(DEFAULT_TIME_OUT, TimeUnit.MILLISECONDS)
                .build();

        Request request = new Request.Builder()
                .url(uriBuilder.build().toString())
                .post(formBuilder.build())
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network-level failures only log and fail the attempt; unlike the reply failures
                // below, they send no retention_failed event.
                gDebug.e("onFailure. ", e);
                if (callback != null) {
                    callback.onFailed();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                gDebug.d("onResponse");
                // Every failed attempt in a retry chain sends its own retention_failed event, so
                // one chain can produce up to three of them.
                if (!response.isSuccessful()) {
                    gDebug.e("response.isSuccessful() is false");
                    response.close();
                    if (callback != null) {
                        callback.onFailed();
                    }
                    EasyTracker.getInstance().sendEvent("retention_failed", EasyTracker.EventParamBuilder.reason("response_not_success"));
                    return;
                }

                ResponseBody body = response.body();
                if (body == null) {
                    gDebug.e("Body is null");
                    if (callback != null) {
                        callback.onFailed();
                    }
                    EasyTracker.getInstance().sendEvent("retention_failed", EasyTracker.EventParamBuilder.reason("body_null"));
                    return;
                }

                String content = null;
                try {
                    // The body can be read only once, so this single read feeds the JSON parse; a
                    // read error is reported with reason content_error.
                    content = response.body().string();
                    gDebug.d("Result: " + content);
                } catch (IOException e) {
                    gDebug.e(e);
                    if (callback != null) {
                        callback.onFailed();
                    }
                    EasyTracker.getInstance().sendEvent("retention_failed", EasyTracker.EventParamBuilder.reason("content_error"));
                    return;
                }

                try {
                    JSONObject resultJson = new JSONObject(content);
                    String status = resultJson.optString("result");
                    // Only a result of "success" counts. A different or missing result and
                    // unparseable JSON are both reported with reason json_error.
                    if ("success".equals(status)) {
                        gDebug.d("RetentionTrack Successfully");
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        gDebug.d("RetentionTrack Failed");
                        EasyTracker.getInstance().sendEvent("retention_failed", EasyTracker.EventParamBuilder.reason("json_error"));
                        if (callback != null) {
                            callback.onFailed();
                        }
                    }
                } catch (JSONException e) {
                    EasyTracker.getInstance().sendEvent("retention_failed", EasyTracker.EventParamBuilder.reason("json_error"));
                    gDebug.e(e);
                    if (callback != null) {
                        callback.onFailed();
                    }
                }

            }
        });
    }

    /**
     * These accessors are public, so other code can read or reset the stored send state directly.
     */
    public static boolean hasSentRetentionTrack(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(KEY_HAS_SENT_RETENTION_TRACK, false);
    }

    public static void setSentRetentionTrack(Context context, boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit()
                .putBoolean(KEY_HAS_SENT_RETENTION_TRACK, value)
                .apply();
    }
    public static boolean hasSentRetentionTrackIfIMEIAccessible(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(KEY_HAS_SENT_RETENTION_TRACK_IF_IMEI_ACCESSIBLE, false);
    }

    public static void setSentRetentionTrackIfIMEIAccessible(Context context, boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit()
                .putBoolean(KEY_HAS_SENT_RETENTION_TRACK_IF_IMEI_ACCESSIBLE, value)
                .apply();
    }

    /**
     * Returns 0 when no install-day open has been recorded.
     */
    public static long getLatestViewShowTime(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getLong(KEY_LATEST_VIEW_SHOW_TIME, 0);
    }

    public static void setLatestViewShowTime(Context context, long value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit()
                .putLong(KEY_LATEST_VIEW_SHOW_TIME, value)
                .apply();
    }

    /**
     * Stores the current time only when called on the install day and does nothing on any other
     * day, which keeps the 8-hour gap measured from the latest install-day open.
     */
    public static void updateLatestViewShowTime(Context context, long installTime) {
        long currentTime = System.currentTimeMillis();
        long currentInitialDateTimeOfDay = getInitialDateTimeOfDay(currentTime);
        long installInitialDateTimeOfDay = getInitialDateTimeOfDay(installTime);

        if ( installInitialDateTimeOfDay == currentInitialDateTimeOfDay ) {
            setLatestViewShowTime(context, currentTime);
        }

    }

    /**
     * Gives the local midnight that starts the day containing time, in the device's default time
     * zone. Example: 15:42:10.500 becomes 00:00:00.000 of the same day.
     */
    private static long getInitialDateTimeOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        resetTime(calendar);
        return calendar.getTimeInMillis();
    }

    /**
     * Clears the time-of-day fields in place and leaves the date unchanged.
     */
    private static void resetTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Lets the retry wrapper and its callers learn the outcome of one asynchronous retention
     * request.
     */
    interface RetentionTrackCallback {
        void onSuccess();
        void onFailed();
    }
}
