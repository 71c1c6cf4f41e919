/*
 * Answers remote config lookups from an A/B test engine, but only for keys listed in a remote
 * config JSON array stored under KEY_AB_TEST_KEYS. That key list is loaded lazily into mABTestKeys
 * on first use and is kept until clearCache sets it back to null. getString resolves a matching
 * key through RemoteConfigKeyFinder and then asks the engine for its value. A null value from the
 * engine is treated as not hit.
 */
package com.welvelix.common.remoteconfig;

import com.welvelix.common.ThLog;

import java.util.HashSet;
import java.util.Set;

/**
 * Manage or Wrap {@link ABTestEngine}
 */
public class ABTestManager {

    private static final ThLog gDebug = ThLog.createCommonLogger("ABTestManager");

    public static String KEY_AB_TEST_KEYS = "com_ABTestKeys";

    private final ABTestEngine mABTestEngine;
    private Set<String> mABTestKeys = null;

    public ABTestManager(ABTestEngine abTestEngine) {
        mABTestEngine = abTestEngine;
    }

    public boolean isABTestEnabled() {
        if (mABTestKeys == null) {
            getABTestKeys();
        }
        // The set is non-null after loading, so A/B testing counts as enabled only when the array
        // had at least one entry; a missing or empty array gives false.
        return mABTestKeys != null && mABTestKeys.size() > 0;
    }

    /**
     * Get A/B test string value. Return null if there is no engine or not hit.
     */
    public String getString(RemoteConfigKey key) {
        if (mABTestEngine == null) {
            return null;
        }

        // Try to access a/b test value
        Set<String> abTestKeys = getABTestKeys();
        if (abTestKeys != null) {
            // The filter accepts only listed keys and excludes the key-list key itself, even if it
            // appears in its own array.
            String abTestKey = RemoteConfigKeyFinder.findProperKeyStr(
                    key, (k, pk) -> abTestKeys.contains(k) && !k.equals(KEY_AB_TEST_KEYS), false, false);
            String abTestValue = mABTestEngine.getValue(abTestKey);
            if (abTestValue != null) {
                gDebug.d("Hit ABTest. Key:" + abTestKey + ", value: " + abTestValue);
                return abTestValue;
            }
        }

        return null;
    }

    private Set<String> getABTestKeys() {
        if (mABTestKeys == null) {
            // The empty set is assigned before fetching, so a missing array is not fetched again
            // until clearCache is called.
            mABTestKeys = new HashSet<>();

            // All a/b test keys should be defined in "com_ABTestKeys" as a json array
            ThJSONArray abTestKeyJSONArray = AppRemoteConfigController.getInstance().getJsonArray(KEY_AB_TEST_KEYS, null);
            if (abTestKeyJSONArray != null && abTestKeyJSONArray.length() > 0) {
                for (int i = 0; i < abTestKeyJSONArray.length(); i++) {
                    String abTestKey = abTestKeyJSONArray.getString(i);
                    mABTestKeys.add(abTestKey);
                }
            }
        }
        return mABTestKeys;
    }

    /**
     * Forces the key list to be re-read from remote config on the next lookup.
     */
    public void clearCache() {
        mABTestKeys = null;
    }
}
