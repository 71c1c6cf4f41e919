package com.welvelix.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * An app-wide locale that can differ from the system one. Until setLocale is called, the
 * system's default locale is used and contexts are left as they are.
 */
public class CustomLocaleUtils {

    private static volatile Locale gLocale;

    /**
     * The custom locale when one is set, otherwise the default locale.
     */
    public static Locale getLocale() {
        Locale locale = gLocale;
        return locale != null ? locale : Locale.getDefault();
    }

    public static void setLocale(Locale locale) {
        gLocale = locale;
    }

    /**
     * Returns a context whose resources use the custom locale, or the given context when no
     * custom locale is set.
     */
    public static Context attachBaseContext(Context context) {
        Locale locale = gLocale;
        if (locale == null) {
            return context;
        }
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * Makes the custom locale the default one and puts it in the context's resources. Does
     * nothing when no custom locale is set.
     */
    @SuppressWarnings("deprecation")
    public static void applyLocale(Context context) {
        Locale locale = gLocale;
        if (locale == null) {
            return;
        }
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
