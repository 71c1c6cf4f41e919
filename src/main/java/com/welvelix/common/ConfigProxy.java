package com.welvelix.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Typed key/value store kept in one SharedPreferences file per config name. Each setter writes
 * with commit() and returns whether the write reached storage.
 */
public class ConfigProxy {

    private final String mConfigFileName;

    public ConfigProxy(String configFileName) {
        mConfigFileName = configFileName;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(mConfigFileName, Context.MODE_PRIVATE);
    }

    public String getValue(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    /**
     * A null value is stored as a removal, so a later read gets its default again.
     */
    public boolean setValue(Context context, String key, String value) {
        return getPreferences(context).edit().putString(key, value).commit();
    }

    public boolean getValue(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public boolean setValue(Context context, String key, boolean value) {
        return getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public long getValue(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    public boolean setValue(Context context, String key, long value) {
        return getPreferences(context).edit().putLong(key, value).commit();
    }

    public int getValue(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public boolean setValue(Context context, String key, int value) {
        return getPreferences(context).edit().putInt(key, value).commit();
    }

    public boolean doesKeyExist(Context context, String key) {
        return getPreferences(context).contains(key);
    }

    /**
     * Removes every key of this config file.
     */
    public void clearData(Context context) {
        getPreferences(context).edit().clear().commit();
    }

    /**
     * An empty commit waits until earlier writes of this file are on storage.
     */
    public void flush(Context context) {
        getPreferences(context).edit().commit();
    }

    /**
     * The XML file that SharedPreferences keeps this config in, under the app's data directory.
     */
    public File getConfigFile(Context context) {
        return new File(new File(context.getApplicationInfo().dataDir, "shared_prefs"), mConfigFileName + ".xml");
    }
}
