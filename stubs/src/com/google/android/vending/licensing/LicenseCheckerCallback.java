// Stand-in for Google Play Licensing (LVL) LicenseCheckerCallback (com.google.android.vending.licensing), which no registry serves.
package com.google.android.vending.licensing;

/**
 * The result of {@link LicenseChecker#checkAccess}; the reasons are {@link Policy} values.
 */
public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
