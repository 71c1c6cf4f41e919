/*
 * Drives license checks for the main screen and publishes their results through three LiveData
 * streams: prompts to show (ProStatus), the progress of a foreground pro-key check, and license
 * downgrade notices. checkLicense is the entry point. Depending on login state, an installed pro
 * key and the cached license, it either runs a foreground pro-key check or starts a background
 * check and then decides on a purchase-confirmation prompt, an account lookup or the free-trial
 * page. As a lifecycle observer it is registered with EventBus between ON_START and ON_STOP so it
 * hears license status changes. The constructor initializes the LicenseManager, and release
 * de-initializes it.
 */
package com.melbenex.feature.main;

import android.content.Context;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.melbenex.MainApplication;
import com.melbenex.data.local.sp.GlobalConfigController;
import com.melbenex.data.remote.sp.RemoteConfigController;
import com.melbenex.feature.account.ThinkAccountController;
import com.melbenex.feature.account.bean.ThinkAccountInfo;
import com.melbenex.feature.license.ProKeyController;
import com.melbenex.feature.license.ThinkPurchaseController;
import com.melbenex.feature.license.licensemanager.LicenseManager;
import com.melbenex.feature.license.licensemanager.LicenseManagerFactory;
import com.melbenex.feature.license.licensemanager.bean.LicenseInfos;
import com.melbenex.feature.license.licensemanager.bean.LicenseType;
import com.melbenex.feature.purchase.payment.ThinkLicenseController;
import com.melbenex.util.CommonUtils;
import com.welvelix.common.ThLog;
import com.welvelix.common.business.ManagedTask;
import com.welvelix.common.business.TaskManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class MainProHelper implements LifecycleEventObserver {

    private static final ThLog gDebug = ThLog.fromClass(MainProHelper.class);

    private static final String TASK_ID_CHECK_PRO_KEY_FOREGROUNDED = "check_pro_key_foregrounded";
    /**
     * One task object is reused for every foreground check; TaskManager reads its isChecking flag
     * through isTaskPerforming.
     */
    private final MainProHelper.CheckProKeyAfterLoginManagedTask mCheckProKeyAfterLoginManagedTask = new CheckProKeyAfterLoginManagedTask();

    private final MutableLiveData<ProStatus> mProStatus = new MutableLiveData<>();
    private final MutableLiveData<ICheckProKeyForegroundedStatus> mCheckProKeyForegroundedStatus
            = new MutableLiveData<>();
    private final MutableLiveData<DowngradeInfo> mDowngradeInfo = new MutableLiveData<>();

    private final LicenseManager mLicenseManager;

    private final ThinkLicenseController mThinkLicenseController;

    public MainProHelper() {
        // The init here is paired with deInit in release; this one manager serves every check
        // below.
        mLicenseManager = LicenseManagerFactory.getLicenseManager(getContext());
        mLicenseManager.init();
        mThinkLicenseController = ThinkLicenseController.getInstance(getContext());
    }

    public LiveData<ProStatus> getProStatus() {
        return mProStatus;
    }

    public LiveData<ICheckProKeyForegroundedStatus> getCheckProKeyForegroundedStatus() {
        return mCheckProKeyForegroundedStatus;
    }

    public LiveData<DowngradeInfo> getDowngradeInfo() {
        return mDowngradeInfo;
    }

    /**
     * Calls LiveData.setValue, so it must run on the main thread, and new Handler() binds to the
     * calling thread's looper. The steps run in a fixed order: the login-for-key prompt, the
     * foreground pro-key check, then the background check followed by the purchase or account
     * branch and the trial page.
     */
    public void checkLicense() {
        if (mLicenseManager.shouldAskUserToLoginForProKey()) {
            // Posted after 2000 ms; nothing else in this method runs in this case.
            new Handler().postDelayed(() -> mProStatus.setValue(ProStatus.LOGIN_FOR_PRO_KEY), 2000);
            return;
        }

        com.melbenex.feature.license.licensemanager.bean.LicenseInfos.ThinkLicenseInfo currentLicenseInfo = mThinkLicenseController.getCachedLicenseInfo();
        ThinkAccountInfo accountInfo = ThinkAccountController.getInstance(getContext()).getSavedAccountInfo();
        // A null cached license counts as not lifetime, so an installed key with a logged-in
        // account and no cached license also takes the foreground path.
        if (ProKeyController.isProKeyInstalled(getContext()) && accountInfo != null && (currentLicenseInfo == null || currentLicenseInfo.getLicenseType() != LicenseType.ProLifetime)) {
            // 当本地检测发现pro key仍然安装，并且licenseType不是ProLifetime,则在前台检测pro key
            gDebug.d("Pro key installed, licenseType is not ProLifetime, user has logged in, check pro key foregrounded.");
            checkProKeyForegrounded();
            return;
        }

        // Passes false; testLicense calls the same manager method with true.
        checkLicenseInfoBackground();

        boolean showBuyConfirmPrompt = false;

        // For a lifetime holder, any confirmed in-app purchase is only consumed; this branch
        // raises no prompt.
        if (currentLicenseInfo != null && currentLicenseInfo.getLicenseType() == LicenseType.ProLifetime) {
            mLicenseManager.consumeConfirmedProInAppPurchaseIfNeeded();
        } else if (mLicenseManager.hasUnconfirmedCachedProPurchase()) {
            if (accountInfo == null) {
                gDebug.d("Check has InAppLicense Purchased, ask user to  ");
                mProStatus.setValue(ProStatus.LOGIN_FOR_CONFIRM_PRO_IN_APP);
                showBuyConfirmPrompt = true;
            } else if (currentLicenseInfo == null || !currentLicenseInfo.isProLicense()) {
                gDebug.d("Check has InAppLicense Purchased, ask user to  ");
                mProStatus.setValue(ProStatus.CONFIRM_PRO_IN_APP);
                showBuyConfirmPrompt = true;
            }
        } else {
            // Exactly one recovery channel is queried, chosen by isUsingPhoneForRecovery, and only
            // when that channel's own should-query flag is set; results arrive through callbacks
            // after this method returns.
            if (GlobalConfigController.INSTANCE.isUsingPhoneForRecovery() && GlobalConfigController.INSTANCE.isShouldQueryPhoneLicenseStatus()) {
                checkProLicenseByAccountPhoneForeground();
            }
            if (!GlobalConfigController.INSTANCE.isUsingPhoneForRecovery() && GlobalConfigController.INSTANCE.isShouldQueryEmailLicenseStatus()) {
                checkProLicenseByAccountEmailForeground();
            }
        }
        // The trial page is skipped whenever a confirm prompt was just posted. Each time the page
        // is shown, the stored counter grows by one, and that counter feeds the maximum-shows gate
        // in shouldShowGetFreePlayIabTrialPage.
        if (!showBuyConfirmPrompt && shouldShowGetFreePlayIabTrialPage(getContext(), currentLicenseInfo)) {
            mProStatus.setValue(ProStatus.SHOW_GET_FREE_PLAY_IAB_TRIAL_PAGE);
            GlobalConfigController.INSTANCE.setTimesOfShowFreeIabTrialPage(GlobalConfigController.INSTANCE.getTimesOfShowFreeIabTrialPage() + 1);
        }
    }

    public void release() {
        mLicenseManager.deInit();
    }

    public void checkProKeyForegrounded() {
        // Set before the task is reported as started, so TaskManager never sees it idle while the
        // check runs; both callbacks clear it before they publish a result.
        mCheckProKeyAfterLoginManagedTask.isChecking = true;
        mCheckProKeyForegroundedStatus.setValue(new ICheckProKeyForegroundedStatus.Start(TASK_ID_CHECK_PRO_KEY_FOREGROUNDED));
        TaskManager.getInstance().reportTaskStarted(TASK_ID_CHECK_PRO_KEY_FOREGROUNDED, mCheckProKeyAfterLoginManagedTask);
        mLicenseManager.checkProKeyForegrounded(new LicenseManager.CheckProKeyForegroundedCallback() {

            @Override
            public void onCheckSuccess() {
                mCheckProKeyAfterLoginManagedTask.isChecking = false;
                mCheckProKeyForegroundedStatus.setValue(new ICheckProKeyForegroundedStatus.Success());
            }

            @Override
            public void onCheckFailed(boolean proKeyNotAllowed) {
                mCheckProKeyAfterLoginManagedTask.isChecking = false;
                mCheckProKeyForegroundedStatus.setValue(new ICheckProKeyForegroundedStatus.Failure(proKeyNotAllowed));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLicenseStatusChangedEvent(ThinkLicenseController.LicenseStatusChangedEvent event) {
        // EventBus delivers this on the main thread, as setValue requires; a zero flag publishes
        // nothing.
        int downgradedFlag = mThinkLicenseController.getLicenseDowngradedFlag();
        if (downgradedFlag != 0) {
            mDowngradeInfo.setValue(new DowngradeInfo(downgradedFlag));
        }
    }

    public void testLicense() {
        mLicenseManager.checkLicenseIfNeeded(true);
    }

    private void handleStartState() {
        // Reads the flag before registering, so a downgrade that happened while the screen was
        // stopped is still shown on the next start.
        int downgradedFlag = mThinkLicenseController.getLicenseDowngradedFlag();
        if (downgradedFlag != 0) {
            mDowngradeInfo.setValue(new DowngradeInfo(downgradedFlag));
        }
        EventBus.getDefault().register(this);
    }

    private void handleStopState() {
        EventBus.getDefault().unregister(this);
    }

    private void checkLicenseInfoBackground() {
        mLicenseManager.checkLicenseIfNeeded(false);
    }

    private boolean shouldShowGetFreePlayIabTrialPage(Context context, com.melbenex.feature.license.licensemanager.bean.LicenseInfos.ThinkLicenseInfo currentLicense) {
        // Returns false at the first gate that fails: a pro license, a disabled trial, the remote
        // switch off, too few launches, too many shows, an unsupported payment region, or too few
        // launches since the user last declined.
        boolean isCurrentProLicense = currentLicense != null && currentLicense.isProLicense();
        if (isCurrentProLicense) {
            return false;
        }

        ThinkLicenseController licenseController = ThinkLicenseController.getInstance(context);
        boolean shouldDisableIabTrial = licenseController.shouldDisableIabFreeTrial();
        if (shouldDisableIabTrial) {
            return false;
        }

        int openCount = GlobalConfigController.INSTANCE.getLaunchTimes();
        boolean enable = RemoteConfigController.INSTANCE.isShowPlayIabFreeTrialTipEnabled();
        // These remote values are narrowed to int by cast.
        int minOpenCount = (int) RemoteConfigController.INSTANCE.getShowPlayIabTrialTipMinOpenCount();
        int timesOfShow = GlobalConfigController.INSTANCE.getTimesOfShowFreeIabTrialPage();
        int maxTimesOfShow = (int) RemoteConfigController.INSTANCE.getShowPlayIabTrialTipMaxShowTimes();

        ThinkPurchaseController purchaseController = ThinkPurchaseController.getInstance(context);
        boolean paymentNotSupport = purchaseController.isPlayPurchaseNotSupportedRegion(CommonUtils.getRegion(context));
        if (!enable || openCount < minOpenCount ||
                timesOfShow >= maxTimesOfShow
                || paymentNotSupport) {
            return false;
        }
        int openCountInterval = (int) RemoteConfigController.INSTANCE.getShowPlayIabTrialPageOpenCountInterval();
        int lastFreeIabTrialPageOpenCount = GlobalConfigController.INSTANCE.getOpenCountOfLastNegativeChoiceOfFreeIabTrialPage();
        // Requires at least openCountInterval launches since the last decline. With an interval of
        // 5 and a decline at launch 7, launch 10 gives 3 and returns false, while launch 12 gives
        // 5 and returns true.
        return !(openCount - lastFreeIabTrialPageOpenCount < openCountInterval);
    }

    private void checkProLicenseByAccountPhoneForeground() {
        // Only a positive result leads to any action; a failed query is only logged.
        mLicenseManager.checkProLicenseByAccountPhoneForegrounded(new LicenseManager.CheckProLicenseByAccountCallback() {
            @Override
            public void onQueryProLicenseFinished(boolean hasProLicense) {
                gDebug.d("onQueryProLicense By Account Phone Finished");
                if (hasProLicense) {
                    handleIfUseHasProLicense();
                }
            }

            @Override
            public void onQueryProLicenseFailed() {
                gDebug.d("onCheckInAppLicenseFailed");
            }
        });
    }


    private void checkProLicenseByAccountEmailForeground() {
        // Handled the same way as the phone variant; only the manager method called differs.
        mLicenseManager.checkProLicenseByAccountEmailForegrounded(new LicenseManager.CheckProLicenseByAccountCallback() {
            @Override
            public void onQueryProLicenseFinished(boolean hasProLicense) {
                gDebug.d("onQueryProLicense By Account Email Finished");
                if (hasProLicense) {
                    handleIfUseHasProLicense();
                }
            }

            @Override
            public void onQueryProLicenseFailed() {
                gDebug.d("onCheckInAppLicenseFailed");
            }
        });
    }

    private void handleIfUseHasProLicense() {
        // Waits 1000 ms, then reads the account and the cached license afresh, so a login or a
        // lifetime license gained in the meantime suppresses the prompt.
        new Handler().postDelayed(() -> {
            ThinkAccountInfo accountInfo = ThinkAccountController.getInstance(getContext()).getSavedAccountInfo();
            com.melbenex.feature.license.licensemanager.bean.LicenseInfos.ThinkLicenseInfo currentLicenseInfo = mThinkLicenseController.getCachedLicenseInfo();
            if (accountInfo == null && (currentLicenseInfo == null || currentLicenseInfo.getLicenseType() != LicenseType.ProLifetime)) {
                gDebug.d("Check has pro license by email, ask user to login ");
                mProStatus.setValue(ProStatus.LOGIN_FOR_REFRESH_PRO_LICENSE);
            }
        }, 1000);
    }

    private Context getContext() {
        // Uses the application context, so this helper holds no reference to an Activity.
        return MainApplication.Companion.getApplication();
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // Only ON_START and ON_STOP are acted on; every other event is ignored.
        if (event == Lifecycle.Event.ON_START) {
            handleStartState();
        } else if (event == Lifecycle.Event.ON_STOP) {
            handleStopState();
        }
    }



    /**
     * Prompt requests posted to getProStatus observers; LOGIN_FOR_REFRESH_PRO_LICENSE comes from
     * the delayed account-lookup handling, and the rest come from checkLicense.
     */
    public enum ProStatus {
        LOGIN_FOR_PRO_KEY,
        LOGIN_FOR_CONFIRM_PRO_IN_APP,
        LOGIN_FOR_REFRESH_PRO_LICENSE,
        CONFIRM_PRO_IN_APP,
        SHOW_GET_FREE_PLAY_IAB_TRIAL_PAGE
    }

    /**
     * Carries the non-zero downgrade flag read from ThinkLicenseController to observers of
     * getDowngradeInfo.
     */
    public static class DowngradeInfo {
        private final int downgradedFlag;

        public DowngradeInfo(int downgradedFlag) {
            this.downgradedFlag = downgradedFlag;
        }

        public int getDowngradedFlag() {
            return downgradedFlag;
        }
    }

    /**
     * Progress values for one foreground pro-key check: Start carries the TaskManager task id, and
     * Success or Failure follows from the manager callback.
     */
    public interface ICheckProKeyForegroundedStatus {
        class Start implements ICheckProKeyForegroundedStatus {
            private final String taskId;

            public Start(String taskId) {
                this.taskId = taskId;
            }

            public String getTaskId() {
                return taskId;
            }
        }

        class Success implements ICheckProKeyForegroundedStatus {
        }

        class Failure implements ICheckProKeyForegroundedStatus {
            private final boolean proKeyNotAllowed;

            public Failure(boolean proKeyNotAllowed) {
                this.proKeyNotAllowed = proKeyNotAllowed;
            }

            public boolean isProKeyNotAllowed() {
                return proKeyNotAllowed;
            }
        }
    }

    /**
     * Lets TaskManager ask whether the foreground pro-key check is still running.
     */
    private static class CheckProKeyAfterLoginManagedTask implements ManagedTask {
        boolean isChecking = false;

        @Override
        public boolean isTaskPerforming() {
            return isChecking;
        }
    }

}
