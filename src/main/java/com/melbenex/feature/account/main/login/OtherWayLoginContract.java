package com.melbenex.feature.account.main.login;

import android.content.Context;

import com.welvelix.common.ui.mvp.presenter.Presenter;
import com.welvelix.common.ui.mvp.view.ViewWithPresenter;

/**
 * Contract pairing the presenter and view of the first login screen: a verification code sent to
 * an email or a phone number, or one-click login with the phone's number.
 */
public interface OtherWayLoginContract {
    interface P extends Presenter {

        void sendVerificationPhoneNumber(String phoneNumber);

        void sendVerificationEmail(String email);

        /**
         * isCloudEnabled is the choice made on the one-click login page.
         */
        void oneClickLoginWithToken(String token, boolean isCloudEnabled);

        void onLinkCloudDriveBack();
    }

    interface V extends ViewWithPresenter {
        void showSendVerificationStartDialog(String taskId);

        void showSendVerificationSuccessfulResult();

        void showSendVerificationFailedResult(boolean isNetworkError, int errorCode);

        void showOneClickLoginStart(String taskId);

        void showOneClickLoginSuccess();

        void showOneClickLoginFailed(Exception e);

        void quitOneClickLoginPage();

        void startEnableCloud();

        /**
         * The presenter needs this Context to construct its asynchronous tasks.
         */
        Context getContext();
    }
}
