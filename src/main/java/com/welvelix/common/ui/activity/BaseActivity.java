/*
 * Base activity that applies window and orientation setup through a ThemeActivityDelegate around
 * onCreate, and can attach tab handling through a TabActivityDelegate. Subclasses steer it by
 * overriding the three hook methods. The tab delegate exists only when getTabDescriptor returns
 * non-null, and onStart and onSaveInstanceState forward to it only in that case.
 */
package com.welvelix.common.ui.activity;

import android.os.Bundle;

import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.common.ui.activity.tabactivity.TabActivityDelegate;

public abstract class BaseActivity extends ThinkActivity {

    private ThemeActivityDelegate mThemeActivityDelegate = new ThemeActivityDelegate();

    private TabActivityDelegate mTabActivityDelegate;

    /**
     * Last resource id passed to setTheme, or 0 until setTheme is first called; ThemedBaseActivity
     * compares it against the theme manager's init themes.
     */
    private int mConfiguredThemeResId;

    @Override
    public void setTheme(int resid) {
        if (needSetTheme()) {
            mThemeActivityDelegate.onSetTheme(this);
        }
        mConfiguredThemeResId = resid;
        super.setTheme(resid);
    }

    protected int getConfiguredThemeResId() {
        return mConfiguredThemeResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature request runs before super.onCreate, because window features must be
        // requested before any content view is set.
        mThemeActivityDelegate.onPreCreate(this);

        super.onCreate(savedInstanceState);

        mThemeActivityDelegate.onPostCreate(this, forcePortraitInPhones());

        TabActivityDelegate.TabDescriptor tabDescriptor = getTabDescriptor();
        if (tabDescriptor != null) {
            mTabActivityDelegate = new TabActivityDelegate(this, tabDescriptor);
            mTabActivityDelegate.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mTabActivityDelegate != null) {
            mTabActivityDelegate.onStart();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mTabActivityDelegate != null) {
            mTabActivityDelegate.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Throws IllegalStateException unless getTabDescriptor returned non-null during onCreate.
     */
    public TabActivityDelegate getTabActivityDelegate() {
        if (mTabActivityDelegate == null) {
            throw new IllegalStateException("Call getTabActivityDelegate() only when getTabDescriptor returns valid value!");
        }

        return mTabActivityDelegate;
    }

    protected boolean needSetTheme() {
        return true;
    }

    protected boolean forcePortraitInPhones() {
        return true;
    }

    protected TabActivityDelegate.TabDescriptor getTabDescriptor() {
        return null;
    }
}
