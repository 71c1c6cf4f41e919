/*
 * Wraps a JSONObject and hands every keyed read to a ThJSONObjectReader, which resolves the key
 * before converting the value. The reader first asks its condition processor for a condition key,
 * then falls back to a key finder that may try language and region variants. Each getter comes in
 * a single-key and a key-segment form; the reader turns a single key into a one-element segment
 * array, so both forms take the same lookup path. Nested objects and arrays come back wrapped with
 * the same reader.
 */
package com.welvelix.common.remoteconfig;

import android.util.Pair;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ThJSONObject {

    /**
     * Shared by all wrappers created from this object, so they resolve keys with the same
     * language, region and condition state.
     */
    private ThJSONObjectReader mReader;
    private JSONObject mJsonObject;

    /**
     * Copies only the references, so both wrappers read the same underlying JSONObject; a change
     * through one is seen by the other.
     */
    public ThJSONObject(ThJSONObject jsonObject) {
        mJsonObject = jsonObject.mJsonObject;
        mReader = jsonObject.mReader;
    }

    public ThJSONObject(JSONObject jsonObject, ThJSONObjectReader reader) {
        mJsonObject = jsonObject;
        mReader = reader;
    }

    public JSONObject getRawJSONObject() {
        return mJsonObject;
    }

    /**
     * Lists the keys exactly as stored, without the resolution that get applies.
     */
    public Iterator<String> keys() {
        return mJsonObject.keys();
    }

    /**
     * Checks only the exact key with no condition or locale resolution, so this can be false while
     * get returns a value for the same key.
     */
    public boolean has(String key) {
        return mReader.has(mJsonObject, key);
    }

    public Object get(String key) {
        // Null when no key resolves or the resolved value is missing.
        return mReader.get(mJsonObject, key);
    }

    public String getString(String key, String defaultValue) {
        // The reader converts the resolved value with ThJSONConvert and returns defaultValue when
        // that conversion yields null; the boolean, double, long and int getters below follow the
        // same rule.
        return mReader.getString(mJsonObject, key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mReader.getBoolean(mJsonObject, key, defaultValue);
    }

    public double getDouble(String key, double defaultValue) {
        return mReader.getDouble(mJsonObject, key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return mReader.getLong(mJsonObject, key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return mReader.getInt(mJsonObject, key, defaultValue);
    }

    public ThJSONArray getJSONArray(String key) {
        // Null unless the resolved value is a JSONArray; getJSONObject likewise needs a
        // JSONObject.
        return mReader.getJSONArray(mJsonObject, key);
    }

    public ThJSONObject getJSONObject(String key) {
        return mReader.getJSONObject(mJsonObject, key);
    }

    public boolean getBooleanWithYesOrNo(String key, boolean defaultValue) {
        // The reader fetches the value as a string with a null default and lets its parser apply
        // defaultValue; time period, date, range and percentage work the same way.
        return mReader.getBooleanWithYesOrNo(mJsonObject, key, defaultValue);
    }

    public long getTimePeriod(String key, long defaultValue) {
        return mReader.getTimePeriod(mJsonObject, key, defaultValue);
    }

    public long getDate(String key, long defaultValue) {
        return mReader.getDate(mJsonObject, key, defaultValue);
    }

    public Pair<Integer, Integer> getRange(String key, Pair<Integer, Integer> defaultValue) {
        return mReader.getRange(mJsonObject, key, defaultValue);
    }

    public List<Pair<String, Long>> getKeyTimeValuePairList(String key, List<Pair<String, Long>> defaultValue) {
        // The reader looks up a nested object and passes it to the parser, which gets null when
        // the value is absent or not an object.
        return mReader.getKeyTimeValuePairList(mJsonObject, key, defaultValue);
    }

    public Pair<String, Long> getKeyTimeValuePair(String key, Pair<String, Long> defaultValue) {
        return mReader.getKeyTimeValuePair(mJsonObject, key, defaultValue);
    }

    public List<Pair<String, String>> getKeyTextValuePairList(String key, List<Pair<String, String>> defaultValue) {
        return mReader.getKeyTextValuePairList(mJsonObject, key, defaultValue);
    }

    public float getPercentage(String key, float defaultValue) {
        return mReader.getPercentage(mJsonObject, key, defaultValue);
    }

    public String[] getStringArray(String key, String[] defaultValue) {
        // Returns defaultValue without calling the parser when the resolved value is not a
        // JSONArray.
        return mReader.getStringArray(mJsonObject, key, defaultValue);
    }

    public Object get(String[] keySegs) {
        // All segments go into a single key for the reader's lookup instead of being walked one
        // level at a time.
        return mReader.get(mJsonObject, keySegs);
    }

    public String getString(String[] keySegs, String defaultValue) {
        return mReader.getString(mJsonObject, keySegs, defaultValue);
    }

    public boolean getBoolean(String[] keySegs, boolean defaultValue) {
        return mReader.getBoolean(mJsonObject, keySegs, defaultValue);
    }

    public double getDouble(String[] keySegs, double defaultValue) {
        return mReader.getDouble(mJsonObject, keySegs, defaultValue);
    }

    public long getLong(String[] keySegs, long defaultValue) {
        return mReader.getLong(mJsonObject, keySegs, defaultValue);
    }

    public int getInt(String[] keySegs, int defaultValue) {
        return mReader.getInt(mJsonObject, keySegs, defaultValue);
    }

    public ThJSONArray getJSONArray(String[] keySegs) {
        return mReader.getJSONArray(mJsonObject, keySegs);
    }

    public ThJSONObject getJSONObject(String[] keySegs) {
        return mReader.getJSONObject(mJsonObject, keySegs);
    }

    public boolean getBooleanWithYesOrNo(String[] keySegs, boolean defaultValue) {
        return mReader.getBooleanWithYesOrNo(mJsonObject, keySegs, defaultValue);
    }

    public long getTimePeriod(String[] keySegs, long defaultValue) {
        return mReader.getTimePeriod(mJsonObject, keySegs, defaultValue);
    }

    public long getDate(String[] keySegs, long defaultValue) {
        return mReader.getDate(mJsonObject, keySegs, defaultValue);
    }

    public Pair<Integer, Integer> getRange(String[] keySegs, Pair<Integer, Integer> defaultValue) {
        return mReader.getRange(mJsonObject, keySegs, defaultValue);
    }

    public List<Pair<String, Long>> getKeyTimeValuePairList(String[] keySegs, List<Pair<String, Long>> defaultValue) {
        return mReader.getKeyTimeValuePairList(mJsonObject, keySegs, defaultValue);
    }

    public Pair<String, Long> getKeyTimeValuePair(String[] keySegs, Pair<String, Long> defaultValue) {
        return mReader.getKeyTimeValuePair(mJsonObject, keySegs, defaultValue);
    }

    public List<Pair<String, String>> getKeyTextValuePairList(String[] keySegs, List<Pair<String, String>> defaultValue) {
        return mReader.getKeyTextValuePairList(mJsonObject, keySegs, defaultValue);
    }

    public float getPercentage(String[] keySegs, float defaultValue) {
        return mReader.getPercentage(mJsonObject, keySegs, defaultValue);
    }

    public String[] getStringArray(String[] keySegs, String[] defaultValue) {
        return mReader.getStringArray(mJsonObject, keySegs, defaultValue);
    }

    @Override
    public String toString() {
        // Prints the raw object, including keys that resolution would skip.
        return mJsonObject.toString();
    }
}
