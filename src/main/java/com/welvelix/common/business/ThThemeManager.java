/*
 * Holds the app's theme setup in a singleton. init copies the initial theme pair and registers
 * every ThemeSpec into both an ordered list and a SparseArray keyed by themeId. It also stores the
 * default spec and a ThemeConfiguration callback, then sets mIsThemeInitialized. The lookup
 * methods read those collections, and getAppThemeId asks the configuration for the current id.
 * notifyThemeChanged changes no stored state; it only asks ThinkActivityManager to recreate
 * activities. Before init, the getters return 0, null or an empty list.
 */
package com.welvelix.common.business;

import android.content.Context;
import android.util.SparseArray;

import com.welvelix.common.activity.ThinkActivityManager;

import java.util.ArrayList;
import java.util.List;

public class ThThemeManager {

    private List<ThemeSpec> mAppThemesList = new ArrayList<>();
    /**
     * Keyed by themeId; a duplicate id replaces the earlier spec here, while both stay in
     * mAppThemesList.
     */
    private SparseArray<ThemeSpec> mAppThemesMap = new SparseArray<>();
    private int mAppInitTheme;
    private int mAppInitTransparentTheme;
    private ThemeSpec mAppDefaultThemeSpec;
    private ThemeConfiguration mAppThemeConfiguration;

    private static ThThemeManager gInstance;
    /**
     * Volatile so another thread that reads true also sees the fields written before it in init.
     */
    private volatile boolean mIsThemeInitialized = false;

    private ThThemeManager() {

    }

    public static class ThemeSpec {
        public final int themeId;
        public final int themeColorResId;
        public final int theme;
        public final int transparentTheme;

        ThemeSpec(int themeId,
                  int themeColorResId,
                  int theme,
                  int transparentTheme) {
            this.themeId = themeId;
            this.themeColorResId = themeColorResId;
            this.theme = theme;
            this.transparentTheme = transparentTheme;
        }
    }

    /**
     * Adds no fields; it differs from ThemeSpec only by type.
     */
    public static class LightThemeSpec extends ThemeSpec {
        public LightThemeSpec(int themeId, int themeColorResId, int theme, int transparentTheme) {
            super(themeId, themeColorResId, theme, transparentTheme);
        }
    }

    public static class ApplicationInitThemeResIds {
        int appInitTheme;
        int appInitTransparentTheme;

        public ApplicationInitThemeResIds(int appInitTheme,
                                          int appInitTransparentTheme) {
            this.appInitTheme = appInitTheme;
            this.appInitTransparentTheme = appInitTransparentTheme;
        }
    }

    public static class AppThemeSpecsInfo {
        List<ThemeSpec> appThemesList;
        ThemeSpec appDefaultThemeSpec;

        public AppThemeSpecsInfo(List<ThemeSpec> appThemesList,
                                 ThemeSpec appDefaultThemeSpec) {
            this.appThemesList = appThemesList;
            this.appDefaultThemeSpec = appDefaultThemeSpec;
        }
    }

    public boolean isValidThemeId(int themeId) {
        // Any id not registered through init gives false.
        return mAppThemesMap.get(themeId) != null;
    }

    public boolean isThemeInitialized() {
        return mIsThemeInitialized;
    }

    public int getAppInitTheme() {
        return mAppInitTheme;
    }

    public int getAppInitTransparentTheme() {
        return mAppInitTransparentTheme;
    }

    public ThemeSpec getAppDefaultThemeSpec() {
        return mAppDefaultThemeSpec;
    }

    /**
     * Get all theme specs, in the order they were registered in init
     */
    public List<ThemeSpec> getThemeSpecs() {
        // Returns the internal list itself, so changes made by callers alter what the manager
        // holds.
        return mAppThemesList;
    }

    public ThemeSpec getTheme(int themeId) {
        return mAppThemesMap.get(themeId);
    }

    public static ThThemeManager getInstance() {
        if (gInstance == null) {
            synchronized (ThThemeManager.class) {
                if (gInstance == null) {
                    gInstance = new ThThemeManager();
                }
            }
        }

        return gInstance;
    }

    /**
     * Each call adds to the existing collections rather than clearing them, so a second call with
     * the same specs lists each spec twice while the map still holds one per id.
     */
    public synchronized void init(ApplicationInitThemeResIds applicationInitThemeResId,
                                  AppThemeSpecsInfo appThemeSpecsInfo,
                                  ThemeConfiguration appThemeConfiguration) {
        mAppInitTheme = applicationInitThemeResId.appInitTheme;
        mAppInitTransparentTheme = applicationInitThemeResId.appInitTransparentTheme;

        for (ThemeSpec themeSpec : appThemeSpecsInfo.appThemesList) {
            mAppThemesMap.put(themeSpec.themeId, themeSpec);
            mAppThemesList.add(themeSpec);
        }
        mAppDefaultThemeSpec = appThemeSpecsInfo.appDefaultThemeSpec;

        mAppThemeConfiguration = appThemeConfiguration;

        // Set last so that isThemeInitialized turns true only after every field above is assigned.
        mIsThemeInitialized = true;
    }

    /**
     * Asks ThinkActivityManager to recreate the activities so the new theme is applied.
     */
    public void notifyThemeChanged() {
        ThinkActivityManager thinkActivityManager = ThinkActivityManager.getInstance();
        thinkActivityManager.notifyRecreate();
    }

    public int getAppThemeId(Context context) {
        // With no configuration, either before init or when null was passed, the theme id is 0.
        if (mAppThemeConfiguration != null) {
            return mAppThemeConfiguration.getAppThemeId(context);
        }

        return 0;
    }

    public interface ThemeConfiguration {
        int getAppThemeId(Context context);
    }
}
