/*
 * Reports an app install once to a remote install-tracking endpoint and records the outcome in
 * SharedPreferences. The two public entry points return early when their flag says a report
 * already succeeded. When a marker file exists in external files, they set the install source to
 * "cpc" and stop; otherwise they go through sendInstallTrackWithRetry, which wraps the single POST
 * in sendInstallTrack with up to three attempts. The JSON reply decides success, sets the install
 * source to "cpc" or "organic" and sends analytics events. The entry points write their flags only
 * from success callbacks, so a failed run is attempted again on the next call.
 */
package com.welvelix.common.track.handler;

import android.Manifest;
import android.content.Context;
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
import com.welvelix.common.remoteconfig.AppRemoteConfigController;
import com.welvelix.common.track.EasyTracker;
import com.welvelix.common.util.AndroidUtils;

import java.io.File;
import java.io.IOException;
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

public class ThInstallTrackApi {

    private static ThLog gDebug = ThLog.createCommonLogger(ThInstallTrackApi.class.getSimpleName());
    /**
     * Flag key for the sendInstallTrackIfNeeded path; a missing key reads as false, meaning not
     * yet sent.
     */
    private final static String KEY_HAS_SENT_INSTALL_TRACK = "has_sent_install_track";

    private static final String SERVER_URL = "https://install-api.example";
    private final static String PATH = "/api/v1/client/install";

    /**
     * Separate flag for the permission-gated path; neither path reads the other's flag, so each
     * can report once on its own.
     */
    private static final String KEY_HAS_SENT_INSTALL_TRACK_IF_IMEI_ACCESSIBLE = "has_sent_install_track_if_imei_accessible";


    /**
     * Each path through sendInstallTrack ends in exactly one of these two calls; when they come
     * from the HTTP response they run on OkHttp's callback thread, not the main thread.
     */
    public interface InstallTrackCallback {
        void onSuccess();

        void onFailed();
    }

    /**
     * Milliseconds, so 10 seconds, used for the client's connect and read timeouts.
     */
    private static final int DEFAULT_TIME_OUT = 10 * 1000;

    /**
     * Returns the device id from TelephonyManager, or null when the call throws, for example a
     * SecurityException without READ_PHONE_STATE; callers add it to the form only when non-empty.
     */
    private static String getImei(Context context) {
        String imei = null;
        try {
            TelephonyManager manager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager.getDeviceId();

        } catch (Exception e) {
            gDebug.e(e.getMessage());
        }
        return imei;
    }

    /**
     * Reads the MAC from the current Wi-Fi connection info through the application context; null
     * when there is no connection info, and the caller skips empty values.
     */
    private static String getMacAddress(Context context) {
        String macAddress = null;
        WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        if (wifiInfo != null) {
            macAddress = wifiInfo.getMacAddress();
        }
        return macAddress;
    }

    /**
     * Checks run in order: READ_PHONE_STATE must be granted so the device id can be read, then
     * this path's own flag, then the cpc marker file; only then is a request made.
     */
    public static void sendInstallTrackIfImeiAccessible(final Context context, long installTimeStamp, final String appName) {

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            gDebug.d("READ_PHONE_STATE not granted. Don't send sendInstallTrack");
            return;
        }

        if (hasSentInstallTrackIfIMEIAccessible(context)) {
            gDebug.d("Already sent for imei");
            return;
        }

            // When the marker file exists, no request is sent and the flag is not set, so this
            // short-circuit repeats on every call.
            File externalFilesDir = context.getExternalFilesDir(null);
            File file = new File(externalFilesDir, "install_source_cpc");
            if (file.exists()) {
                gDebug.d("Debug Cpc File exist. Just set install source to CPC");
                AppRemoteConfigController.getInstance().setInstallSource(context, "cpc");
                return;
            }



            // Three attempts at most; onFailed is empty, so a final failure leaves the flag false
            // and the next call tries again.
            sendInstallTrackWithRetry(context, installTimeStamp, appName, 3, new InstallTrackCallback() {
            @Override
            public void onSuccess() {
                setSentInstallTrackIfIMEIAccessible(context, true);
            }

            @Override
            public void onFailed() {
            }
        });
    }

    /**
     * The caller's callback receives the final result after all retries; it may be null, and every
     * use below is null-checked.
     */
    public static void sendInstallTrackIfNeeded(final Context context, final long installTimeStamp,
                                                final String appName, final InstallTrackCallback callback) {
        gDebug.d("sendInstallTrackIfNeeded");
        if (hasSentInstallTrack(context)) {
            gDebug.d("Already sent");
            return;
        }


            File externalFilesDir = context.getExternalFilesDir(null);
            File file = new File(externalFilesDir, "install_source_cpc");
            // Marker-file case reports onSuccess to the caller at once but never sets the sent
            // flag, so later calls land here again.
            if (file.exists()) {
                gDebug.d("Debug Cpc File exist. Just set install source to CPC");
                AppRemoteConfigController.getInstance().setInstallSource(context, "cpc");
                if (callback != null) {
                    callback.onSuccess();
                }
                return;
            }


        gDebug.d("Delay 3s to wait for Ids ready");
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one; the first attempt is delayed 3000 ms, as the log notes, before identifiers
        // are read.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendInstallTrackWithRetry(context, installTimeStamp, appName, 3, new InstallTrackCallback() {
                    @Override
                    public void onSuccess() {
                        // The flag is stored before the caller is told, so a caller checking
                        // hasSentInstallTrack inside onSuccess sees true.
                        setSentInstallTrack(context, true);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onFailed() {
                        if (callback != null) {
                            callback.onFailed();
                        }
                    }
                });
            }
        }, 3*1000);

    }

    /**
     * leftRetryTimes counts the current attempt too: with 3, failures go 3 → retry with 2 → retry
     * with 1 → onFailed, giving three requests spaced 3 s apart; a value of 1 or less means a
     * single attempt.
     */
    private static void sendInstallTrackWithRetry(final Context context,
                                                  final long installTimeStamp, final String appName, final int leftRetryTimes, final InstallTrackCallback callback) {
        sendInstallTrack(context, installTimeStamp, appName, new InstallTrackCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailed() {
                if (leftRetryTimes <= 1) {
                    if (callback != null) {
                        callback.onFailed();
                    }
                    return;
                }
                gDebug.d("Retry times: " + leftRetryTimes);
                // The retry is posted to the main Looper, so later attempts start on the main
                // thread even though the failure arrived on OkHttp's thread.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendInstallTrackWithRetry(context, installTimeStamp, appName, leftRetryTimes - 1, callback);
                    }
                }, 3 * 1000);
            }
        });
    }

    /**
     * Builds one form-encoded POST and reports its outcome through the callback. app_id,
     * install_timestamp, os_version, platform (the manufacturer), app_name, os and dcid are always
     * added; imei, android_id, app_version, oaid and mac are added only when available.
     */
    private static void sendInstallTrack(final Context context, long installTimeStamp, String appName,
                                         final InstallTrackCallback callback) {
        gDebug.d("SendInstallTrack");
        // No query parameters are added; the builder only turns the constant base and path into
        // the request URL string.
        Uri.Builder uriBuilder = Uri.parse(SERVER_URL + PATH).buildUpon();

        FormBody.Builder formBuilder = new FormBody.Builder();


        formBuilder.add("app_id", context.getPackageName());
        gDebug.d("installTime: " + installTimeStamp);
        formBuilder.add("install_timestamp", String.valueOf(installTimeStamp));

        String imei = getImei(context);
        if (!TextUtils.isEmpty(imei)) {
            formBuilder.add("imei", imei);
        }
        gDebug.d("imei: " + imei);

        String androidId = AndroidUtils.getAndroidId(context);
        if (!TextUtils.isEmpty(androidId)) {
            formBuilder.add("android_id", androidId);
        }
        gDebug.d("androidId: " + androidId);

        // app_version is sent only when the version lookup for this package returns an object.
        AndroidUtils.VersionInfo versionInfo = AndroidUtils.getVersionCode(context, context.getPackageName());
        if (versionInfo != null) {
            formBuilder.add("app_version", String.valueOf(versionInfo.versionCode));
        }

        formBuilder

                .add("os_version", String.valueOf(Build.VERSION.SDK_INT))
                .add("platform", Build.MANUFACTURER)
                .add("app_name", appName);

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

        // A new client is created for every attempt, each with the 10 s timeouts.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_TIME_OUT, TimeUnit.MILLISECONDS)
                .readTimeout(DEFAULT_TIME_OUT, TimeUnit.MILLISECONDS)
                .connectTimeout(DEFAULT_TIME_OUT, TimeUnit.MILLISECONDS)
                .build();
        Request request = new Request.Builder().url(uriBuilder.build().toString()).post(formBuilder.build()).build();
        // enqueue returns immediately; exactly one of onFailure or onResponse runs later on an
        // OkHttp worker thread.
        okHttpClient.newCall(request).enqueue(new Callback() {


            @Override
            public void onFailure(Call call, IOException e) {
                gDebug.e("onFailure. ", e);
                if (callback != null) {
                    callback.onFailed();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                gDebug.d("onResponse");

                // Non-2xx responses are closed here because their body is never read.
                if (!response.isSuccessful()) {
                    gDebug.e("response.isSuccessful() is false");
                    response.close();
                    if (callback != null) {
                        callback.onFailed();
                    }
                    EasyTracker.getInstance().sendEvent("install_failed", EasyTracker.EventParamBuilder
                            .reason("response_not_success"));
                    return;
                }

                ResponseBody body = response.body();
                if (body == null) {
                    gDebug.e("Body is null");
                    if (callback != null) {
                        callback.onFailed();
                    }

                    EasyTracker.getInstance().sendEvent("install_failed", EasyTracker.EventParamBuilder
                            .reason("body_null"));
                    return;
                }

                String content;
                try {
                    // string() reads the whole body and closes it, so no separate close is needed
                    // on this path.
                    content = body.string();
                } catch (IOException e) {
                    gDebug.e(e);
                    if (callback != null) {
                        callback.onFailed();
                    }
                    EasyTracker.getInstance().sendEvent("install_failed", EasyTracker.EventParamBuilder
                            .reason("content_error"));
                    return;
                }
                gDebug.d("Result: " + content);

                try {
                    JSONObject jsonObject = new JSONObject(content);
                    // optString yields an empty string when "result" is missing, so a reply
                    // without it falls into the failure branch.
                    String ret = jsonObject.optString("result");
                    if ("success".equals(ret)) {
                        gDebug.d("InstallTrack Successfully");
                        // The caller is told of success before the events are sent and before the
                        // install source is stored, so code in onSuccess cannot rely on the new
                        // install source yet.
                        if (callback != null) {
                            callback.onSuccess();
                        }

                        // optBoolean gives false when "is_convert" is missing, so such replies
                        // count as organic.
                        boolean isCpc = jsonObject.optBoolean("is_convert");
                        EasyTracker.getInstance().sendEvent(isCpc ? "install_cpc_v1" : "install_organic_v1", null);

                        AppRemoteConfigController.getInstance().setInstallSource(context, isCpc ? "cpc"
                                : "organic");

                        JSONObject dataJsonObject = jsonObject.optJSONObject("data");
                        // The per-campaign event needs a converted install, a "data" object and a
                        // non-empty "campaign_id"; for example, campaign_id "42" yields event
                        // "install_cpc_42".
                        if (isCpc && dataJsonObject != null) {
                            String campaignId = jsonObject.optString("campaign_id");
                            if (!TextUtils.isEmpty(campaignId)) {
                                EasyTracker.getInstance().sendEvent("install_cpc_" + campaignId, null);
                            }
                        }


                    } else {
                        // A well-formed reply whose result is not "success" is reported with
                        // reason "json_error", the same reason used for unparsable JSON.
                        gDebug.d("InstallTrack Failed");


                        EasyTracker.getInstance().sendEvent("install_failed", EasyTracker.EventParamBuilder
                                .reason("json_error"));

                        if (callback != null) {
                            callback.onFailed();
                        }
                    }

                } catch (JSONException e) {
                    EasyTracker.getInstance().sendEvent("install_failed", EasyTracker.EventParamBuilder
                            .reason("json_error"));
                    gDebug.e(e);
                    if (callback != null) {
                        callback.onFailed();
                    }
                }
            }
        });
    }

    /**
     * Defaults to false when the key has never been written.
     */
    public static boolean hasSentInstallTrack(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_HAS_SENT_INSTALL_TRACK, false);
    }

    public static void setSentInstallTrack(Context context, boolean sent) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_HAS_SENT_INSTALL_TRACK, sent).apply();
    }

    public static boolean hasSentInstallTrackIfIMEIAccessible(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_HAS_SENT_INSTALL_TRACK_IF_IMEI_ACCESSIBLE, false);
    }

    public static void setSentInstallTrackIfIMEIAccessible(Context context, boolean sent) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_HAS_SENT_INSTALL_TRACK_IF_IMEI_ACCESSIBLE, sent).apply();
    }
}
