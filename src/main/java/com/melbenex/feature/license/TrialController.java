/*
 * Decides whether free trials are allowed from remote config, login state and the cached license.
 * isFreeTrialAllowed checks the remote switch first. It then allows a trial for a logged-out user
 * or one with no cached license, and for a free license only until a trial license has been
 * created. isPlayIabFreeTrialAllowed needs its own switch and a license that is not Pro.
 */
package com.melbenex.feature.license;

import android.content.Context;

import com.melbenex.data.remote.sp.RemoteConfigController;
import com.melbenex.feature.account.ThinkAccountController;
import com.melbenex.feature.license.licensemanager.bean.LicenseInfos;
import com.melbenex.feature.purchase.payment.ThinkLicenseController;

public class TrialController {

    /**
     * 是否允许试用
     *
     */
    public static boolean isFreeTrialAllowed(Context context) {

        // 是否开启
        boolean enabled = RemoteConfigController.INSTANCE.isFreeTrialEnabled();
        if (!enabled) {
            return false;
        }

        // 是否登录
        ThinkAccountController thinkAccountController = ThinkAccountController.getInstance(context);
        if (thinkAccountController.getSavedAccountInfo() == null) {
            return true;
        }

        ThinkLicenseController thinkLicenseController = ThinkLicenseController.getInstance(context);
        LicenseInfos.ThinkLicenseInfo thinkLicenseInfo = thinkLicenseController.getCachedLicenseInfo();
        if (thinkLicenseInfo == null) {
            return true;
        } else if (thinkLicenseInfo instanceof LicenseInfos.FreeThinkLicenseInfo) {
            return !((LicenseInfos.FreeThinkLicenseInfo) thinkLicenseInfo).isTrialLicenseCreated;
        }

        // Any cached license type other than the free one rules out a trial.
        return false;
    }


    /**
     * 是否允许 Google 试用
     */
    public static boolean isPlayIabFreeTrialAllowed(Context context) {
        if (!RemoteConfigController.INSTANCE.isPlayIabFreeTrialEnabled()) {
            return false;
        }
        ThinkLicenseController thinkLicenseController = ThinkLicenseController.getInstance(context);
        return !thinkLicenseController.isProLicense();
    }
}
