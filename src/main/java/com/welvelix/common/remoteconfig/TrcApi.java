/*
 * Fetches a remote configuration over HTTP and reports the outcome through a three-way callback.
 * request builds a URL from a base chosen by the static settings plus the caller's RequestParams
 * and sends it asynchronously with OkHttp. It then maps the reply: 304 goes to onNoChange, 200
 * with a parsable body goes to onSuccess with a Result from parse, and other replies go to
 * onFailure. The static flags gTrackStatus, gUseChinaUrl and gUrlBase are shared by all calls, so
 * set them before calling request. When tracking is on, each callback is preceded by one analytics
 * event.
 */
package com.welvelix.common.remoteconfig;

import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.welvelix.common.ThLog;
import com.welvelix.common.track.EasyTracker;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class TrcApi {
    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("3307060A3435130A001B011C0818010608252F0E"));

    private static final String REQUEST_KEY_PRODUCT_CODE = "product_code";
    private static final String REQUEST_KEY_APP_VERSION_CODE = "app_version_code";
    private static final String REQUEST_KEY_LANGUAGE = "language";
    private static final String REQUEST_KEY_REGION = "region";
    private static final String REQUEST_KEY_USER_RANDOM_NUMBER = "user_random_number";
    private static final String REQUEST_KEY_LAST_CONFIG_ID = "last_config_id";
    private static final String REQUEST_KEY_OS_VERSION_CODE = "os_version_code";
    private static final String REQUEST_KEY_INSTALL_CHANNEL = "install_channel";

    /**
     * The server's config id is read from "version_tag" and the config body from "config".
     */
    private static final String JSON_KEY_CONFIG_ID = "version_tag";
    private static final String JSON_KEY_CONFIG_CONTENT = "config";

    private static final String URL_BASE_GLOBAL = "https://trc.global.example/api/v1/config";

    private static final String URL_BASE_CHINA = "https://trc.china.example/api/v1/config";

    /**
     * Event name shared by every analytics event that request sends; the outcome goes in its
     * "result" parameter.
     */
    private static String EVENT_ID_THINK_REMOTE_CONFIG_REQUEST_RESULT = "think_remote_config";

    /**
     * Off by default. It is read inside the response callbacks, so changing it also affects
     * requests already in flight.
     */
    private static boolean gTrackStatus = false;
    public static void setTrackStatus(boolean trackStatus) {
        gTrackStatus = trackStatus;
    }

    /**
     * Parsed 200 reply; the fields are package-private, so only this package reads them.
     */
    public static class Result {
        String configId;
        JSONObject configContent;
    }

    /**
     * Called on OkHttp's background callback thread, not the main thread. onSuccess can receive
     * null when a 200 body is empty, because parse returns null for empty text.
     */
    public interface RequestCallback {
        void onSuccess(Result result);

        void onFailure();

        void onNoChange();
    }

    /**
     * Inputs for one request. trcId is appended as an already-encoded path segment, so it is not
     * escaped; the other fields become query parameters.
     */
    public static class RequestParams {
        public String region;
        public String language;
        int appVersionCode;
        String lastConfigId;
        String productCode;
        String trcId;
        int userRandomNumber;
        String installChannel;
    }


    /**
     * True by default, so the China base is used unless this is cleared or setUrlBase overrides
     * it.
     */
    private static boolean gUseChinaUrl = true;
    public static void setUseChinaUrl(boolean useChinaUrl) {
        gUseChinaUrl = useChinaUrl;
    }

    /**
     * Null unless setUrlBase is called: then that base (e.g. a local server's
     * "http://127.0.0.1:8080/api/v1/config") is used instead of the China and global ones.
     */
    private static String gUrlBase = null;
    public static void setUrlBase(String urlBase) {
        gUrlBase = urlBase;
    }

    /**
     * Returns as soon as the call is queued, and the outcome arrives later through callback. A
     * null callback is logged and nothing is sent.
     */
    public static void request(final RequestParams params, final RequestCallback callback) {
        if (callback == null) {
            gDebug.e("Callback is null");
            return;
        }

        // A fresh client is built for each call, with a 3-second connect timeout and a 10-second
        // read timeout. A timeout reaches the caller as onFailure through the IOException path.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();


        // Base precedence: a non-null gUrlBase wins, then the China base when gUseChinaUrl is set,
        // else the global base.
        String urlBase = URL_BASE_GLOBAL;
        if (gUseChinaUrl) {
            urlBase = URL_BASE_CHINA;
        }
        if (gUrlBase != null) {
            urlBase = gUrlBase;
        }

        // language and region pass through String.valueOf, so a null becomes the literal text
        // "null". The device's Android SDK level is always added as os_version_code, and
        // lastConfigId carries the id of the config this device already holds.
        Uri uri = Uri.parse(urlBase).buildUpon()
                .appendEncodedPath(params.trcId)
                .appendQueryParameter(REQUEST_KEY_PRODUCT_CODE, params.productCode)
                .appendQueryParameter(REQUEST_KEY_APP_VERSION_CODE, String.valueOf(params.appVersionCode))
                .appendQueryParameter(REQUEST_KEY_LANGUAGE, String.valueOf(params.language))
                .appendQueryParameter(REQUEST_KEY_REGION, String.valueOf(params.region))
                .appendQueryParameter(REQUEST_KEY_USER_RANDOM_NUMBER, String.valueOf(params.userRandomNumber))
                .appendQueryParameter(REQUEST_KEY_INSTALL_CHANNEL, params.installChannel)
                .appendQueryParameter(REQUEST_KEY_LAST_CONFIG_ID, params.lastConfigId)
                .appendQueryParameter(REQUEST_KEY_OS_VERSION_CODE, String.valueOf(Build.VERSION.SDK_INT))
                .build();
        String url = uri.toString();
        gDebug.d("Request url: " + uri.toString());

        Request request = new Request.Builder()
                .url(url)
                .build();

        // elapsedRealtime is monotonic, so the measured duration is unaffected by wall-clock
        // changes during the request.
        final long startQueryTime = SystemClock.elapsedRealtime();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                long endQueryTime = SystemClock.elapsedRealtime();
                gDebug.e("Query failed, used time: " + (endQueryTime - startQueryTime));

                if (gTrackStatus) {
                    EasyTracker.getInstance().sendEvent(
                            EVENT_ID_THINK_REMOTE_CONFIG_REQUEST_RESULT, new EasyTracker.EventParamBuilder()
                                    .add("result", "failure")
                                    .add("error_message", e.getMessage())
                                    .build());
                }

                callback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {

                long endQueryTime = SystemClock.elapsedRealtime();
                int resCode = response.code();
                // 304 means nothing new. The response is closed here because its body is never
                // read.
                if (resCode == 304) {
                    if (gTrackStatus) {
                        EasyTracker.getInstance().sendEvent(
                                EVENT_ID_THINK_REMOTE_CONFIG_REQUEST_RESULT, new EasyTracker.EventParamBuilder()
                                        .add("result", "success[304]")
                                        .add("response_time", getIntervalTimeGap(endQueryTime - startQueryTime))
                                        .build());
                    }

                    response.close();
                    callback.onNoChange();
                } else if (resCode == 200) {
                    gDebug.d("Response OK, used time: " + (endQueryTime - startQueryTime));
                    ResponseBody body = response.body();
                    if (body == null) {
                        gDebug.e("Response body is null");

                        if (gTrackStatus) {
                            EasyTracker.getInstance().sendEvent(
                                    EVENT_ID_THINK_REMOTE_CONFIG_REQUEST_RESULT, new EasyTracker.EventParamBuilder()
                                            .add("result", "failure")
                                            .add("error_message", "Response NULL")
                                            .build());
                        }

                        callback.onFailure();
                    } else {
                        try {
                            // body.string() reads the whole body and closes it. Text that is not a
                            // JSON object, or a missing "version_tag" or "config", throws
                            // JSONException and becomes onFailure.
                            Result result = parse(body.string());

                            if (gTrackStatus) {
                                EasyTracker.getInstance().sendEvent(
                                        EVENT_ID_THINK_REMOTE_CONFIG_REQUEST_RESULT, new EasyTracker.EventParamBuilder()
                                                .add("result", "success")
                                                .add("response_time", getIntervalTimeGap(endQueryTime - startQueryTime))
                                                .build());
                            }

                            callback.onSuccess(result);
                        } catch (JSONException e) {
                            gDebug.e(e);

                            if (gTrackStatus) {
                                EasyTracker.getInstance().sendEvent(
                                        EVENT_ID_THINK_REMOTE_CONFIG_REQUEST_RESULT, new EasyTracker.EventParamBuilder()
                                                .add("result", "failure")
                                                .add("error_message", "Code:200, unexpected_json")
                                                .build());
                            }
                            callback.onFailure();
                        }
                    }
                } else {
                    // Any other status, including other 2xx and 3xx codes, is treated as failure,
                    // and the event records it as "Code:" followed by the number.
                    gDebug.d("Query failed, response code: " + resCode + ", used time: " + (endQueryTime - startQueryTime));
                    response.close();

                    if (gTrackStatus) {
                        EasyTracker.getInstance().sendEvent(
                                EVENT_ID_THINK_REMOTE_CONFIG_REQUEST_RESULT, new EasyTracker.EventParamBuilder()
                                        .add("result", "failure")
                                        .add("error_message", "Code:" + resCode)
                                        .build());
                    }
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Returns null for null or empty text. Otherwise both keys are required, and JSONException is
     * thrown when either is absent or "config" is not an object.
     */
    public static Result parse(String responseText) throws JSONException {
        if (TextUtils.isEmpty(responseText)) {
            return null;
        }

        JSONObject jsonObject = new JSONObject(responseText);
        gDebug.d("Result: " + jsonObject.toString());

        Result result = new Result();
        result.configId = jsonObject.getString(JSON_KEY_CONFIG_ID);
        result.configContent = jsonObject.getJSONObject(JSON_KEY_CONFIG_CONTENT);
        return result;
    }

    /**
     * Buckets a duration in milliseconds into a 200 ms range for analytics. For 450, 450/200*200 =
     * 400 and (450+200)/200*200 = 600, giving "400-600". An exact multiple such as 400 also gives
     * "400-600", and 0 gives "0-200".
     */
    private static String getIntervalTimeGap(long intervalTime) {
        long gap = 200;
        return (intervalTime / gap) * gap + "-" + ((intervalTime + gap) / gap) * gap;
    }
}
