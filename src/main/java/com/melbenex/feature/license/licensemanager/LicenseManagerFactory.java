/*
 * Lazily creates one shared LicenseManagerImpl on first request, using double-checked locking on
 * the class. Once the instance exists, the context passed on later calls is ignored.
 */
package com.melbenex.feature.license.licensemanager;

import android.content.Context;

public class LicenseManagerFactory {
    private static LicenseManager gInstance;

    public static LicenseManager getLicenseManager(Context context) {
        if (gInstance == null) {
            synchronized (LicenseManagerFactory.class) {
                if (gInstance == null) {
                    gInstance = new LicenseManagerImpl(context);
                }
            }
        }
        return gInstance;
    }
}
