/*
 * Contract for the verification-code screen: the presenter sends codes to a phone or an email
 * address and logs in with the code entered, taking an isCloudEnabled flag. The view shows the
 * send and login-verify progress, failure and success dialogs, can prompt with a recovery email,
 * starts Google Drive linking, and supplies the Context.
 */
package com.melbenex.feature.account.main.verification;

import android.content.Context;

import com.welvelix.common.ui.mvp.presenter.Presenter;
import com.welvelix.common.ui.mvp.view.ViewWithPresenter;

public interface VerificationCodeContract {
    interface P extends Presenter {

        void loginEmailAccount(boolean isCloudEnabled, String email, String verificationCode);

        void loginPhoneNoAccount(boolean isCloudEnabled, String phoneNumber, String verificationCode);

        void sendVerificationPhoneNumber(String phoneNumber);

        void sendVerificationEmail(String email);

        void onLinkCloudDriveBack();
    }

    interface V extends ViewWithPresenter {
        void showSendVerificationStartDialog(String taskId);

        void showSendVerificationSuccessfulResult();

        void showSendVerificationFailedResult(boolean isNetworkError, int errorCode);

        void showLoginVerifyStartDialog(String taskId);

        void showLoginVerifyFailed(Exception e);

        void showLoginVerifySuccess();

        void showLoginVerifySuccessWithRecoverEmailPrompt(String recoverEmail);

        void startLinkGoogleDrive();

        Context getContext();
    }
}
