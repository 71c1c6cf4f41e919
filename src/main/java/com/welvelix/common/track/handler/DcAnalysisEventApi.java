/*
 * Builds analytics events from device, app and user data and posts them as form fields to an event
 * endpoint through a lazily created OkHttp client. sendEvent takes a name and parameters,
 * createEvent fills a DcAnalysisEvent, and sendEventWithRetry drives doSendEvent, retrying on
 * failure and finally handing the event to DcAnalysisCacheHelper. Each successful send also
 * triggers sendLocalCacheData, which posts the stored cache string as JSON to a second path and
 * clears it. Device id, install time, version and screen size are captured once in the
 * constructor. User properties set through setUserProperties apply to events created afterwards.
 */
package com.welvelix.common.track.handler;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.oaid.OAIDController;
import com.welvelix.common.model.Size;
import com.welvelix.common.util.AndroidUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class DcAnalysisEventApi {

    private static final ThLog gDebug = ThLog.createCommonLogger("DcAnalysisEventApi");

    private static final String SERVER_URL = "https://events.example";

    private static final String PATH = "/api/v1/client/event_track";

    private static final String DELAY_EVENTS_PATH = "/api/v1/client/delay_event_track";

    /**
     * Milliseconds, used for both the connect and read timeouts of the client.
     */
    private static final int DEFAULT_TIME_OUT = 15000;

    private final String mAppId;
    private final String mDcid;
    private final String mChannel;
    private int mAppVersionCode;
    private final String mScreenSize;
    private String mAppVersionName;
    private long mInstallTime;
    private final Context mContext;

    /**
     * JSON object string built by setUserProperties; null until it is first called, in which case
     * events carry no user properties.
     */
    private String mUserPropertiesJsonStr;

    /**
     * Created on first use by checkOrInitOkHttpClient and reused for every later request.
     */
    private OkHttpClient mOkHttpClient;

    public DcAnalysisEventApi(Context context, String appId, String channel) {
        mContext = context;
        mAppId = appId;
        mChannel = channel;
        // Reading the id and the install time through DcAnalysisManager generates and stores them
        // if absent, so constructing this object fixes both values for the device.
        mDcid = DcAnalysisManager.getDCID(context);
        mInstallTime = DcAnalysisManager.getFirstInitTime(context);
        AndroidUtils.VersionInfo versionInfo = AndroidUtils.getVersionCode(context, context.getPackageName());
        // When version info is missing, the name stays null and the code stays 0, so events later
        // send version code "0" and no version name.
        if (versionInfo != null) {
            mAppVersionName = versionInfo.versionName;
            mAppVersionCode = versionInfo.versionCode;
        }
        Size size = AndroidUtils.getScreenSizeInDp(context);
        // Formatted as "width * height" in dp, e.g. a 360 by 640 dp screen gives "360 * 640".
        mScreenSize = size.width + " * " + size.height;
    }

    /**
     * A null list leaves the previous properties in place. A later pair with the same key
     * overwrites an earlier one, since JSONObject.put replaces the mapping. Pairs whose put throws
     * are logged and skipped.
     */
    public void setUserProperties(List<Pair<String, String>> properties) {
        if (properties == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        for (Pair<String, String> pair : properties) {
            try {
                jsonObject.put(pair.first, pair.second);
            } catch (JSONException e) {
                gDebug.e(e);
            }
        }
        // 缓存用户属性
        mUserPropertiesJsonStr = jsonObject.toString();
    }

    /**
     * A retry count of 3 gives up to four attempts in total before the event is cached.
     */
    public void sendEvent(final String eventName, final Map<String, String> parameters, final SendEventCallback callback) {
        DcAnalysisEvent event = createEvent(eventName, parameters);
        sendEventWithRetry(event, callback, 3);
    }

    /**
     * Sends nothing when no cache is stored. The snapshot taken here is compared again after the
     * response, so that only the exact payload that was sent gets cleared.
     */
    public void sendLocalCacheData() {
        String localCacheEvents = DcAnalysisConfigHost.getLocalCacheEvents(mContext);
        if (TextUtils.isEmpty(localCacheEvents)) {
            return;
        }
        checkOrInitOkHttpClient();

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody jsonBody = RequestBody.create(JSON, localCacheEvents);

        // The cache goes to the delayed-events path, unlike single events, which use PATH.
        Uri.Builder uriBuilder = Uri.parse(SERVER_URL + DELAY_EVENTS_PATH).buildUpon();
        Request request = new Request.Builder().url(uriBuilder.build().toString()).post(jsonBody).build();

        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                gDebug.e("sendLocalCacheData ===> " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                if (!response.isSuccessful()) {
                    gDebug.e("sendLocalCacheData ===> response.isSuccessful() is false");
                    return;
                }
                gDebug.d("sendLocalCacheData ===> success");
                // The cache is cleared only if it has not changed while the request was in flight;
                // events cached in the meantime stay stored for a later upload.
                if (localCacheEvents.equals(DcAnalysisConfigHost.getLocalCacheEvents(mContext))) {
                    DcAnalysisCacheHelper.getInstance().clearLocalCacheData(mContext);
                }
            }
        });
    }

    /**
     * Double-checked creation under the instance lock, so concurrent first calls build a single
     * client.
     */
    private void checkOrInitOkHttpClient() {
        if (mOkHttpClient == null) {
            synchronized (this) {
                if (mOkHttpClient == null) {
                    mOkHttpClient = new OkHttpClient.Builder().connectTimeout(DEFAULT_TIME_OUT,
                            TimeUnit.MILLISECONDS).readTimeout(DEFAULT_TIME_OUT, TimeUnit.MILLISECONDS).
                            connectTimeout(DEFAULT_TIME_OUT, TimeUnit.MILLISECONDS).build();
                }
            }
        }
    }

    /**
     * Wraps the caller's callback. On success it notifies the caller and then flushes the local
     * cache. On failure it either schedules another attempt or, at zero retries left, notifies
     * failure and caches the event.
     */
    private void sendEventWithRetry(final DcAnalysisEvent event, final SendEventCallback callback, final int retryTimes) {
        doSendEvent(event, new SendEventCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
                sendLocalCacheData();
            }

            @Override
            public void onFailed() {
                // Trace from sendEvent: sends with 3, 2, 1 and 0 retries left fail in turn, and
                // only the fourth failure, at 0, reaches this branch.
                if (retryTimes < 1) {
                    if (callback != null) {
                        callback.onFailed();
                    }
                    if (mContext != null) {
                        // cache event
                        DcAnalysisCacheHelper.getInstance().cacheEventToLocal(mContext, event);
                    }
                    return;
                }

                gDebug.d("Retry times: " + retryTimes);
                //自动重试
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    sendEventWithRetry(event, callback, retryTimes - 1);
                }, 3000);
            }
        });
    }

    /**
     * Collects device identifiers and the current timestamp each time, so each event carries the
     * values at creation time and a fresh random UUID.
     */
    private DcAnalysisEvent createEvent(String eventName, Map<String, String> parameters) {
        DcAnalysisEvent event = new DcAnalysisEvent();
        event.setAppId(mAppId);
        event.setAndroidId(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        event.setEventUuid(UUID.randomUUID().toString());
        event.setOaid(OAIDController.getInstance(mContext).getOAID());
        event.setDcid(mDcid);
        event.setImei(getImei(mContext));
        event.setUserProperties(mUserPropertiesJsonStr);
        event.setEventName(eventName);
        event.setEventParams(parseEventParameters(parameters));
        event.setEventLocalTimestamp(String.valueOf(System.currentTimeMillis()));
        event.setInstallTimestamp(String.valueOf(mInstallTime));
        event.setOs("Android");
        event.setOsVersion(Build.VERSION.RELEASE);
        event.setOsVersionCode(String.valueOf(Build.VERSION.SDK_INT));
        event.setManufacturer(Build.MANUFACTURER);
        event.setAppVersion(mAppVersionName);
        event.setAppVersionCode(String.valueOf(mAppVersionCode));
        event.setChannel(mChannel);
        event.setScreenSize(mScreenSize);
        event.setIp(getIpAddress());
        event.setMac(getMacAddress(mContext));
        event.setDeviceModel(Build.MODEL);
        event.setTablet(String.valueOf(AndroidUtils.isTablet(mContext)));
        return event;
    }

    /**
     * Required fields are app id, device id and event name; if any of them is empty the method
     * logs and returns before any request is built. All other fields are added only when
     * non-empty.
     */
    private synchronized void doSendEvent(DcAnalysisEvent event, final SendEventCallback callback) {
        Uri.Builder uriBuilder = Uri.parse(SERVER_URL + PATH).buildUpon();
        FormBody.Builder requestBuilder = new FormBody.Builder();

        String appId = event.getAppId(); // App identifier
        if (TextUtils.isEmpty(appId)) {
            gDebug.e("doSendEvent error, appId is empty");
            return;
        }
        requestBuilder.add(DcAnalysisApiRequestKeys.APP_ID, appId);

        String dcid = event.getDcid(); // 设备的唯一标识
        if (TextUtils.isEmpty(dcid)) {
            gDebug.e("doSendEvent error, dcid is empty");
            return;
        }
        requestBuilder.add(DcAnalysisApiRequestKeys.DCID, mDcid);

        String eventName = event.getEventName();
        if (TextUtils.isEmpty(eventName)) {
            gDebug.e("doSendEvent error, eventName is empty");
            return;
        }
        requestBuilder.add(DcAnalysisApiRequestKeys.EVENT_NAME, eventName);

        String eventParams = event.getEventParams();
        if (!TextUtils.isEmpty(eventParams)) {
            requestBuilder.add(DcAnalysisApiRequestKeys.EVENT_PARAMS, eventParams);
        }

        String installTimestamp = event.getInstallTimestamp();
        if (!TextUtils.isEmpty(installTimestamp)) {
            requestBuilder.add(DcAnalysisApiRequestKeys.INSTALL_TIMESTAMP, installTimestamp);
        }

        String eventLocalTimestamp = event.getEventLocalTimestamp();
        if (!TextUtils.isEmpty(eventLocalTimestamp)) {
            requestBuilder.add(DcAnalysisApiRequestKeys.EVENT_LOCAL_TIMESTAMP, eventLocalTimestamp);
        }

        String imei = event.getImei();
        if (!TextUtils.isEmpty(imei)) {
            requestBuilder.add(DcAnalysisApiRequestKeys.IMEI, imei);
        }

        String androidId = event.getAndroidId();
        if (!TextUtils.isEmpty(androidId)) {
            requestBuilder.add(DcAnalysisApiRequestKeys.ANDROID_ID, androidId);
        }

        String oaid = event.getOaid();
        if (!TextUtils.isEmpty(oaid)) {
            requestBuilder.add(DcAnalysisApiRequestKeys.OAID, oaid);
        }

        String mac = event.getMac();
        if (!TextUtils.isEmpty(mac)) {
            requestBuilder.add(DcAnalysisApiRequestKeys.MAC, mac);
        }

        String ip = event.getIp();
        if (!TextUtils.isEmpty(ip)) {
            requestBuilder.add(DcAnalysisApiRequestKeys.IP, ip);
        }

        String appVersion = event.getAppVersion();
        if (!TextUtils.isEmpty(appVersion)) {
            requestBuilder.add(DcAnalysisApiRequestKeys.APP_VERSION, appVersion);
        }

        String appVersionCode = event.getAppVersionCode();
        if (!TextUtils.isEmpty(appVersionCode)) {
            requestBuilder.add(DcAnalysisApiRequestKeys.APP_VERSION_CODE, appVersionCode);
        }

        String channel = event.getChannel();
        if (!TextUtils.isEmpty(channel)) {
            requestBuilder.add(DcAnalysisApiRequestKeys.CHANNEL, channel);
        }

        String screenSize = event.getScreenSize();
        if (!TextUtils.isEmpty(screenSize)) {
            requestBuilder.add(DcAnalysisApiRequestKeys.SCREEN_SIZE, screenSize);
        }

        String userProperties = event.getUserProperties();
        if (!TextUtils.isEmpty(userProperties)) {
            requestBuilder.add(DcAnalysisApiRequestKeys.USER_PROPERTIES, userProperties);
        }

        String osVersion = event.getOsVersion();
        if (!TextUtils.isEmpty(osVersion)) {
            requestBuilder.add(DcAnalysisApiRequestKeys.OS_VERSION, osVersion);
        }

        String osVersionCode = event.getOsVersionCode();
        if (!TextUtils.isEmpty(osVersionCode)) {
            requestBuilder.add(DcAnalysisApiRequestKeys.OS_VERSION_CODE, osVersionCode);
        }

        String os = event.getOs();
        if (!TextUtils.isEmpty(os)) {
            requestBuilder.add(DcAnalysisApiRequestKeys.OS, os);
        }

        String manufacturer = event.getManufacturer();
        if (!TextUtils.isEmpty(manufacturer)) {
            requestBuilder.add(DcAnalysisApiRequestKeys.MANUFACTURER, manufacturer);
        }

        String deviceModel = event.getDeviceModel();
        if (!TextUtils.isEmpty(deviceModel)) {
            requestBuilder.add(DcAnalysisApiRequestKeys.DEVICE_MODEL, deviceModel);
        }

        String isTablet = event.isTablet();
        if (!TextUtils.isEmpty(isTablet)) {
            requestBuilder.add(DcAnalysisApiRequestKeys.IS_TABLET, isTablet);
        }

        // Logged only after all fields are assembled, just before the request is built.
        gDebug.d("dcid: " + mDcid +
                ", oaid: " + oaid +
                ", imei: " + imei +
                ", androidId: " + androidId +
                ", appId: " + mAppId);

        RequestBody requestBody = requestBuilder.build();

        checkOrInitOkHttpClient();

        Request request = new Request.Builder().url(uriBuilder.build().toString()).post(requestBody).build();

        // Asynchronous: the callback fires later on an OkHttp thread, so the synchronized block
        // covers only request building, not the network call.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                gDebug.e("onFailure. ", e);
                if (callback != null) {
                    callback.onFailed();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    gDebug.e("response.isSuccessful() is false");
                    response.close();
                    if (callback != null) {
                        callback.onFailed();
                    }
                    return;
                }
                // A non-null body is still a failure unless it reads fully and parses as JSON.
                ResponseBody body = response.body();
                if (body == null) {
                    gDebug.e("Body is null");
                    if (callback != null) {
                        callback.onFailed();
                    }
                    return;
                }

                String resultMessage;
                try {
                    resultMessage = body.string();
                } catch (IOException e) {
                    gDebug.e(e);
                    if (callback != null) {
                        callback.onFailed();
                    }
                    return;
                }
                gDebug.d("Result: " + resultMessage);

                try {
                    JSONObject jsonObject = new JSONObject(resultMessage);
                    String result = jsonObject.optString("result");
                    // Success requires a JSON body whose "result" is exactly "success". For
                    // example, {"result":"success"} reports success, while {"result":"fail"}, a
                    // missing key or non-JSON text all report failure.
                    if ("success".equals(result)) {
                        if (callback != null) {
                            callback.onSuccess();
                        }

                    } else {
                        if (callback != null) {
                            callback.onFailed();
                        }
                    }

                } catch (JSONException e) {
                    gDebug.e(e);
                    if (callback != null) {
                        callback.onFailed();
                    }
                }
            }
        });
    }


    /**
     * Any exception from the telephony call is logged and yields null, which doSendEvent then
     * omits.
     */
    private String getImei(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;
        try {
            imei = tm.getDeviceId();
        } catch (Exception e) {
            gDebug.e(e.getMessage());
        }

        return imei;
    }

    /**
     * Returns null when there is no Wi-Fi service or no connection info; the field is then left
     * out of the request.
     */
    private String getMacAddress(Context context) {
        String mac = null;
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return mac;
        }
        WifiInfo wifiInfo = wifi.getConnectionInfo();
        if (wifiInfo != null) {
            mac = wifiInfo.getMacAddress();
        }
        return mac;
    }

    public static String getIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface nif = en.nextElement();
                for (Enumeration<InetAddress> inet = nif.getInetAddresses(); inet.hasMoreElements(); ) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress() && !ip.isLinkLocalAddress()) {
                        return ip.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            gDebug.e(e);
        }
        return "127.0.0.1";
    }

    /**
     * Null gives "", which doSendEvent skips as empty. An empty map gives "{}", which is sent.
     */
    private String parseEventParameters(Map<String, String> properties) {
        if (properties == null) {
            return "";
        }
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                gDebug.e(e);
            }
        }
        return jsonObject.toString();
    }

    /**
     * Implemented both by callers of sendEvent and by the internal retry wrapper. Both methods may
     * be invoked on an OkHttp background thread.
     */
    interface SendEventCallback {

        void onSuccess();

        void onFailed();

    }
}
