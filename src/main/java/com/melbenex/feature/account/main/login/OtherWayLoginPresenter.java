/*
 * Runs the other-way login screen: it sends a verification code to a phone number or an email
 * address, and it logs in with a one-click token. Each request runs in a background task, and the
 * task's callback reports to the view. After a one-click login succeeds, the phone number is saved
 * for recovery and two settings are updated. Then either the view is asked to enable cloud, when
 * the caller passed isCloudEnabled, or a license query runs; either query outcome ends in
 * showOneClickLoginSuccess. Task references are kept so that onDeInit and onDropView can detach
 * their callbacks and cancel them, and every callback does nothing once getView() returns null.
 */
package com.melbenex.feature.account.main.login;

import android.content.Context;

import com.melbenex.data.local.sp.GlobalConfigController;
import com.melbenex.data.local.sp.UserConfigController;
import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.account.bean.ThinkAccountInfo;
import com.melbenex.feature.license.asynctask.QueryThinkLicenseAsyncTask;
import com.melbenex.feature.license.licensemanager.bean.LicenseInfos;
import com.melbenex.feature.main.business.asynctask.OneClickLoginWithTokenAsyncTask;
import com.melbenex.feature.main.business.asynctask.SendVerificationEmailAsyncTask;
import com.melbenex.feature.main.business.asynctask.SendVerificationPhoneNoAsyncTask;
import com.melbenex.feature.purchase.payment.ThinkLicenseController;
import com.melbenex.service.RefreshAllEncryptFilesMetaDataService;
import com.melbenex.util.AsyncTaskHighPriority;
import com.welvelix.common.ThLog;
import com.welvelix.common.track.EasyTracker;
import com.welvelix.common.ui.mvp.presenter.BasePresenter;

import java.io.IOException;

public class OtherWayLoginPresenter extends BasePresenter<OtherWayLoginContract.V> implements OtherWayLoginContract.P {
    private static final ThLog gDebug = ThLog.fromClass(OtherWayLoginPresenter.class);

    /**
     * Each field holds only the task most recently started for its request; starting another
     * replaces the reference without cancelling the earlier task.
     */
    private SendVerificationPhoneNoAsyncTask mSendVerificationPhoneNoAsyncTask;
    private SendVerificationEmailAsyncTask mSendVerificationEmailAsyncTask;
    private OneClickLoginWithTokenAsyncTask mOneClickLoginWithTokenAsyncTask;
    private QueryThinkLicenseAsyncTask mQueryThinkLicenseAsyncTask;
    /**
     * Written by oneClickLoginWithToken and read later in onOneClickLoginSuccess, so the choice
     * between enabling cloud and querying the license follows the latest login call.
     */
    private boolean mIsCloudEnabled;

    @Override
    protected void onDeInit() {
        if (mSendVerificationPhoneNoAsyncTask != null) {
            mSendVerificationPhoneNoAsyncTask.setSendVerificationPhoneNoCallback(null);
            mSendVerificationPhoneNoAsyncTask.cancel(true);
            mSendVerificationPhoneNoAsyncTask = null;
        }
        if (mSendVerificationEmailAsyncTask != null) {
            mSendVerificationEmailAsyncTask.setSendVerificationEmailCallback(null);
            mSendVerificationEmailAsyncTask.cancel(true);
            mSendVerificationEmailAsyncTask = null;
        }
        if (mOneClickLoginWithTokenAsyncTask != null) {
            mOneClickLoginWithTokenAsyncTask.setLoginAccountCallback(null);
            mOneClickLoginWithTokenAsyncTask.cancel(true);
            mOneClickLoginWithTokenAsyncTask = null;
        }
    }

    @Override
    protected void onDropView() {
        if (mQueryThinkLicenseAsyncTask != null) {
            mQueryThinkLicenseAsyncTask.setQueryThinkLicenseAsyncTaskListener(null);
            mQueryThinkLicenseAsyncTask.cancel(true);
            mQueryThinkLicenseAsyncTask = null;
        }
    }

    @Override
    public void sendVerificationPhoneNumber(String phoneNumber) {
        // The task needs the view's Context, so with no view attached the request is dropped
        // silently and the view gets no callback.
        OtherWayLoginContract.V view = getView();
        if (view == null) {
            return;
        }

        mSendVerificationPhoneNoAsyncTask  = new SendVerificationPhoneNoAsyncTask(view.getContext(), phoneNumber);
        mSendVerificationPhoneNoAsyncTask.setSendVerificationPhoneNoCallback(mSendVerificationPhoneNoCallback);
        // Like every task here, the callback is attached before execution so that the start
        // callback can reach the view.
        AsyncTaskHighPriority.executeParallel(mSendVerificationPhoneNoAsyncTask);
    }

    @Override
    public void sendVerificationEmail(String email) {
        OtherWayLoginContract.V view = getView();
        if (view == null) {
            return;
        }

        // The email request is sent with the BindAccount type.
        mSendVerificationEmailAsyncTask = new SendVerificationEmailAsyncTask(view.getContext(),
                email, SendVerificationEmailAsyncTask.SendVerificationEmailType.BindAccount);
        mSendVerificationEmailAsyncTask.setSendVerificationEmailCallback(mSendVerificationEmailCallback);
        AsyncTaskHighPriority.executeParallel(mSendVerificationEmailAsyncTask);
    }

    @Override
    public void oneClickLoginWithToken(String token, boolean isCloudEnabled) {
        OtherWayLoginContract.V view = getView();
        if (view == null) {
            return;
        }
        // Stored before the task starts, so the success callback sees this call's flag and not one
        // from an earlier login.
        mIsCloudEnabled = isCloudEnabled;
        mOneClickLoginWithTokenAsyncTask = new OneClickLoginWithTokenAsyncTask(view.getContext(), token);
        mOneClickLoginWithTokenAsyncTask.setLoginAccountCallback(mOneClickLoginCallback);
        AsyncTaskHighPriority.executeParallel(mOneClickLoginWithTokenAsyncTask);
    }

    @Override
    public void onLinkCloudDriveBack() {
        doQueryThinkLicenseAsyncTask();
    }

    /**
     * Builds a fresh query each time and overwrites mQueryThinkLicenseAsyncTask; no view means no
     * query and no final success callback.
     */
    private void doQueryThinkLicenseAsyncTask() {
        OtherWayLoginContract.V view = getView();
        if (view == null) return;
        mQueryThinkLicenseAsyncTask = new QueryThinkLicenseAsyncTask(view.getContext());
        mQueryThinkLicenseAsyncTask.setQueryThinkLicenseAsyncTaskListener(mQueryThinkLicenseAsyncTaskListener);
        AsyncTaskHighPriority.executeParallel(mQueryThinkLicenseAsyncTask);
    }

    /**
     * Maps the phone task's start, success and failure straight onto the view's shared
     * send-verification dialogs.
     */
    private final SendVerificationPhoneNoAsyncTask.SendVerificationPhoneNoCallback mSendVerificationPhoneNoCallback =
            new SendVerificationPhoneNoAsyncTask.SendVerificationPhoneNoCallback() {
                @Override
                public void onSendVerificationPhoneNoStart(String taskId) {
                    OtherWayLoginContract.V view = getView();
                    if (view == null) {
                        return;
                    }
                    view.showSendVerificationStartDialog(taskId);
                }

                @Override
                public void onSendVerificationPhoneNoSuccessfully(String phoneNo) {
                    OtherWayLoginContract.V view = getView();
                    if (view == null) {
                        return;
                    }
                    view.showSendVerificationSuccessfulResult();
                }

                @Override
                public void onSendVerificationPhoneNoUnsuccessfully(boolean isNetworkError, int errorCode) {
                    OtherWayLoginContract.V view = getView();
                    if (view == null) {
                        return;
                    }
                    view.showSendVerificationFailedResult(isNetworkError, errorCode);
                    // A network failure is only logged; any other failure is logged and also sent
                    // as a tracking event carrying the error code, for example "Error Code: 5".
                    if (isNetworkError) {
                        gDebug.d("Send phone number, no network");
                    } else {
                        gDebug.d("Send phone number, error. Error Code: " + errorCode);
                        EasyTracker.getInstance().sendEvent("send_email_error", EasyTracker.EventParamBuilder.value("Error Code: " + errorCode));
                    }
                }
            };

    /**
     * Same mapping as the phone callback; the returned email and verificationCode are not used
     * here.
     */
    private final SendVerificationEmailAsyncTask.SendVerificationEmailCallback mSendVerificationEmailCallback =
            new SendVerificationEmailAsyncTask.SendVerificationEmailCallback() {
                @Override
                public void onSendVerificationEmailStart(String taskId) {
                    OtherWayLoginContract.V view = getView();
                    if (view == null) {
                        return;
                    }
                    view.showSendVerificationStartDialog(taskId);
                }

                @Override
                public void onSendVerificationEmailSuccessfully(String email, String verificationCode) {
                    OtherWayLoginContract.V view = getView();
                    if (view == null) {
                        return;
                    }
                    view.showSendVerificationSuccessfulResult();
                }

                @Override
                public void onSendVerificationEmailUnsuccessfully(boolean isNetworkError, int errorCode) {
                    OtherWayLoginContract.V view = getView();
                    if (view == null) {
                        return;
                    }
                    view.showSendVerificationFailedResult(isNetworkError, errorCode);
                    if (isNetworkError) {
                        gDebug.d("Send email, no network");
                    } else {
                        gDebug.d("Send email, error. Error Code: " + errorCode);
                        EasyTracker.getInstance().sendEvent("send_email_error", EasyTracker.EventParamBuilder.value("Error Code: " + errorCode));
                    }
                }
            };

    /**
     * The account login has already succeeded when this runs, so success and failure both finish
     * with showOneClickLoginSuccess; the start callback does nothing.
     */
    private final QueryThinkLicenseAsyncTask.QueryThinkLicenseAsyncTaskListener mQueryThinkLicenseAsyncTaskListener = new QueryThinkLicenseAsyncTask.QueryThinkLicenseAsyncTaskListener() {
        @Override
        public void onQueryThinkLicenseStart(String userAccount) {

        }

        @Override
        public void onQueryThinkLicenseSuccess(LicenseInfos.ThinkLicenseInfo thinkLicenseInfo, LicenseInfos.ThinkLicenseInfo previousThinkLicenseInfo) {
            OtherWayLoginContract.V view = getView();
            if (view == null) {
                return;
            }
            // The entertainment settings are updated only when the query succeeds; a failed query
            // leaves them unchanged.
            initChinaEntertainmentSetting(view.getContext());
            view.showOneClickLoginSuccess();
        }

        @Override
        public void onQueryThinkLicenseFailed(Exception e) {
            OtherWayLoginContract.V view = getView();
            if (view == null) {
                return;
            }
            gDebug.e("onQueryThinkLicenseFailed" + e.getMessage(), e);
            // The failure is only logged, with the exception, before the flow finishes as a
            // success.
            view.showOneClickLoginSuccess();
        }
    };

    /**
     * Receives the result of oneClickLoginWithToken; on success it either hands off to cloud
     * enabling or runs the license query.
     */
    private final OneClickLoginWithTokenAsyncTask.OneClickLoginCallback mOneClickLoginCallback = new OneClickLoginWithTokenAsyncTask.OneClickLoginCallback() {
        @Override
        public void onOneClickLoginStart(String taskId) {
            OtherWayLoginContract.V view = getView();
            if (view == null) {
                return;
            }
            view.showOneClickLoginStart(taskId);
        }

        @Override
        public void onOneClickLoginSuccess(ThinkAccountInfo thinkAccountInfo) {
            OtherWayLoginContract.V view = getView();
            if (view == null) {
                return;
            }
            // The login page is closed before the settings are written, and the encrypted-file
            // refresh is started with the view's Context.
            view.quitOneClickLoginPage();
            RefreshAllEncryptFilesMetaDataService.startRefreshAccountToAllEncryptedFiles(view.getContext());
            EasyTracker.getInstance().sendEvent("phone_direct_login_success", new EasyTracker.EventParamBuilder().add("result", "success").build());
            // The account's phone number becomes the recovery number, phone recovery is switched
            // on, and the cloud-sync tip is allowed to show again.
            UserConfigController.INSTANCE.setRecoveryPhoneNumber(thinkAccountInfo.phoneNumber);
            GlobalConfigController.INSTANCE.setUsingPhoneForRecovery(true);
            GlobalConfigController.INSTANCE.setEnableCloudSyncTipNeverShow(false);
            if (mIsCloudEnabled) {
                view.startEnableCloud();
            } else {
                doQueryThinkLicenseAsyncTask();
            }
        }

        @Override
        public void onOneClickLoginFailed(Exception e) {
            OtherWayLoginContract.V view = getView();
            if (view == null) {
                return;
            }
            view.showOneClickLoginFailed(e);
            // The tracked result is chosen by exception type: an IOException gives
            // "login_failed_no_network", an API error with code 400 gives "login_error_400", and
            // anything else gives "login_unknown_error".
            if (e instanceof IOException) {
                EasyTracker.getInstance().sendEvent("phone_direct_login_error", new EasyTracker.EventParamBuilder().add("result", "login_failed_no_network").build());
            } else if (e instanceof ThinkAccountApiException) {
                ThinkAccountApiException apiException = (ThinkAccountApiException) e;
                EasyTracker.getInstance().sendEvent("phone_direct_login_error", new EasyTracker.EventParamBuilder().add("result", ("login_error_" + apiException.getErrorCode())).build());
            } else {
                EasyTracker.getInstance().sendEvent("phone_direct_login_error", new EasyTracker.EventParamBuilder().add("result", "login_unknown_error").build());
            }
        }
    };


    private void initChinaEntertainmentSetting(Context context){
        // A pro license hides the discovery game and any other license shows it; the news tab is
        // always set to shown.
        boolean isProLicense = ThinkLicenseController.getInstance(context).isProLicense();
        GlobalConfigController.INSTANCE.setHiddenDiscoveryGame(isProLicense);
        GlobalConfigController.INSTANCE.setHiddenNewsTab(false);
    }
}
