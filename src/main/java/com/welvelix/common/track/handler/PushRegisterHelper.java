/*
 * Registers a push token with a remote installation endpoint by posting a form of the token, app
 * details and device identifiers through OkHttp. registerInstallation starts a chain of attempts
 * in which each failure schedules another attempt on the main looper after 3 s. A reply whose JSON
 * result is "success" sets a flag in the default SharedPreferences, and every later attempt
 * returns before building a request once that flag is set, so the registration happens once per
 * install.
 */
package com.welvelix.common.track.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.oaid.OAIDController;
import com.welvelix.common.util.AndroidUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRegisterHelper {

    private static ThLog gDebug = ThLog.createCommonLogger(PushRegisterHelper.class.getSimpleName());

    /**
     * This key is used only through hasRegisterPushToken and setRegisterPushToken, which read and
     * write the default SharedPreferences.
     */
    private static final String KEY_HAS_REGISTER_PUSH_TOKEN = "has_register_push_token";

    /**
     * Returns null when getDeviceId throws, for example a SecurityException without phone-state
     * permission; the exception is only logged.
     */
    private static String getImei( Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;

        try {
            imei = telephonyManager.getDeviceId();
        } catch (Exception e) {
            gDebug.e(e.getMessage());
        }

        return imei;
    }

    public static void registerInstallation(Context context, String pushToken, String internalAppName) {
        // Starting from 3, the failure handler reschedules with 2, 1 and then 0, and it stops only
        // when an attempt made with 0 fails, so there are up to four requests: the first one plus
        // three retries.
        registerInstallationWithTry(context, pushToken, internalAppName, 3);
    }

    private static void registerInstallationWithTry(Context context, String pushToken, String internalAppName, int leftRetryTimes) {
        doRegisterInstallation(context, pushToken, internalAppName, new RegisterInstallationCallback() {
            @Override
            public void onSuccess() {
                gDebug.i("registerInstallation Success");
            }

            @Override
            public void onFailed() {
                // Once the count reaches 0, a further failure ends the chain silently, with no
                // callback beyond this point.
                if (leftRetryTimes < 1) {
                    return;
                }
                gDebug.d("Retry times: " + leftRetryTimes);
                // The failure arrives on an OkHttp worker thread, so the retry is posted to the
                // main looper with a 3000 ms delay instead of running inline.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    registerInstallationWithTry(context, pushToken, internalAppName, leftRetryTimes - 1);
                }, 3000);
            }
        });

    }

    private static void doRegisterInstallation(Context context, String pushToken, String internalAppName,
                                               RegisterInstallationCallback callback) {

        // Once registered, this returns without invoking the callback at all, which also ends any
        // retry chain still pending.
        if (hasRegisterPushToken(context)) {
            return;
        }

        OkHttpClient okHttpClient = new OkHttpClient();

        String imei = getImei(context);

        // A null token is sent as an empty string so that the device_token field is always
        // present.
        FormBody.Builder builder = new FormBody.Builder()
                .add("device_token", pushToken == null ? "" : pushToken);

        if (!TextUtils.isEmpty(context.getPackageName())) {
            builder.add("app_id", context.getPackageName());
        }

        builder.add("os", "Android");

        String osVersion = String.valueOf(Build.VERSION.SDK_INT);
        if (!TextUtils.isEmpty(osVersion)) {
            builder.add("os_version", osVersion);
        }

        // Optional identifiers like this one are added only when non-empty, so the server may
        // receive any subset of them.
        String androidId = AndroidUtils.getAndroidId(context);
        if (!TextUtils.isEmpty(androidId)) {
            builder.add("android_id", androidId);
        }
        builder.add("platform", Build.MANUFACTURER)
                .add("app_name", internalAppName);

        final AndroidUtils.VersionInfo versionInfo = AndroidUtils.getVersionCode(context, context.getPackageName());
        if (versionInfo != null) {
            builder.add("app_version", String.valueOf(versionInfo.versionCode));
        }

        String dcid = DcAnalysisManager.getDCID(context);
        if (!TextUtils.isEmpty(dcid)) {
            builder.add("dcid", dcid);
        }

        String oaid = OAIDController.getInstance(context).getOAID();

        if (!TextUtils.isEmpty(oaid)) {
            builder.add("oaid", oaid);
        }

        // Unlike the optional fields, imei is always included, as an empty string when it could
        // not be read.
        builder.add("imei", TextUtils.isEmpty(imei) ? "" : imei).build();

        RequestBody formBody = builder.build();

        Request request = new Request.Builder()
                .url("https://push.tracker.example/api/v1/user/installation")
                .post(formBody)
                .build();


        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                gDebug.e(e);
                callback.onFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The HTTP status is not checked. Any response that has a body is parsed, and only
                // a JSON result of "success" counts; a body that is not JSON is logged and treated
                // as a failure.
                if (response.body() == null) {
                    callback.onFailed();
                    return;
                }
                String result = response.body().string();
                try {
                    JSONObject resultJson = new JSONObject(result);
                    String status = resultJson.optString("result");
                    if ("success".equals(status)) {
                        // The flag is written before the callback so that any later attempt or
                        // launch sees the registration as done.
                        setRegisterPushToken(context, true);

                        callback.onSuccess();
                        return;
                    }
                    gDebug.d("Register push: " + result );
                } catch (JSONException e) {
                    gDebug.e(e);
                }
                callback.onFailed();
            }
        });

    }

    public static boolean hasRegisterPushToken(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(KEY_HAS_REGISTER_PUSH_TOKEN, false);
    }

    public static void setRegisterPushToken(Context context, boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit()
                .putBoolean(KEY_HAS_REGISTER_PUSH_TOKEN, value)
                .apply();
    }

    /**
     * Lets the retry wrapper learn the outcome of one asynchronous request; onFailed covers
     * network errors, missing bodies and any non-success reply.
     */
    interface RegisterInstallationCallback {
        void onSuccess();
        void onFailed();
    }

}
