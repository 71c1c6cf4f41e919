/*
 * Wraps an org.json JSONArray together with a ThJSONObjectReader so that elements can be read by
 * index and typed through the reader's value parser. Nested arrays and objects come back wrapped
 * with the same reader. Numeric and raw reads use JSONArray's opt methods, so a missing index or a
 * mismatched type gives a fallback instead of throwing.
 */
package com.welvelix.common.remoteconfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThJSONArray {
    /**
     * The raw parsed JSONArray
     */
    private JSONArray mJsonArray;
    /**
     * Shared with every nested wrapper built from this array; its parser converts the string forms
     * below.
     */
    private ThJSONObjectReader mJsonObjectReader;


    public ThJSONArray(JSONArray jsonArray, ThJSONObjectReader jsonObjectReader) {
        mJsonArray = jsonArray;
        mJsonObjectReader = jsonObjectReader;
    }

    public JSONArray getRawJsonArray() {
        return mJsonArray;
    }

    public int length() {
        return mJsonArray.length();
    }

    public Object get(int index) {
        // opt returns null for an index out of range rather than throwing.
        return mJsonArray.opt(index);
    }

    public String getString(int index) {
        // optString gives "" for a missing index, and "" is also the default handed to the parser.
        String str = mJsonArray.optString(index);
        return mJsonObjectReader.getParser().getString(str, "");
    }

    public long getLong(int index) {
        // optLong, like optInt below, returns 0 when the index is out of range or the element
        // can't be read as a number.
        return mJsonArray.optLong(index);
    }

    public int getInt(int index) { return mJsonArray.optInt(index); }

    public boolean getBooleanWithYesOrNo(int index, boolean defaultValue) {
        // Each typed reader from here on first goes through getString, so the parser sees the
        // already-processed string, not the raw element.
        String str = getString(index);
        return mJsonObjectReader.getParser().getBooleanWithYesOrNo(str, defaultValue);
    }

    public long getTimePeriod(int index, long defaultValue) {
        String str = getString(index);
        return mJsonObjectReader.getParser().getTimePeriod(str, defaultValue);
    }

    public long getDate(int index, long defaultValue) {
        String str = getString(index);
        return mJsonObjectReader.getParser().getDate(str, defaultValue);
    }

    public float getPercentage(int index, float defaultValue) {
        String str = getString(index);
        return mJsonObjectReader.getParser().getPercentage(str, defaultValue);
    }

    public String[] getStringArray(int index, String defaultValue[]) {
        // Only a nested JSON array qualifies; a string or missing element returns defaultValue
        // without reaching the parser.
        ThJSONArray jsonArr = getJSONArray(index);
        if (jsonArr == null) {
            return defaultValue;
        }
        return mJsonObjectReader.getParser().getStringArray(jsonArr.getRawJsonArray(), defaultValue);
    }

    /**
     * Get a JsonObjectWrapper at specific index.
     *
     * @param index
     * @return null if not found.
     */
    public ThJSONObject getJSONObject(int index) {
        JSONObject jsonObject = mJsonArray.optJSONObject(index);
        if (jsonObject == null) {
            return null;
        }
        return new ThJSONObject(jsonObject, mJsonObjectReader);
    }

    /**
     * Get a JSONArrayWrapper at specific index.
     * @param index
     * @return null if not found.
     */
    public ThJSONArray getJSONArray(int index) {
        JSONArray jsonArray = mJsonArray.optJSONArray(index);
        if (jsonArray == null) {
            return null;
        }
        return new ThJSONArray(jsonArray, mJsonObjectReader);
    }

    @Override
    public String toString() {
        return mJsonArray.toString();
    }
}
