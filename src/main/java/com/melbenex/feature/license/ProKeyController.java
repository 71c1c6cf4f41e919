/*
 * Manages a separate Pro Key companion package. It detects whether that package is installed by
 * opening a package context for it, and turns its launcher icon on or off through the
 * PackageManager. checkLicense builds one LicenseChecker on first use and keeps it until deInit,
 * then checks the first Google account on the device. The inner callback confirms or refunds the
 * Pro Key license with ThinkPurchaseController before it reports an outcome to the caller's
 * CheckLicenseCallback.
 */
package com.melbenex.feature.license;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.melbenex.constants.PlayApiConstants;
import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.account.bean.ThinkAccountInfo;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.welvelix.common.ThLog;
import com.welvelix.common.track.EasyTracker;

import java.io.IOException;

public class ProKeyController {
    /**
     * Package name probed by getProKeyContext; every static helper here reaches the Pro Key app
     * through it.
     */
    public static final String PRO_KEY_PACKAGE_NAME = "com.welvelix.galleryvault.key";
    /**
     * Fully qualified launcher activity inside the Pro Key package; showProKeyIcon enables it by
     * this name.
     */
    private static final String PRO_LAUNCHER_ACTIVITY = "com.welvelix.galleryvault.key.GalleryVaultProKeyActivity";

    /**
     * Outcome passed to onCheckComplete: ALLOW and NOT_ALLOW follow a definite licensing answer,
     * UNKNOWN a RETRY answer or an application error.
     */
    public enum ProKeyCheckResult {
        UNKNOWN,
        ALLOW,
        NOT_ALLOW
    }

    // Placeholder salt for the license obfuscator
    private static final byte[] SALT = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private static final ThLog gDebug = ThLog.createCommonLogger(
            ThLog.getDecryptedLogTag("371D002F3A1E3508011B16300B1A021D"));

    private Context mAppContext;
    /**
     * Created on the first checkLicense call and reused by later calls until deInit destroys it.
     */
    private LicenseChecker mLicenseChecker;

    public ProKeyController(Context appContext) {
        // Stores the application context rather than the caller's, so a short-lived caller is not
        // held by this object.
        mAppContext = appContext.getApplicationContext();
    }

    public void init() {

    }

    public void deInit() {
        // Destroys the checker and clears the field, so the next checkLicense builds a fresh one;
        // a second call does nothing.
        if (mLicenseChecker != null) {
            mLicenseChecker.onDestroy();
            mLicenseChecker = null;
        }
    }

    /**
     * Checks the calling app's own package, not the Pro Key package. The icon counts as hidden
     * when no launch intent resolves or its component is explicitly disabled; a null context gives
     * false.
     */
    public static boolean isProAppIconHidden(Context context) {
        if (context == null) {
            return false;
        }

        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            return true;
        }
        ComponentName componentName = launchIntent.getComponent();
        int state = pm.getComponentEnabledSetting(componentName);
        return state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    /**
     * Disables the launcher component found through the Pro Key package's launch intent. It
     * returns true also when no launch intent resolves, treating the icon as already hidden, and
     * returns false only for a null context.
     */
    private static boolean hideProKeyIconWithProKeyContext(Context proKeyContext) {
        if (proKeyContext != null) {
            PackageManager pm = proKeyContext.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(proKeyContext.getPackageName());
            if (launchIntent == null) {
                return true;
            }
            ComponentName componentName = launchIntent.getComponent();
            // DONT_KILL_APP keeps the Pro Key process running while its component state changes.
            pm.setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            return true;
        }
        return false;
    }

    /**
     * 隐藏 Pro Key Launcher
     */
    public static boolean hideProKeyIcon(Context context) {
        // Returns false when the Pro Key package is not installed.
        Context proKeyContext = getProKeyContext(context);
        if (proKeyContext != null) {
            return hideProKeyIconWithProKeyContext(proKeyContext);
        }
        return false;
    }

    public static boolean showProKeyIcon(Context context) {
        Context proKeyContext = getProKeyContext(context);
        if (proKeyContext == null) {
            return false;
        }
        PackageManager pm = proKeyContext.getPackageManager();
        // Names the launcher activity directly instead of resolving it through a launch intent as
        // hiding does, because a disabled launcher no longer resolves as one.
        pm.setComponentEnabledSetting(new ComponentName(proKeyContext, PRO_LAUNCHER_ACTIVITY),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        return true;
    }

    public static boolean isProKeyInstalled(Context context) {
        return getProKeyContext(context) != null;
    }

    /**
     * Returns a context for the Pro Key package, or null when it is not installed;
     * isProKeyInstalled and the icon helpers rely on null meaning absent.
     */
    public static Context getProKeyContext(Context context) {
        try {
            return context.createPackageContext(PRO_KEY_PACKAGE_NAME,
                    Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String getDeviceId(ContentResolver contentResolver) {
        // Reads the device's ANDROID_ID, which ties the license policy's cached data to this
        // device.
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
    }

    /**
     * Reports exactly one outcome to the callback: Pro Key not installed, no Google account, or
     * onCheckComplete from the licensing callback.
     */
    public void checkLicense(CheckLicenseCallback checkLicenseCallback, ThinkAccountInfo thinkAccountInfo) {
        Context proKeyContext = getProKeyContext(mAppContext);
        if (proKeyContext == null) {
            checkLicenseCallback.onProKeyNotInstalled();
            return;
        }
        if (mLicenseChecker == null) {
            String deviceId = getDeviceId(mAppContext.getContentResolver());

            // The checker binds to the licensing service through the Pro Key context and verifies
            // responses with the Pro Key public key. The policy stores its state under the main
            // app's package name and device id.
            mLicenseChecker = new LicenseChecker(proKeyContext,
                    new ServerManagedPolicy(mAppContext, new AESObfuscator(SALT, mAppContext.getPackageName(), deviceId)),
                    PlayApiConstants.BASE64_PUBLIC_KEY_PRO_KEY);
        }

        gDebug.d("Do Play License Check");
        // Only the first account returned is used; with no Google accounts the name stays null and
        // no license check is made.
        Account[] accounts = getGoogleAccounts(mAppContext);
        String primaryGooglePlayAccount = null;
        if (accounts.length > 0) {
            primaryGooglePlayAccount = accounts[0].name;
        }
        if (!TextUtils.isEmpty(primaryGooglePlayAccount)) {
            mLicenseChecker.checkAccess(new GVLicenseCheckerCallback(checkLicenseCallback, thinkAccountInfo, primaryGooglePlayAccount));
        } else {
            checkLicenseCallback.onNoGooglePlayAccount();
        }
    }

    public static Account[] getGoogleAccounts(Context context) {
        // Lists accounts of type com.google; the array is empty when there are none.
        return AccountManager.get(context).getAccountsByType("com.google");
    }

    /**
     * Receives checkLicense outcomes. In onCheckComplete, succeed tells whether the follow-up
     * confirm or refund call on the server reported success, and it is false for UNKNOWN.
     */
    public interface CheckLicenseCallback {
        void onProKeyNotInstalled();

        void onNoGooglePlayAccount();

        void onCheckComplete(ProKeyCheckResult checkResult, boolean succeed);
    }

    /**
     * Turns licensing answers into server updates: allow confirms the Pro Key license with the
     * saved account and Play account name, a definite refusal refunds it, and other answers report
     * UNKNOWN directly.
     */
    private class GVLicenseCheckerCallback implements LicenseCheckerCallback {

        private CheckLicenseCallback mCheckLicenseCallback;
        private ThinkAccountInfo mThinkAccountInfo;
        private String mPrimaryGooglePlayAccount;

        private GVLicenseCheckerCallback(CheckLicenseCallback checkLicenseCallback,
                                         ThinkAccountInfo thinkAccountInfo, String primaryGooglePlayAccount) {
            mCheckLicenseCallback = checkLicenseCallback;
            mThinkAccountInfo = thinkAccountInfo;
            mPrimaryGooglePlayAccount = primaryGooglePlayAccount;
        }

        private void upgrade(ProKeyCheckResult checkResult) {
            gDebug.d("upgrade, checkResult: " + checkResult);
            boolean succeeded = false;
            // With no account info no server call is made and succeeded stays false, though the
            // check result is still reported.
            if (mThinkAccountInfo != null) {
                try {
                    succeeded = ThinkPurchaseController
                            .getInstance(mAppContext).confirmProKeyLicense(mThinkAccountInfo, mPrimaryGooglePlayAccount);
                } catch (ThinkAccountApiException | IOException e) {
                    gDebug.e(e);
                }
            }

            mCheckLicenseCallback.onCheckComplete(checkResult, succeeded);
        }

        @Override
        public void allow(int policyReason) {
            final String reason = String.valueOf(policyReason);
            gDebug.d("[allow] policyReason: " + reason);

            // Records the allow reason code as a tracking event before the server update.
            EasyTracker.getInstance().sendEvent(
                "pro_key_license_allow",
                new EasyTracker.EventParamBuilder()
                    .add("reason", reason)
                    .build());

            upgrade(ProKeyCheckResult.ALLOW);
        }

        private void block() {
            gDebug.d("block");
            boolean succeeded = false;
            if (mThinkAccountInfo != null) {
                try {
                    succeeded = ThinkPurchaseController
                            .getInstance(mAppContext).refundProKeyLicense(mThinkAccountInfo);
                } catch (ThinkAccountApiException | IOException e) {
                    gDebug.e(e);
                }
            }

            mCheckLicenseCallback.onCheckComplete(ProKeyCheckResult.NOT_ALLOW, succeeded);
        }

        @Override
        public void dontAllow(int policyReason) {
            final String reason = String.valueOf(policyReason);
            gDebug.d("[dontAllow] policyReason: " + reason);

            // RETRY means the answer could not be determined, so no refund is attempted and the
            // result is UNKNOWN; any other refusal reason leads to the refund path.
            if (policyReason == Policy.RETRY) {
                mCheckLicenseCallback.onCheckComplete(ProKeyCheckResult.UNKNOWN, false);
            } else {
                EasyTracker.getInstance().sendEvent(
                    "pro_key_license_not_allow",
                    new EasyTracker.EventParamBuilder()
                        .add("reason", reason)
                        .build());

                gDebug.e("LicenseCheck: [NotAllow] PolicyReason: Policy.NOT_LICENSED");
                block();
            }
        }

        @Override
        public void applicationError(int errorCode) {
            gDebug.e("applicationError, errorCode: " + errorCode);
            // Errors reported by the licensing library end as UNKNOWN with no server call.
            mCheckLicenseCallback.onCheckComplete(ProKeyCheckResult.UNKNOWN, false);
        }
    }

}
