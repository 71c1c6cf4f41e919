/*
 * Replaces a placeholder launch theme with the user's chosen theme before the activity is created.
 * onCreate acts only when the theme manager is initialized and the theme configured through
 * setTheme is one of the two app init themes. In that case setupTheme resolves the stored theme id
 * to a spec and calls setTheme again, which also updates getConfiguredThemeResId.
 */
package com.welvelix.common.ui.activity;

import android.os.Bundle;

import com.welvelix.common.business.ThThemeManager;
import com.welvelix.common.ui.mvp.presenter.Presenter;
import com.welvelix.common.ui.mvp.view.PresentableBaseActivity;

/**
 * The Base Activity which will set theme for itself before onCreate
 *
 * @param <P> The Presenter which will handle UI events for the Activity
 */
public abstract class ThemedBaseActivity<P extends Presenter> extends PresentableBaseActivity<P> {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThThemeManager manager = ThThemeManager.getInstance();
        if (manager.isThemeInitialized()) {
            int configuredThemeResId = getConfiguredThemeResId();
            // Any other configured theme is left as it is, so an activity declaring a specific
            // theme is not overridden.
            if (configuredThemeResId == manager.getAppInitTheme() ||
                    configuredThemeResId == manager.getAppInitTransparentTheme()) {
                setupTheme();
            }
        }

        super.onCreate(savedInstanceState);
    }

    protected void setupTheme() {
        ThThemeManager manager = ThThemeManager.getInstance();
        ThThemeManager.ThemeSpec theme = manager.getTheme(manager.getAppThemeId(getApplicationContext()));
        if (theme == null) {
            theme = manager.getAppDefaultThemeSpec();
        }
        if (theme != null) {
            // Computed before any setTheme call below, because setTheme overwrites the configured
            // id.
            boolean transparentThemeRequested = getConfiguredThemeResId() == manager.getAppInitTransparentTheme();
            if (transparentThemeRequested) {
                // A resource id of 0 or less means the spec lacks that variant, so the default
                // spec's variant is tried; if that one also has none, the theme stays as
                // configured.
                if (theme.transparentTheme > 0) {
                    setTheme(theme.transparentTheme);
                } else {
                    // Apply the default theme
                    theme = manager.getAppDefaultThemeSpec();
                    if (theme != null && theme.transparentTheme > 0) {
                        setTheme(theme.transparentTheme);
                    }
                }
            } else {
                if (theme.theme > 0) {
                    setTheme(theme.theme);
                } else {
                    // Apply the default theme
                    theme = manager.getAppDefaultThemeSpec();
                    if (theme != null && theme.theme > 0) {
                        setTheme(theme.theme);
                    }
                }
            }
        }
    }
}
