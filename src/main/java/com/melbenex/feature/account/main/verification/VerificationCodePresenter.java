/*
 * Drives a verification-code login screen: it sends a code by SMS or email, logs in with that
 * code, then queries the license before telling the view that login succeeded. A login call
 * records whether cloud sync should be enabled, and a successful login either asks the view to
 * link Google Drive, with onLinkCloudDriveBack resuming the flow, or queries the license at once.
 * Login and the license query are reported to TaskManager as one task under a shared id, which is
 * stopped on login failure or on either license outcome. Most callbacks return early when the view
 * is gone, and onDeInit and onDropView detach and cancel the running tasks.
 */
package com.melbenex.feature.account.main.verification;

import android.content.Context;
import android.text.TextUtils;

import com.melbenex.data.local.sp.GlobalConfigController;
import com.melbenex.data.local.sp.UserConfigController;
import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.account.bean.ThinkAccountInfo;
import com.melbenex.feature.license.asynctask.QueryThinkLicenseAsyncTask;
import com.melbenex.feature.license.licensemanager.bean.LicenseInfos;
import com.melbenex.feature.main.business.asynctask.LoginAccountAsyncTask;
import com.melbenex.feature.main.business.asynctask.SendVerificationEmailAsyncTask;
import com.melbenex.feature.main.business.asynctask.SendVerificationPhoneNoAsyncTask;
import com.melbenex.feature.purchase.payment.ThinkLicenseController;
import com.melbenex.service.RefreshAllEncryptFilesMetaDataService;
import com.melbenex.util.AsyncTaskHighPriority;
import com.welvelix.common.ThLog;
import com.welvelix.common.business.ManagedTask;
import com.welvelix.common.business.TaskManager;
import com.welvelix.common.track.EasyTracker;
import com.welvelix.common.ui.mvp.presenter.BasePresenter;

import java.io.IOException;

public class VerificationCodePresenter extends BasePresenter<VerificationCodeContract.V> implements VerificationCodeContract.P {

    private static final ThLog gDebug = ThLog.fromClass(VerificationCodePresenter.class);

    /**
     * Each task field keeps the last started task so its callback can be detached and the task
     * cancelled on teardown; starting a new request overwrites the field.
     */
    private SendVerificationEmailAsyncTask mSendVerificationEmailAsyncTask;
    private SendVerificationPhoneNoAsyncTask mSendVerificationPhoneNoAsyncTask;
    private LoginAccountAsyncTask mLoginAccountAsyncTask;
    private QueryThinkLicenseAsyncTask mQueryThinkLicenseAsyncTask;
    /**
     * One id covers both the login step and the following license query, so the view's progress
     * dialog and TaskManager see them as a single operation.
     */
    private static final String TASK_ID_LOGIN_VERIFY_AND_QUERY_LICENSE = "login_and_query_license";

    /**
     * Written by the login methods and read only in onLoginAccountSuccess to choose between
     * linking a cloud drive first or querying the license directly.
     */
    private boolean mIsEnableCloudSyncAfterLogin;

    @Override
    protected void onDeInit() {
        if (mSendVerificationEmailAsyncTask != null) {
            mSendVerificationEmailAsyncTask.setSendVerificationEmailCallback(null);
            mSendVerificationEmailAsyncTask.cancel(true);
            mSendVerificationEmailAsyncTask = null;
        }
        if (mSendVerificationPhoneNoAsyncTask != null) {
            mSendVerificationPhoneNoAsyncTask.setSendVerificationPhoneNoCallback(null);
            mSendVerificationPhoneNoAsyncTask.cancel(true);
            mSendVerificationPhoneNoAsyncTask = null;
        }
        if (mLoginAccountAsyncTask != null) {
            mLoginAccountAsyncTask.setLoginAccountCallback(null);
            mLoginAccountAsyncTask.cancel(true);
            mLoginAccountAsyncTask = null;
        }
    }

    @Override
    protected void onDropView() {
        // Cancels the license query when the view goes away, since every step after it only
        // updates the view.
        if (mQueryThinkLicenseAsyncTask != null) {
            mQueryThinkLicenseAsyncTask.setQueryThinkLicenseAsyncTaskListener(null);
            mQueryThinkLicenseAsyncTask.cancel(true);
            mQueryThinkLicenseAsyncTask = null;
        }
    }

    @Override
    public void sendVerificationPhoneNumber(String phoneNumber) {
        // Nothing is started without a view, because the task is built from the view's Context.
        VerificationCodeContract.V v = getView();
        if (v == null) {
            return;
        }
        mSendVerificationPhoneNoAsyncTask = new SendVerificationPhoneNoAsyncTask(v.getContext(), phoneNumber);
        mSendVerificationPhoneNoAsyncTask.setSendVerificationPhoneNoCallback(mSendVerificationPhoneNoCallback);
        AsyncTaskHighPriority.executeParallel(mSendVerificationPhoneNoAsyncTask);
    }

    @Override
    public void sendVerificationEmail(String email) {
        VerificationCodeContract.V v = getView();
        if (v == null) {
            return;
        }
        mSendVerificationEmailAsyncTask = new SendVerificationEmailAsyncTask(v.getContext(), email, SendVerificationEmailAsyncTask.SendVerificationEmailType.BindAccount);
        mSendVerificationEmailAsyncTask.setSendVerificationEmailCallback(mSendVerificationEmailCallback);
        AsyncTaskHighPriority.executeParallel(mSendVerificationEmailAsyncTask);
    }

    @Override
    public void onLinkCloudDriveBack() {
        doQueryThinkLicenseAsyncTask();
    }

    @Override
    public void loginEmailAccount(boolean isEnableCloud, String email, String verificationCode) {
        VerificationCodeContract.V v = getView();
        if (v == null) {
            return;
        }
        //从之前发送邮件或者短信获取验证码界面记录的 是否需要开启云同步
        mIsEnableCloudSyncAfterLogin = isEnableCloud;
        // Email login fills the email and code arguments and leaves the two phone arguments null;
        // the phone login below does the reverse.
        mLoginAccountAsyncTask = new LoginAccountAsyncTask(v.getContext(), email, verificationCode, null, null);
        mLoginAccountAsyncTask.setLoginAccountCallback(mLoginAccountCallback);
        AsyncTaskHighPriority.executeParallel(mLoginAccountAsyncTask);
    }

    @Override
    public void loginPhoneNoAccount(boolean isEnableCloud, String phoneNumber, String verificationCode) {
        VerificationCodeContract.V v = getView();
        if (v == null) {
            return;
        }
        //从之前发送邮件或者短信获取验证码界面记录的 是否需要开启云同步
        mIsEnableCloudSyncAfterLogin = isEnableCloud;
        mLoginAccountAsyncTask = new LoginAccountAsyncTask(v.getContext(), null, null, phoneNumber, verificationCode);
        mLoginAccountAsyncTask.setLoginAccountCallback(mLoginAccountCallback);
        AsyncTaskHighPriority.executeParallel(mLoginAccountAsyncTask);
    }

    private void doQueryThinkLicenseAsyncTask() {
        // Shared by onLinkCloudDriveBack and the non-cloud branch of a successful login, so the
        // license is queried exactly once per path.
        VerificationCodeContract.V v = getView();
        if (v == null) {
            return;
        }
        mQueryThinkLicenseAsyncTask = new QueryThinkLicenseAsyncTask(v.getContext());
        mQueryThinkLicenseAsyncTask.setQueryThinkLicenseAsyncTaskListener(mQueryThinkLicenseAsyncTaskListener);
        AsyncTaskHighPriority.executeParallel(mQueryThinkLicenseAsyncTask);
    }

    private final SendVerificationPhoneNoAsyncTask.SendVerificationPhoneNoCallback mSendVerificationPhoneNoCallback = new SendVerificationPhoneNoAsyncTask.SendVerificationPhoneNoCallback() {
        @Override
        public void onSendVerificationPhoneNoStart(String taskId) {
            VerificationCodeContract.V v = getView();
            if (v == null) {
                return;
            }
            // The view gets the task's own id here, unlike login, which uses the shared id.
            v.showSendVerificationStartDialog(taskId);
        }

        @Override
        public void onSendVerificationPhoneNoSuccessfully(String phoneNumber) {
            VerificationCodeContract.V v = getView();
            if (v == null) {
                return;
            }
            v.showSendVerificationSuccessfulResult();
        }

        @Override
        public void onSendVerificationPhoneNoUnsuccessfully(boolean isNoNetwork, int errorCode) {
            VerificationCodeContract.V v = getView();
            if (v == null) {
                return;
            }
            v.showSendVerificationFailedResult(isNoNetwork, errorCode);
            // Only non-network failures are sent to the tracker; a missing network is just logged.
            if (isNoNetwork) {
                gDebug.d("Send phone number, no network");
            } else {
                gDebug.d("Send phone number, error. Error Code: " + errorCode);
                EasyTracker.getInstance().sendEvent("send_email_error", EasyTracker.EventParamBuilder.value("Error Code: " + errorCode));
            }
        }
    };

    private final SendVerificationEmailAsyncTask.SendVerificationEmailCallback mSendVerificationEmailCallback = new SendVerificationEmailAsyncTask.SendVerificationEmailCallback() {
        @Override
        public void onSendVerificationEmailStart(String taskId) {
            VerificationCodeContract.V v = getView();
            if (v == null) {
                return;
            }
            v.showSendVerificationStartDialog(taskId);
        }

        @Override
        public void onSendVerificationEmailSuccessfully(String email, String verificationCode) {
            VerificationCodeContract.V v = getView();
            if (v == null) {
                return;
            }
            v.showSendVerificationSuccessfulResult();
        }

        @Override
        public void onSendVerificationEmailUnsuccessfully(boolean isNoNetwork, int errorCode) {
            VerificationCodeContract.V v = getView();
            if (v == null) {
                return;
            }
            // The view is told first, then the failure is logged, and tracked only when it is not
            // a network problem.
            v.showSendVerificationFailedResult(isNoNetwork, errorCode);

            if (isNoNetwork) {
                gDebug.d("Send email, no network");
            } else {
                gDebug.d("Send email, error. Error Code: " + errorCode);
                EasyTracker.getInstance().sendEvent("send_email_error", EasyTracker.EventParamBuilder.value("Error Code: " + errorCode));
            }
        }
    };

    /**
     * Lets TaskManager ask whether the combined operation is still running. Since && binds tighter
     * than ||, it is true when the login task is performing or, separately, when the license query
     * task is performing.
     */
    private final ManagedTask mLoginManagedTask = new ManagedTask() {
        @Override
        public boolean isTaskPerforming() {
            TaskManager taskManager = TaskManager.getInstance();
            return mLoginAccountAsyncTask != null && taskManager.isTaskPerforming(mLoginAccountAsyncTask.getTaskId()) ||
                    mQueryThinkLicenseAsyncTask != null && taskManager.isTaskPerforming(mQueryThinkLicenseAsyncTask.getTaskId());
        }
    };

    private final LoginAccountAsyncTask.LoginAccountCallback mLoginAccountCallback = new LoginAccountAsyncTask.LoginAccountCallback() {
        @Override
        public void onLoginAccountStart(String taskId) {
            // Reported before the view check so the operation is registered even when no view is
            // attached.
            TaskManager.getInstance().reportTaskStarted(TASK_ID_LOGIN_VERIFY_AND_QUERY_LICENSE, mLoginManagedTask);

            VerificationCodeContract.V v = getView();
            if (v == null) {
                return;
            }
            // The dialog is keyed by the shared id rather than the login task's id, so it stays up
            // through the license query.
            v.showLoginVerifyStartDialog(TASK_ID_LOGIN_VERIFY_AND_QUERY_LICENSE);
        }

        @Override
        public void onLoginAccountSuccess(ThinkAccountInfo thinkAccountInfo, String recoveryPhoneNumber, String recoveryEmail) {
            VerificationCodeContract.V v = getView();
            if (v == null) {
                return;
            }
            EasyTracker.getInstance().sendEvent("login_account", new EasyTracker.EventParamBuilder()
                    .add("result", "success")
                    .build());

            // Each non-empty recovery value is stored. When both are present the email block runs
            // last, so the phone-for-recovery flag ends up false; with only a phone number it ends
            // up true.
            if (!TextUtils.isEmpty(recoveryPhoneNumber)) {
                UserConfigController.INSTANCE.setRecoveryPhoneNumber(recoveryPhoneNumber);
                GlobalConfigController.INSTANCE.setUsingPhoneForRecovery(true);
            }
            if (!TextUtils.isEmpty(recoveryEmail)) {
                UserConfigController.INSTANCE.setRecoveryEmail(recoveryEmail);
                GlobalConfigController.INSTANCE.setUsingPhoneForRecovery(false);
            }
            //启动refresh service (after the recovery account is saved: it decides refresh or clear)
            RefreshAllEncryptFilesMetaDataService.startRefreshAccountToAllEncryptedFiles(v.getContext());

            //默认关闭此开关
            GlobalConfigController.INSTANCE.setEnableCloudSyncTipNeverShow(false);

            //如果开启了，进行开关，
            if (mIsEnableCloudSyncAfterLogin) {
                    // The shared task is not stopped on this path; the license query started from
                    // onLinkCloudDriveBack stops it when it finishes.
                    v.startLinkGoogleDrive();
            } else {
                doQueryThinkLicenseAsyncTask();
            }
        }

        @Override
        public void onLoginAccountFailed(Exception e, boolean isLoginWithEmail) {
            // Stops the shared task here because no license query follows a failed login.
            TaskManager.getInstance().reportTaskStopped(TASK_ID_LOGIN_VERIFY_AND_QUERY_LICENSE);

            VerificationCodeContract.V v = getView();
            if (v == null) {
                return;
            }
            v.showLoginVerifyFailed(e);
            // Failures are tracked in three buckets: IOException as no network,
            // ThinkAccountApiException with its code appended, so code 1001 gives result
            // login_error_1001, and anything else as unknown.
            if (e instanceof IOException) {
                EasyTracker.getInstance().sendEvent("login_account",  new EasyTracker.EventParamBuilder()
                        .add("result", "login_failed_no_network")
                        .build());
            } else if (e instanceof ThinkAccountApiException) {
                ThinkAccountApiException apiException = (ThinkAccountApiException) e;
                EasyTracker.getInstance().sendEvent("login_account",  new EasyTracker.EventParamBuilder()
                        .add("result", "login_error_" + apiException.getErrorCode())
                        .build());
            } else {
                EasyTracker.getInstance().sendEvent("login_account",  new EasyTracker.EventParamBuilder()
                        .add("result", "login_unknown_error")
                        .build());
            }
        }
    };

    private final QueryThinkLicenseAsyncTask.QueryThinkLicenseAsyncTaskListener mQueryThinkLicenseAsyncTaskListener =new QueryThinkLicenseAsyncTask.QueryThinkLicenseAsyncTaskListener() {
        @Override
        public void onQueryThinkLicenseStart(String taskId) {
        }

        @Override
        public void onQueryThinkLicenseSuccess(LicenseInfos.ThinkLicenseInfo newThinkLicenseInfo, LicenseInfos.ThinkLicenseInfo originThinkLicenseInfo) {
            // Stopped before the view check so the shared task ends even if the view is already
            // gone.
            TaskManager.getInstance().reportTaskStopped(TASK_ID_LOGIN_VERIFY_AND_QUERY_LICENSE);

            VerificationCodeContract.V v = getView();
            if (v == null) {
                return;
            }

            // The entertainment settings are applied before success is shown, using the license
            // state just queried.
            initChinaEntertainmentSetting(v.getContext());
            v.showLoginVerifySuccess();
        }

        @Override
        public void onQueryThinkLicenseFailed(Exception e) {
            TaskManager.getInstance().reportTaskStopped(TASK_ID_LOGIN_VERIFY_AND_QUERY_LICENSE);

            VerificationCodeContract.V v = getView();
            if (v == null) {
                return;
            }

            // Login itself already succeeded, so a failed license query is only logged and the
            // view still gets the success result.
            gDebug.e("onQueryThinkLicenseFailed" + e.getMessage(), e);
            v.showLoginVerifySuccess();
        }
    };

    /**
     * Sets discovery and news visibility from the stored license state once login completes.
     */
    private void initChinaEntertainmentSetting(Context context) {
        //根据余额查询结果隐藏游戏
        boolean isProState = ThinkLicenseController.getInstance(context).isProLicense();
        // A pro license hides the discovery game, a non-pro one shows it; the news tab is always
        // made visible.
        GlobalConfigController.INSTANCE.setHiddenDiscoveryGame(isProState);

        //初始化新闻tab选项卡
        GlobalConfigController.INSTANCE.setHiddenNewsTab(false);
    }
}
