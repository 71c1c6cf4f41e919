/*
 * Holds the active remote config in memory and keeps it in step with the server and the on-disk
 * cache. init must run first: it stores the context and callbacks, loads gData from TrcCache or
 * else from the default raw resource, then fetches unless the last refresh was under 12 hours ago.
 * The typed getters read gData, redirecting keys listed in "com_TestKeys" to a "test_" variant
 * when testing is enabled for the host. A successful fetch writes TrcCache, replaces gData under
 * the class lock, and posts onReady (once, in delayed mode) and onRefresh to the main thread.
 */
package com.welvelix.common.remoteconfig;

import android.content.Context;
import android.text.TextUtils;

import com.welvelix.common.AppContext;
import com.welvelix.common.ThLog;
import com.welvelix.common.util.AndroidUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrcHelper {
    private static final ThLog gDebug = ThLog.createCommonLogger("TrcHelper");
    /**
     * Throttle windows are 43,200,000 ms (12 hours) for the check in init and 900,000 ms (15
     * minutes) for refresh().
     */
    private static final long REFRESH_PERIOD_WHEN_INIT = 12 * 60 * 60 * 1000;
    private static final long REFRESH_PERIOD = 15 * 60 * 1000;

    /**
     * Non-null from the first loadData onward. isReady checks only this, so the getters already
     * work before a delayed onReady fires.
     */
    private static JSONObject gData;
    private static Context gAppContext;
    private static InitParamsCallback gParamsCallback;
    private static ThinkRemoteConfigCallback gCallback;
    /**
     * Null means not built yet, so the next getRealKey rebuilds the set from the current gData.
     */
    private static HashSet<String> mTestKeyCache;

    /**
     * When true, onReady is held back until the first successful network fetch, unless a cached
     * config already exists.
     */
    private static boolean sOnReadyWhenFirstNetFetch;
    /**
     * Set once onReady has been delivered, either from init or from the main-thread runnable after
     * a fetch. It is volatile because those can run on different threads.
     */
    private static volatile boolean sIsReady;

    /**
     * Only the test-key set is dropped; the loaded config stays in place.
     */
    public static synchronized void clearCache() {
        mTestKeyCache = null;
    }

    /**
     * Must be set before init, because init reads it to decide whether onReady fires immediately.
     */
    public static void setOnReadyWhenFirstNetFetch(boolean isOnReadyWhenFirstNetFetch) {
        sOnReadyWhenFirstNetFetch = isOnReadyWhenFirstNetFetch;
    }

    public static boolean isOnReadyWhenFirstNetFetch() {
        return sOnReadyWhenFirstNetFetch;
    }

    /**
     * Returns "test_" + key when testing is enabled and key is listed in the "com_TestKeys" array,
     * else key unchanged. For example, with ["ads_on"] listed, "ads_on" becomes "test_ads_on".
     */
    private static synchronized String getRealKey(String key) {
        if (AppRemoteConfigHost.isTestEnabled(gAppContext)) {
            if (mTestKeyCache == null) {
                // The set is assigned before getJsonArray runs. That call comes back here through
                // the reentrant lock, sees a non-null empty set, and returns "com_TestKeys"
                // unchanged instead of recursing again.
                mTestKeyCache = new HashSet<>();
                JSONArray testKeys = getJsonArray("com_TestKeys", null);
                if (testKeys != null) {
                    for (int i = 0; i < testKeys.length(); i++) {
                        mTestKeyCache.add(testKeys.optString(i));
                    }
                }
            }

            if (mTestKeyCache != null && mTestKeyCache.contains(key)) {
                key = "test_" + key;
            }
        }

        return key;
    }

    public static void init(Context context, InitParamsCallback paramsCallback, final ThinkRemoteConfigCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("InitParamsCallback shouldn't be null");
        }

        gAppContext = context;
        gParamsCallback = paramsCallback;
        gCallback = callback;

        // Order matters: loadData makes gData non-null, and forceRefresh, reached through
        // refreshIfNotIn, does nothing until it is.
        loadData();
        refreshIfNotIn(REFRESH_PERIOD_WHEN_INIT);

        if (gCallback != null) {
            // onReady fires right away on the caller's thread unless delayed mode is on and
            // nothing is cached. In that case the success handler in forceRefresh delivers it
            // later.
            if (!sOnReadyWhenFirstNetFetch || TrcCache.getConfigContent(gAppContext) != null) {
                sIsReady = true;
                gCallback.onReady();
            }
        }
    }

    public static void setTrackStatus(boolean trackStatus) {
        TrcApi.setTrackStatus(trackStatus);
    }

    public static long getLong(String key, long defValue) {
        if (!isReady()) {
            gDebug.e("Not inited. Return default for getLong. Key: " + key + ", defaultValue: " + defValue);
            return defValue;
        }

        key = getRealKey(key);
        // optLong returns defValue for a missing key or a value that cannot be coerced to a
        // number; the other primitive getters follow the same rule.
        return gData.optLong(key, defValue);
    }

    public static double getDouble(String key, double defValue) {
        if (!isReady()) {
            gDebug.e("Not inited. Return default for getDouble. Key: " + key + ", defaultValue: " + defValue);
            return defValue;
        }

        key = getRealKey(key);
        return gData.optDouble(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        if (!isReady()) {
            gDebug.e("Not inited. Return default for getInt. Key: " + key + ", defaultValue: " + defValue);
            return defValue;
        }

        key = getRealKey(key);
        return gData.optInt(key, defValue);
    }

    public static String getString(String key, String defValue) {
        if (!isReady()) {
            gDebug.e("Not inited. Return default for getString. Key: " + key + ", defaultValue: " + defValue);
            return defValue;
        }

        key = getRealKey(key);
        return gData.optString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        if (!isReady()) {
            gDebug.e("Not inited. Return default for getBoolean. Key: " + key + ", defaultValue: " + defValue);
            return defValue;
        }

        key = getRealKey(key);
        return gData.optBoolean(key, defValue);
    }

    public static JSONObject getJsonObject(String key, JSONObject defValue) {
        if (!isReady()) {
            gDebug.e("Not inited. Return default for getJsonObject. Key: " + key);
            return defValue;
        }

        key = getRealKey(key);
        // optJSONObject yields null for a missing key or a non-object value, and that null maps to
        // defValue.
        JSONObject jsonObject = gData.optJSONObject(key);
        if (jsonObject == null) {
            return defValue;
        } else {
            return jsonObject;
        }
    }

    public static JSONArray getJsonArray(String key, JSONArray defValue) {
        if (!isReady()) {
            gDebug.e("Not inited. Return default for getJsonArray. Key: " + key);
            return defValue;
        }

        key = getRealKey(key);
        JSONArray jsonArray = gData.optJSONArray(key);
        if (jsonArray == null) {
            return defValue;
        } else {
            return jsonArray;
        }
    }

    /**
     * Forces a fetch when the host enables forced refresh or no refresh time is stored (0).
     * Otherwise it fetches only if the 15-minute window has passed.
     */
    public static void refresh() {
        if (!isReady()) {
            gDebug.e("Not inited. Do nothing when refresh");
            return;
        }

        if (AppRemoteConfigHost.isForceRefreshEnabled(gAppContext) || TrcCache.getLastRefreshTime(gAppContext) <= 0) {
            forceRefresh();
        } else {
            refreshIfNotIn(REFRESH_PERIOD);
        }
    }

    public static long getVersionId() {
        if (!isReady()) {
            gDebug.e("Not inited. Return null as config id");
            return 0L;
        }

        // Reads the "com_VersionId" number from the config content itself, which is separate from
        // the server id that getConfigId returns.
        return getLong("com_VersionId", 0L);
    }

    public static String getConfigId() {
        if (!isReady()) {
            gDebug.e("Not inited. Return null as config id");
            return null;
        }

        return TrcCache.getLastConfigId(gAppContext);
    }

    public static String getCachedConfigContent() {
        if (!isReady()) {
            gDebug.e("Not inited. Return null as config id");
            return null;
        }

        return TrcCache.getConfigContent(gAppContext);
    }

    /**
     * Skips only when 0 < now - last < period. With a period of 900,000, a last refresh 600,000 ms
     * ago is skipped. A stored 0 gives a delta equal to the current time and refreshes, and a
     * future last time gives a negative delta and also refreshes.
     */
    private static void refreshIfNotIn(long refreshPeriod) {
        long lastRefreshTime = TrcCache.getLastRefreshTime(gAppContext);
        long nowTime = System.currentTimeMillis();
        long delta = nowTime - lastRefreshTime;
        if (delta > 0 && delta < refreshPeriod) {
            gDebug.d("In refresh period, skip refresh from server.");
            return;
        }
        forceRefresh();
    }

    /**
     * Needs loaded data and an available network; otherwise it returns silently without touching
     * the refresh time.
     */
    public static void forceRefresh() {
        if (!isReady()) {
            gDebug.e("Not inited. Do nothing when forceRefresh");
            return;
        }

        if (!AndroidUtils.isNetworkAvailable(gAppContext)) {
            gDebug.e("No network.");
            return;
        }

        TrcApi.RequestParams requestParams = getRequestParam();
        TrcApi.request(requestParams, new TrcApi.RequestCallback() {
            @Override
            public void onSuccess(final TrcApi.Result result) {
                // Runs on OkHttp's callback thread. A null result from an empty 200 body is
                // ignored entirely, so no cache write and no callback happen.
                if (result != null) {
                    // The persisted values, the test-key cache and gData change together under the
                    // class lock, which getRealKey and clearCache also take. The test-key set is
                    // then rebuilt from the new data on the next lookup.
                    synchronized (TrcHelper.class) {
                    clearCache();

                    TrcCache.setLastConfigId(gAppContext, result.configId);
                    TrcCache.setConfigContent(gAppContext, result.configContent != null ? result.configContent.toString() : null);
                    TrcCache.setLastRefreshTime(gAppContext, System.currentTimeMillis());

                    if (result.configContent != null) {
                        gData = result.configContent;
                    } else {
                        loadData();
                    }
                    }
                    if (gCallback != null) {
                        AppContext.runOnMainUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // In delayed mode, the first successful fetch delivers onReady
                                // before onRefresh; later fetches deliver only onRefresh.
                                if (sIsReady == false && sOnReadyWhenFirstNetFetch) {
                                    gCallback.onReady();
                                    sIsReady = true;
                                }

                                gCallback.onRefresh();
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure() {
                // Cache and refresh time stay untouched, so the throttle window is still measured
                // from the last good refresh.
                gDebug.w("onFailure");
            }

            @Override
            public void onNoChange() {
                gDebug.d("onNoChange");
                // Restarting the window means refresh() will not ask again for the next 15
                // minutes.
                TrcCache.setLastRefreshTime(gAppContext, System.currentTimeMillis());
            }
        });
    }

    public static boolean isReady() {
        return gData != null;
    }

    /**
     * Host values are read from the callback at each request, while lastConfigId comes from the
     * cache.
     */
    private static TrcApi.RequestParams getRequestParam() {
        TrcApi.RequestParams requestParams = new TrcApi.RequestParams();
        requestParams.installChannel = gParamsCallback.getInstallChannel();
        requestParams.trcId = gParamsCallback.getTrcId();
        requestParams.lastConfigId = TrcCache.getLastConfigId(gAppContext);
        requestParams.language = gParamsCallback.getLanguage();
        requestParams.region = gParamsCallback.getRegion();
        requestParams.userRandomNumber = gParamsCallback.getUserRandomNumber();
        requestParams.productCode = gParamsCallback.getProductCode();
        requestParams.appVersionCode = gParamsCallback.getAppVersionCode();
        return requestParams;
    }

    /**
     * Falls back from the cached content to the default raw resource and then to an empty object,
     * so gData is non-null afterward. If gData is already set, empty or unparsable cached content
     * leaves it unchanged.
     */
    private static void loadData() {
        String configContent = TrcCache.getConfigContent(gAppContext);
        if (!TextUtils.isEmpty(configContent)) {
            try {
                gData = new JSONObject(configContent);
            } catch (JSONException e) {
                gDebug.e(e);
            }
        }
        if (gData == null) {
            gDebug.d("Failed to get config content from cache, read from default file");
            String rawContent = readRawFile();
            gDebug.d("Raw content: " + rawContent);

            if (TextUtils.isEmpty(rawContent)) {
                gDebug.d("The default data is empty");
                gData = new JSONObject();
            } else {
                try {
                    gData = new JSONObject(rawContent);
                } catch (JSONException e) {
                    gData = new JSONObject();
                    gDebug.e(e);
                }
            }
        }
    }

    /**
     * Returns the default config text, or null when the resource id is 0 or reading fails. The
     * bytes are decoded with the platform default charset.
     */
    private static String readRawFile() {
        int configResId = gParamsCallback.getDefaultConfigResId();
        if (configResId == 0) {
            return null;
        }

        InputStream inputStream = null;
        try {
            inputStream = gAppContext.getResources().openRawResource(configResId);
            byte[] bytesBuffer = new byte[inputStream.available()];
            inputStream.read(bytesBuffer);
            return new String(bytesBuffer);
        } catch (IOException e) {
            gDebug.e(e);
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    gDebug.e(e);
                }
            }
        }
    }

    /**
     * Values supplied by the host for each request and for the default config; a resource id of 0
     * means there is no default file.
     */
    public interface InitParamsCallback {
        String getProductCode();

        int getDefaultConfigResId();

        String getTrcId();

        String getInstallChannel();

        String getRegion();

        int getUserRandomNumber();

        int getAppVersionCode();

        String getLanguage();
    }

    /**
     * After a fetch, both methods run on the main thread, but an onReady fired from init runs on
     * the thread that called init.
     */
    public interface ThinkRemoteConfigCallback {
        void onReady();

        void onRefresh();
    }
}
