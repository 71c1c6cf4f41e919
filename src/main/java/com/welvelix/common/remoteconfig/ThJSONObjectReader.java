package com.welvelix.common.remoteconfig;

import android.text.TextUtils;
import android.util.Pair;

import com.welvelix.common.ThLog;
import com.welvelix.common.util.CustomLocaleUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolves values in a JSONObject through condition keys first and then language/region key
 * variants, and converts them to typed values. Each typed getter returns its default when nothing
 * is found or the value cannot be converted.
 */
public class ThJSONObjectReader {

    private static final String KEY_LANGUAGE_REGION_POSTFIX_ENABLED
            = "LanguageRegionPostfixEnabled";

    private ThLog gDebug
            = ThLog.createCommonLogger(ThJSONObjectReader.class.getSimpleName());

    private RemoteConfigParams mParams;

    private String mLanguage;

    private RemoteConfigConditionProcessor mConditionProcessor;

    private RemoteConfigValueParser mParser;

    /**
     * Placeholders are held by the condition processor and affect only condition lookups made
     * after this call.
     */
    public void setPlaceHolders(final Map<String, String> placeHolders) {
        mConditionProcessor.setPlaceHolders(placeHolders);
    }

    public ThJSONObjectReader(RemoteConfigParams params) {
        // Default parser built from the params' random number. The same parser is handed on to
        // every ThJSONArray and ThJSONObject this reader creates.
        this(new RemoteConfigValueParser(
                params.randomNumber, ""), params);
    }

    public ThJSONObjectReader(RemoteConfigValueParser parser, RemoteConfigParams params) {
        mParams = params;
        mParser = parser;

        // The language is read once here and lowercased. A locale change after construction is not
        // picked up by this reader.
        mLanguage = CustomLocaleUtils.getLocale().getLanguage().toLowerCase();
        mConditionProcessor
                = new RemoteConfigConditionProcessor(mParams);
    }

    public RemoteConfigValueParser getParser() {
        return mParser;
    }

    /**
     * Tests the existence of a key.
     *
     * @param jsonObject
     * @param key The key.
     * @return true if the key exists.
     */
    public boolean has(final JSONObject jsonObject, String key) {
        // Literal key only, with no condition or language/region resolution, unlike get().
        return jsonObject.has(key);
    }

    /**
     * Get the value of the passed-in key.
     *
     * @param jsonObject
     * @param key The key.
     *
     * @return The value.
     */
    public Object get(final JSONObject jsonObject, String key) {
        // Wrapped as a single segment so that string-key and segment-key getters resolve in the
        // same way.
        return get(jsonObject, new String[] {key});
    }

    /**
     * Get the value of the passed-in key sequences.
     *
     * @param jsonObject
     * @param keySegs The key segments.
     *
     * @return The value.
     */
    public Object get(final JSONObject jsonObject, String[] keySegs) {
        // A null object yields null, so every typed getter falls back to its default.
        if (jsonObject == null) {
            return null;
        }

        Object value = null;
        if (mConditionProcessor.isConditionEnabled()) {
            // The processor is a single instance owned by this reader, so its callback is rebound
            // on every call to the object being read now. A callback left from an earlier call
            // would look in a different object.
            mConditionProcessor.setCallback(
                    new RemoteConfigConditionProcessor.RemoteConfigConditionProcessorCallback() {
                        @Override
                        public boolean doesKeyExist(final String key, final boolean isLong) {
                            return jsonObject.has(key);
                        }

                        @Override
                        public JSONArray getJsonArray(String key) {
                            return jsonObject.optJSONArray(key);
                        }
                    });

            // A condition value takes precedence. If no condition key is found, or its value is
            // null, the plain key lookup below runs instead.
            String condKey = mConditionProcessor.findConditionKey(new RemoteConfigKey(null, keySegs, null));
            if (!TextUtils.isEmpty(condKey)) {
                value = mConditionProcessor.get(condKey);
            }
        }

        if (value == null) {

            // Postfixes are on unless disabled app-wide, and an object can switch them back on for
            // itself with a true "LanguageRegionPostfixEnabled". optBoolean gives false when that
            // field is absent.
            boolean languageRegionPostfixEnabled =
                    !AppRemoteConfigController.getInstance().isLanguageRegionPostfixDisabled()
                    || jsonObject.optBoolean(KEY_LANGUAGE_REGION_POSTFIX_ENABLED);

            RemoteConfigKey key;
            if (languageRegionPostfixEnabled) {
                // The locale key carries this reader's lowercased language and the region from
                // params, so language- or region-specific variants of the key can be matched.
                key = new LocaleRemoteConfigKey(null, keySegs, mLanguage, mParams.region);
            } else {
                // Without postfixes only the key built from the bare segments is searched for.
                key = new RemoteConfigKey(null, keySegs);
            }

            String foundKey = RemoteConfigKeyFinder.findProperKeyStr(key,
                    new RemoteConfigKeyFinder.RemoteConfigKeyParserCallback() {
                        @Override
                        public boolean doesKeyExist(final String key, final boolean isLong) {
                            return jsonObject.has(key);
                        }
                    }, false, false);

            // An empty found key means no variant exists in this object, and null is returned.
            if (!TextUtils.isEmpty(foundKey)) {
                value = jsonObject.opt(foundKey);
            }
        }

        return value;
    }

    /**
     * Get a String at specific key.
     *
     * @param jsonObject
     * @param key
     * @param defaultValue
     * @return
     */
    public String getString(final JSONObject jsonObject, String key, String defaultValue) {
        // A value the converter returns null for ends in defaultValue, the same as a missing key.
        String v = ThJSONConvert.toString(get(jsonObject, key));
        if (v != null) {
            return v;
        } else {
            return defaultValue;
        }
    }

    /**
     * Get a boolean at specific key.
     *
     * @param jsonObject
     * @param key
     * @param defaultValue
     * @return
     */
    public boolean getBoolean(final JSONObject jsonObject, String key, boolean defaultValue) {
        // As with getString, a missing key and an unconvertible value both give defaultValue.
        Boolean v = ThJSONConvert.toBoolean(get(jsonObject, key));
        if (v != null) {
            return v.booleanValue();
        } else {
            return defaultValue;
        }
    }

    /**
     * Get a double at specific key.
     *
     * @param jsonObject
     * @param key
     * @param defaultValue
     * @return
     */
    public double getDouble(final JSONObject jsonObject, String key, double defaultValue) {
        Double v = ThJSONConvert.toDouble(get(jsonObject, key));
        if (v != null) {
            return v.doubleValue();
        } else {
            return defaultValue;
        }
    }

    /**
     * Get a long at specific key.
     *
     * @param jsonObject
     * @param key
     * @param defaultValue
     * @return
     */
    public long getLong(final JSONObject jsonObject, String key, long defaultValue) {
        Long v = ThJSONConvert.toLong(get(jsonObject, key));
        if (v != null) {
            return v.longValue();
        } else {
            return defaultValue;
        }
    }

    /**
     * Get a integer at specific key.
     *
     * @param jsonObject
     * @param key
     * @param defaultValue
     * @return
     */
    public int getInt(final JSONObject jsonObject, String key, int defaultValue) {
        Integer v = ThJSONConvert.toInteger(get(jsonObject, key));
        if (v != null) {
            return v.intValue();
        } else {
            return defaultValue;
        }
    }

    /**
     * Get a JSONArray at specific key.
     *
     * @param jsonObject
     * @param key
     * @return null if not found.
     */
    public JSONArray getRawJSONArray(final JSONObject jsonObject, String key) {
        Object o = get(jsonObject, key);
        // A value of another type is treated the same as a missing key.
        return o instanceof JSONArray ? (JSONArray)o : null;
    }

    /**
     * Get a JSONObject at specific key.
     *
     * @param jsonObject
     *@param key
     * @return null if not found.
     */
    public JSONObject getRawJSONObject(final JSONObject jsonObject, String key) {
        Object o = get(jsonObject, key);
        return o instanceof JSONObject ? (JSONObject)o : null;
    }

    /**
     * Get a JsonArrayWrapper at specific key.
     *
     * @param jsonObject
     * @param key
     * @return null if not found.
     */
    public ThJSONArray getJSONArray(final JSONObject jsonObject, String key) {
        JSONArray jsonArray = getRawJSONArray(jsonObject, key);

        if (jsonArray == null) {
            return null;
        }

        // The wrapper reuses this reader, so nested lookups follow the same condition and locale
        // rules and use the same parser.
        return new ThJSONArray(jsonArray, this);
    }

    /**
     * Get a JsonObjectWrapper at specific key.
     *
     * @param jsonObject
     * @param key
     * @return null if not found.
     */
    public ThJSONObject getJSONObject(final JSONObject jsonObject, String key) {
        JSONObject object = getRawJSONObject(jsonObject, key);

        if (object == null) {
            return null;
        }

        return new ThJSONObject(object, this);
    }

    /**
     * Get a YesOrNo boolean value at specific key.
     *
     * @param jsonObject
     * @param key
     * @return
     */
    public boolean getBooleanWithYesOrNo(final JSONObject jsonObject, String key, boolean defaultValue) {
        // Read with a null default so the parser receives null for a missing key and applies
        // defaultValue itself.
        String str = getString(jsonObject, key, null);
        return mParser.getBooleanWithYesOrNo(str, defaultValue);
    }

    /**
     * Get a time string at specific key and convert to a time period.
     *
     * @param jsonObject
     * @param key
     * @return
     */
    public long getTimePeriod(final JSONObject jsonObject, String key, long defaultValue) {
        String str = getString(jsonObject, key, null);
        return mParser.getTimePeriod(str, defaultValue);
    }

    /**
     * Get a time string at specific key and convert to a date.
     *
     * @param jsonObject
     * @param key
     * @return
     */
    public long getDate(final JSONObject jsonObject, String key, long defaultValue) {
        String str = getString(jsonObject, key, null);
        return mParser.getDate(str, defaultValue);
    }

    /**
     * Get a Float value at a specific key.
     *
     * @param jsonObject
     * @param key
     * @param defaultValue
     * @return
     */
    public float getPercentage(final JSONObject jsonObject, String key, float defaultValue) {
        String str = getString(jsonObject, key, null);
        return mParser.getPercentage(str, defaultValue);
    }

    /**
     * Get a String Array at specific key.
     *
     * @param jsonObject
     * @param key
     * @param defaultValue
     * @return
     */
    public String[] getStringArray(final JSONObject jsonObject, String key, String[] defaultValue) {
        JSONArray arr = getRawJSONArray(jsonObject, key);
        // A non-array value skips the parser and returns defaultValue directly.
        if (arr != null) {
            return mParser.getStringArray(arr, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Get a range String at specific key.
     *
     * @param jsonObject
     * @param key
     * @param defaultValue
     * @return
     */
    public Pair<Integer, Integer> getRange(final JSONObject jsonObject, String key, Pair<Integer, Integer> defaultValue) {
        String str = getString(jsonObject, key, null);
        return mParser.getRange(str, defaultValue);
    }

    /**
     * Get a key to time value string list at specific key.
     *
     * @param jsonObject
     * @param key
     * @param defaultValue
     * @return
     */
    public List<Pair<String, Long>> getKeyTimeValuePairList(final JSONObject jsonObject, String key, List<Pair<String, Long>> defaultValue) {
        // obj is null when the key is missing or its value is not an object. The parser is then
        // passed null and decides the result.
        ThJSONObject obj = getJSONObject(jsonObject, key);
        return mParser.getKeyTimeValuePairList(obj, defaultValue);
    }

    /**
     * Get a key to time value string at specific key.
     *
     * @param jsonObject
     * @param key
     * @param defaultValue
     * @return
     */
    public Pair<String, Long> getKeyTimeValuePair(final JSONObject jsonObject, String key, Pair<String, Long> defaultValue) {
        ThJSONObject obj = getJSONObject(jsonObject, key);
        return mParser.getKeyTimeValuePair(obj, defaultValue);
    }

    /**
     * Get a key to text value string list at specific key.
     *
     * @param jsonObject
     * @param key
     * @param defaultValue
     * @return
     */
    public List<Pair<String, String>> getKeyTextValuePairList(final JSONObject jsonObject, String key, List<Pair<String, String>> defaultValue) {
        ThJSONObject obj = getJSONObject(jsonObject, key);
        return mParser.getKeyTextValuePairList(obj, defaultValue);
    }


    /**
     * Get a String at specific key.
     *
     * @param jsonObject
     * @param keySegs
     * @param defaultValue
     * @return
     */
    public String getString(final JSONObject jsonObject, String[] keySegs, String defaultValue) {
        // Same resolution path as the single-key form. Only the key addressing differs.
        String v = ThJSONConvert.toString(get(jsonObject, keySegs));
        if (v != null) {
            return v;
        } else {
            return defaultValue;
        }
    }

    /**
     * Get a boolean at specific key.
     *
     * @param jsonObject
     * @param keySegs
     * @param defaultValue
     * @return
     */
    public boolean getBoolean(final JSONObject jsonObject, String[] keySegs, boolean defaultValue) {
        Boolean v = ThJSONConvert.toBoolean(get(jsonObject, keySegs));
        if (v != null) {
            return v.booleanValue();
        } else {
            return defaultValue;
        }
    }

    /**
     * Get a double at specific key.
     *
     * @param jsonObject
     * @param keySegs
     * @param defaultValue
     * @return
     */
    public double getDouble(final JSONObject jsonObject, String[] keySegs, double defaultValue) {
        Double v = ThJSONConvert.toDouble(get(jsonObject, keySegs));
        if (v != null) {
            return v.doubleValue();
        } else {
            return defaultValue;
        }
    }

    /**
     * Get a long at specific key.
     *
     * @param jsonObject
     * @param keySegs
     * @param defaultValue
     * @return
     */
    public long getLong(final JSONObject jsonObject, String[] keySegs, long defaultValue) {
        Long v = ThJSONConvert.toLong(get(jsonObject, keySegs));
        if (v != null) {
            return v.longValue();
        } else {
            return defaultValue;
        }
    }

    /**
     * Get a integer at specific key.
     *
     * @param jsonObject
     * @param keySegs
     * @param defaultValue
     * @return
     */
    public int getInt(final JSONObject jsonObject, String[] keySegs, int defaultValue) {
        Integer v = ThJSONConvert.toInteger(get(jsonObject, keySegs));
        if (v != null) {
            return v.intValue();
        } else {
            return defaultValue;
        }
    }

    /**
     * Get a JsonArrayWrapper at specific key.
     *
     * @param jsonObject
     * @param keySegs
     * @return null if not found.
     */
    public ThJSONArray getJSONArray(final JSONObject jsonObject, String[] keySegs) {
        JSONArray jsonArray = getRawJSONArray(jsonObject, keySegs);

        if (jsonArray == null) {
            return null;
        }

        return new ThJSONArray(jsonArray, this);
    }

    /**
     * Get a JsonObjectWrapper at specific key.
     *
     * @param jsonObject
     * @param keySegs
     * @return null if not found.
     */
    public ThJSONObject getJSONObject(final JSONObject jsonObject, String[] keySegs) {
        JSONObject object = getRawJSONObject(jsonObject, keySegs);

        if (object == null) {
            return null;
        }

        return new ThJSONObject(object, this);
    }

    /**
     * Get a JSONArray at specific key.
     *
     * @param jsonObject
     * @param keySegs
     * @return
     */
    public JSONArray getRawJSONArray(final JSONObject jsonObject, String[] keySegs) {
        Object o = get(jsonObject, keySegs);
        return o instanceof JSONArray ? (JSONArray) o : null;
    }

    /**
     * Get a JSONObject at specific key.
     *
     * @param jsonObject
     * @param keySegs
     * @return null if not found.
     */
    public JSONObject getRawJSONObject(final JSONObject jsonObject, String[] keySegs) {
        Object o = get(jsonObject, keySegs);
        return o instanceof JSONObject ? (JSONObject)o : null;
    }

    /**
     * Get a YesOrNo boolean value at specific key.
     *
     * @param jsonObject
     * @param keySegs
     * @return
     */
    public boolean getBooleanWithYesOrNo(final JSONObject jsonObject, String[] keySegs, boolean defaultValue) {
        // Read with a null default so the parser handles absence and applies defaultValue.
        String str = getString(jsonObject, keySegs, null);
        return mParser.getBooleanWithYesOrNo(str, defaultValue);
    }

    /**
     * Get a time string at specific key and convert to a time period.
     *
     * @param jsonObject
     * @param keySegs
     * @return
     */
    public long getTimePeriod(final JSONObject jsonObject, String[] keySegs, long defaultValue) {
        String str = getString(jsonObject, keySegs, null);
        return mParser.getTimePeriod(str, defaultValue);
    }

    /**
     * Get a time string at specific key and convert to a date.
     *
     * @param jsonObject
     * @param keySegs
     * @return
     */
    public long getDate(final JSONObject jsonObject, String[] keySegs, long defaultValue) {
        String str = getString(jsonObject, keySegs, null);
        return mParser.getDate(str, defaultValue);
    }

    /**
     * Get a Float value at a specific key.
     *
     * @param jsonObject
     * @param keySegs
     * @param defaultValue
     * @return
     */
    public float getPercentage(final JSONObject jsonObject, String[] keySegs, float defaultValue) {
        String str = getString(jsonObject, keySegs, null);
        return mParser.getPercentage(str, defaultValue);
    }

    /**
     * Get a String Array at specific key.
     *
     * @param jsonObject
     * @param keySegs
     * @param defaultValue
     * @return
     */
    public String[] getStringArray(final JSONObject jsonObject, String[] keySegs, String[] defaultValue) {
        JSONArray arr = getRawJSONArray(jsonObject, keySegs);
        if (arr != null) {
            return mParser.getStringArray(arr, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Get a range String at specific key.
     *
     * @param jsonObject
     * @param keySegs
     * @param defaultValue
     * @return
     */
    public Pair<Integer, Integer> getRange(final JSONObject jsonObject, String[] keySegs, Pair<Integer, Integer> defaultValue) {
        String str = getString(jsonObject, keySegs, null);
        return mParser.getRange(str, defaultValue);
    }

    /**
     * Get a key to time value string list at specific key.
     *
     * @param jsonObject
     * @param keySegs
     * @param defaultValue
     * @return
     */
    public List<Pair<String, Long>> getKeyTimeValuePairList(final JSONObject jsonObject, String[] keySegs, List<Pair<String, Long>> defaultValue) {
        // obj is null for a missing or non-object value, and the parser handles that case.
        ThJSONObject obj = getJSONObject(jsonObject, keySegs);
        return mParser.getKeyTimeValuePairList(obj, defaultValue);
    }

    /**
     * Get a key to time value string at specific key.
     *
     * @param jsonObject
     * @param keySegs
     * @param defaultValue
     * @return
     */
    public Pair<String, Long> getKeyTimeValuePair(final JSONObject jsonObject, String[] keySegs, Pair<String, Long> defaultValue) {
        ThJSONObject obj = getJSONObject(jsonObject, keySegs);
        return mParser.getKeyTimeValuePair(obj, defaultValue);
    }

    /**
     * Get a key to text value string list at specific key.
     *
     * @param jsonObject
     * @param keySegs
     * @param defaultValue
     * @return
     */
    public List<Pair<String, String>> getKeyTextValuePairList(final JSONObject jsonObject, String[] keySegs, List<Pair<String, String>> defaultValue) {
        ThJSONObject obj = getJSONObject(jsonObject, keySegs);
        return mParser.getKeyTextValuePairList(obj, defaultValue);
    }
}
