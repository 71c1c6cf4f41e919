/*
 * Defines the abstract remote config controller: subclasses supply fetching, refreshing, test and
 * force-refresh modes, region and version, and the typed lookups that take a RemoteConfigKey. The
 * concrete overloads taking a plain key, a prefix plus key, a key array, or a prefix plus key
 * array all build a RemoteConfigKey through one private helper and hand it to the matching
 * abstract lookup. That helper reads the boolean config com_LanguageRegionPostfixDisabled each
 * time, so every string-keyed lookup first performs a getBoolean lookup. When the flag is false,
 * the built key also carries the current language and region. A static helper turns a percentage
 * into a random hit-or-miss decision.
 */
package com.welvelix.common.remoteconfig;

import android.content.Context;
import android.util.Pair;

import com.welvelix.common.ThLog;
import com.welvelix.common.util.CustomLocaleUtils;

import java.util.List;
import java.util.Random;

public abstract class RemoteConfigController {

    /**
     * Config key whose boolean value decides whether getRemoteConfigKey builds a plain
     * RemoteConfigKey or a LocaleRemoteConfigKey.
     */
    private static final String KEY_LANGUAGE_REGION_POSTFIX_DISABLED = "com_LanguageRegionPostfixDisabled";
    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("350A020B2B02350801090D382419091B1D0B330B1315"));

    public abstract String getRemoteConfigFetcherType();

    protected abstract void init(RemoteConfigFetcher remoteConfigFetcher, RemoteConfigValueParser parser, RemoteConfigParams params);

    /**
     * 启用测试模式时，可以立即获取最新配置
     */
    public abstract void setTestMode(Context context, boolean testMode);

    public abstract boolean isInTestMode(Context context);

    /**
     * 启用强制拉取配置模式时，每次都能获取最新的配置
     * 此情况多为配合测试使用
     */
    public abstract void setForceRefreshMode(Context context, boolean isEnabled);

    public abstract boolean isInForceRefreshMode(Context context);

    /**
     * 远程配置是否可用
     *
     * @return true 只有一种情况false，远程配置未曾刷新成功过（第一次安装时）
     */
    public abstract boolean isReady();

    /**
     * 刷新远程配置
     */
    public abstract void refresh();

    public abstract void cleanCache();

    /////////////////////////////////////////////////////////////////////////////////////////
    /////// getters

    public float getPercentage(String key, float defaultValue) {
        // Each single-key overload wraps the key in a one-element array with no prefix, then
        // delegates to the RemoteConfigKey version.
        return getPercentage(getRemoteConfigKey(key), defaultValue);
    }

    public abstract float getPercentage(RemoteConfigKey key, float defaultValue);

    public boolean getBooleanWithYesOrNo(String key, boolean defaultValue) {
        return getBooleanWithYesOrNo(getRemoteConfigKey(key), defaultValue);
    }

    /**
     * Only a String overload exists, so isLanguageRegionPostfixDisabled can read its flag through
     * this method without first building a RemoteConfigKey.
     */
    public abstract boolean getBoolean(String key);

    public abstract boolean getBooleanWithYesOrNo(RemoteConfigKey key, boolean defaultValue);

    public long getTimePeriod(String key, long defaultValue) {
        return getTimePeriod(getRemoteConfigKey(key), defaultValue);
    }

    public abstract long getTimePeriod(RemoteConfigKey key, long defaultValue);

    public long getDate(String key, long defaultValue) {
        return getDate(getRemoteConfigKey(key), defaultValue);
    }

    public abstract long getDate(RemoteConfigKey key, long defaultValue);

    public String getString(String key, String defaultValue) {
        return getString(getRemoteConfigKey(key), defaultValue);
    }

    public abstract String getString(RemoteConfigKey key, String defaultValue);

    public long getLong(String key, long defaultValue) {
        return getLong(getRemoteConfigKey(key), defaultValue);
    }

    public abstract long getLong(RemoteConfigKey key, long defaultValue);

    public String[] getStringArray(String key, String[] defaultValue) {
        return getStringArray(getRemoteConfigKey(key), defaultValue);
    }

    public abstract String[] getStringArray(RemoteConfigKey key, String[] defaultValue);

    public ThJSONObject getJsonObject(String key, ThJSONObject defaultValue) {
        return getJsonObject(getRemoteConfigKey(key), defaultValue);
    }

    public abstract ThJSONObject getJsonObject(RemoteConfigKey key, ThJSONObject defaultValue);

    public ThJSONArray getJsonArray(String key, ThJSONArray defaultValue) {
        return getJsonArray(getRemoteConfigKey(key), defaultValue);
    }

    public abstract ThJSONArray getJsonArray(RemoteConfigKey key, ThJSONArray defaultValue);

    public List<Pair<String, String>> getKeyTextValuePairList(String key, List<Pair<String, String>> defaultValue) {
        return getKeyTextValuePairList(getRemoteConfigKey(key), defaultValue);
    }

    public abstract List<Pair<String, String>> getKeyTextValuePairList(RemoteConfigKey key, List<Pair<String, String>> defaultValue);

    /**
     * These three lookups have no String overloads here, so callers must build the RemoteConfigKey
     * themselves. Such a key skips the language and region handling that getRemoteConfigKey adds.
     */
    public abstract double getDouble(RemoteConfigKey key, double defaultValue);

    public abstract Pair<String, Long> getKeyTimeValuePair(RemoteConfigKey key, Pair<String, Long> defaultValue);

    public abstract List<Pair<String, Long>> getKeyTimeValuePairList(RemoteConfigKey key, List<Pair<String, Long>> defaultValue);

    // these methods with 'prefix' help operate keys with (both prefix and postfix) without really creating a RemoteConfigKey;

    public float getPercentage(String prefix, String key, float defaultValue) {
        // The prefix overloads pass the prefix straight into the key, alongside a one-element key
        // array.
        return getPercentage(getRemoteConfigKey(prefix, key), defaultValue);
    }

    public boolean getBooleanWithYesOrNo(String prefix, String key, boolean defaultValue) {
        return getBooleanWithYesOrNo(getRemoteConfigKey(prefix, key), defaultValue);
    }

    public long getTimePeriod(String prefix, String key, long defaultValue) {
        return getTimePeriod(getRemoteConfigKey(prefix, key), defaultValue);
    }

    public long getDate(String prefix, String key, long defaultValue) {
        return getDate(getRemoteConfigKey(prefix, key), defaultValue);
    }

    public String getString(String prefix, String key, String defaultValue) {
        return getString(getRemoteConfigKey(prefix, key), defaultValue);
    }

    public long getLong(String prefix, String key, long defaultValue) {
        return getLong(getRemoteConfigKey(prefix, key), defaultValue);
    }

    public String[] getStringArray(String prefix, String key, String[] defaultValue) {
        return getStringArray(getRemoteConfigKey(prefix, key), defaultValue);
    }

    public ThJSONObject getJsonObject(String prefix, String key, ThJSONObject defaultValue) {
        return getJsonObject(getRemoteConfigKey(prefix, key), defaultValue);
    }

    public ThJSONArray getJsonArray(String prefix, String key, ThJSONArray defaultValue) {
        return getJsonArray(getRemoteConfigKey(prefix, key), defaultValue);
    }

    public List<Pair<String, String>> getKeyTextValuePairList(String prefix, String key, List<Pair<String, String>> defaultValue) {
        return getKeyTextValuePairList(getRemoteConfigKey(prefix, key), defaultValue);
    }

    // also, 'keys' version;

    public boolean getBooleanWithYesOrNo(String[] keys, boolean defaultValue) {
        // The array overloads keep every given key and pass no prefix. How several keys are
        // resolved is left to RemoteConfigKey and the subclass lookup.
        return getBooleanWithYesOrNo(getRemoteConfigKey(keys), defaultValue);
    }

    public long getTimePeriod(String[] keys, long defaultValue) {
        return getTimePeriod(getRemoteConfigKey(keys), defaultValue);
    }

    public long getDate(String[] keys, long defaultValue) {
        return getDate(getRemoteConfigKey(keys), defaultValue);
    }

    public String getString(String[] keys, String defaultValue) {
        return getString(getRemoteConfigKey(keys), defaultValue);
    }

    public long getLong(String[] keys, long defaultValue) {
        return getLong(getRemoteConfigKey(keys), defaultValue);
    }

    public String[] getStringArray(String[] keys, String[] defaultValue) {
        return getStringArray(getRemoteConfigKey(keys), defaultValue);
    }

    public ThJSONObject getJsonObject(String[] keys, ThJSONObject defaultValue) {
        return getJsonObject(getRemoteConfigKey(keys), defaultValue);
    }

    public ThJSONArray getJsonArray(String[] keys, ThJSONArray defaultValue) {
        return getJsonArray(getRemoteConfigKey(keys), defaultValue);
    }

    // and, 'prefix+keys' version;

    public boolean getBooleanWithYesOrNo(String prefix, String[] keys, boolean defaultValue) {
        // The prefix plus array overloads forward both unchanged and are the most general form;
        // the other forms reduce to this one.
        return getBooleanWithYesOrNo(getRemoteConfigKey(prefix, keys), defaultValue);
    }

    public long getTimePeriod(String prefix, String[] keys, long defaultValue) {
        return getTimePeriod(getRemoteConfigKey(prefix, keys), defaultValue);
    }

    public long getDate(String prefix, String[] keys, long defaultValue) {
        return getDate(getRemoteConfigKey(prefix, keys), defaultValue);
    }

    public String getString(String prefix, String[] keys, String defaultValue) {
        return getString(getRemoteConfigKey(prefix, keys), defaultValue);
    }

    public long getLong(String prefix, String[] keys, long defaultValue) {
        return getLong(getRemoteConfigKey(prefix, keys), defaultValue);
    }

    public String[] getStringArray(String prefix, String[] keys, String[] defaultValue) {
        return getStringArray(getRemoteConfigKey(prefix, keys), defaultValue);
    }

    public ThJSONObject getJsonObject(String prefix, String[] keys, ThJSONObject defaultValue) {
        return getJsonObject(getRemoteConfigKey(prefix, keys), defaultValue);
    }

    public ThJSONArray getJsonArray(String prefix, String[] keys, ThJSONArray defaultValue) {
        return getJsonArray(getRemoteConfigKey(prefix, keys), defaultValue);
    }

    // helpers;

    private RemoteConfigKey getRemoteConfigKey(String key) {
        // The three narrower helpers all reduce to the (prefix, keys) form, with null standing for
        // "no prefix".
        return getRemoteConfigKey(null, new String[]{key});
    }

    private RemoteConfigKey getRemoteConfigKey(String prefix, String key) {
        return getRemoteConfigKey(prefix, new String[]{key});
    }

    private RemoteConfigKey getRemoteConfigKey(String[] keys) {
        return getRemoteConfigKey(null, keys);
    }

    private RemoteConfigKey getRemoteConfigKey(String prefix, String[] keys) {
        // The flag is read on every key build, so a change to it applies from the next lookup
        // without re-creating the controller.
        if (isLanguageRegionPostfixDisabled()) {
            return new RemoteConfigKey(prefix, keys);
        } else {
            // The language comes from CustomLocaleUtils' current locale and the region from the
            // subclass's getRegion. Both are read at key-build time.
            String languageCode = CustomLocaleUtils.getLocale().getLanguage();
            String region = getRegion();
            return new LocaleRemoteConfigKey(prefix, keys, languageCode, region);
        }
    }

    /**
     * Reads the flag through the subclass's getBoolean, so what a missing key yields depends on
     * that implementation.
     */
    public boolean isLanguageRegionPostfixDisabled() {
        return getBoolean(KEY_LANGUAGE_REGION_POSTFIX_DISABLED);
    }

    ///////////////////

    public abstract String getRegion();

    public abstract String getVersion();

    /**
     * float值，0.0～100.0直接的浮点值
     *
     * @param percentage 命中的百分比
     * @return 是否命中
     */
    public static boolean hitOrNotByPercentage(float percentage) {

        // Zero and negative percentages never hit, and no random number is drawn.
        if (percentage <= 0) {
            return false;
        }

        // For very small percentages, the random range widens so the percentage maps to a whole
        // number of steps. Example: 0.05 gives log10 about -1.301; times 100 and cast to int gives
        // -130; divided by 100 gives -1.3; abs and ceil give 2. That makes maxRandomValue 10^2 *
        // 100 = 10000 and numberOfPercentage (int)(0.05 * 100) = 5, so it hits with probability
        // 5/10000, which is 0.05%.
        if (percentage < 0.1) {
            // 如果小于0.1，就机率比较小了，我们提高随机的位数，更方便了解是否命中
            int digitsBehindDot = (int) Math.ceil(Math.abs((int) (Math.log10(percentage) * 100) / 100d));
            int maxRandomValue = (int) Math.pow(10, digitsBehindDot) * 100;
            int instantRandomNumber = new Random().nextInt(maxRandomValue) + 1;
            gDebug.d("Instant random number is: " + instantRandomNumber + "/" + maxRandomValue);
            // The int cast drops any part finer than one step. For example, 0.015 gets 2 digits,
            // giving (int)1.5 = 1 out of 10000.
            int numberOfPercentage = (int) (percentage * (int) Math.pow(10, digitsBehindDot));
            gDebug.d("NumberOfPercentage is: " + numberOfPercentage);
            return instantRandomNumber <= numberOfPercentage;
        } else if (percentage < 100) {
            // From 0.1 up to just under 100, the draw is 1..1000 and the scale is 0.1%. Example:
            // 12.5 hits when the draw is at most 125, that is 125/1000 = 12.5%.
            int instantRandomNumber = new Random().nextInt(1000) + 1;
            gDebug.d("Instant random number is: " + instantRandomNumber + "/" + 1000);
            return instantRandomNumber <= (percentage * 10);
        } else {
            // Values of 100 and above land here and always hit, without drawing a random number.
            return true;
        }
    }
}
