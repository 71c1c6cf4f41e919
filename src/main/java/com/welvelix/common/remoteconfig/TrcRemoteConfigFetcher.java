/*
 * Adapts the static TrcHelper to the BaseRemoteConfigFetcher contract with fixed defaults: false,
 * 0, 0.0 and null. Each getter returns its default when TrcHelper has no data loaded or the key is
 * missing. getVersion turns the config's "com_VersionId" into text, giving "0" when that key is
 * absent.
 */
package com.welvelix.common.remoteconfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrcRemoteConfigFetcher extends BaseRemoteConfigFetcher {
    private static final boolean DEFAULT_BOOLEAN = false;
    private static final long DEFAULT_LONG = 0L;
    /**
     * getDefaultLong and getDefaultString expose these constants, so callers can compare a result
     * with the value returned for a missing key.
     */
    private static final String DEFAULT_STRING = null;

    @Override
    public long getLong(String key) {
        return TrcHelper.getLong(key, DEFAULT_LONG);
    }

    @Override
    public long getDefaultLong() {
        return DEFAULT_LONG;
    }

    @Override
    public double getDouble(String key) {
        return TrcHelper.getDouble(key, 0.0d);
    }

    @Override
    public String getString(String key) {
        return TrcHelper.getString(key, DEFAULT_STRING);
    }

    @Override
    public String getDefaultString() {
        return DEFAULT_STRING;
    }

    @Override
    public boolean getBoolean(String key) {
        return TrcHelper.getBoolean(key, DEFAULT_BOOLEAN);
    }

    @Override
    public JSONObject getJsonObject(String key) {
        return TrcHelper.getJsonObject(key, null);
    }

    @Override
    public JSONArray getJsonArray(String key) {
        return TrcHelper.getJsonArray(key, null);
    }

    @Override
    public boolean isReady() {
        return TrcHelper.isReady();
    }

    @Override
    public String getRemoteConfigFetcherType() {
        return "TRC";
    }

    @Override
    public void refreshFromServer() {
        TrcHelper.refresh();
    }

    @Override
    public String getVersion() {
        return String.valueOf(TrcHelper.getVersionId());
    }

    @Override
    public void clearCache() {
        // Drops only TrcHelper's test-key set, so the loaded config stays available.
        TrcHelper.clearCache();
    }
}
