package com.welvelix.common.remoteconfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Raw reads from one remote config source. A missing key gives the source's default value.
 */
public interface RemoteConfigFetcher {
    long getLong(String key);

    long getDefaultLong();

    double getDouble(String key);

    String getString(String key);

    String getDefaultString();

    boolean getBoolean(String key);

    JSONObject getJsonObject(String key);

    JSONArray getJsonArray(String key);

    boolean doesStringKeyExist(String key);

    Map<String, String> getPlaceHolders();

    Map<String, String> getConditionPlaceHolders();

    boolean isReady();

    /**
     * A short name of the source, such as "TRC".
     */
    String getRemoteConfigFetcherType();

    void refreshFromServer();

    String getVersion();

    void clearCache();
}
