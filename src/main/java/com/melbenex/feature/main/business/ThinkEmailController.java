/*
 * Forwards account email actions to ThinkAccountApi through a singleton that holds the application
 * context. The three verification-code methods differ only in the VerifyCodeAction they pass.
 * verifyCode checks a code already sent. Exceptions are declared and passed on to the caller
 * unchanged.
 */
package com.melbenex.feature.main.business;

import android.content.Context;

import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.account.ThinkAccountApi;
import com.welvelix.common.ThLog;

import java.io.IOException;

/**
 * 封装账户 api 的封装类
 */
public class ThinkEmailController {

    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("3307060A34221B06060327300902150003083A15"));

    private Context mAppContext;

    private static ThinkEmailController gInstance;

    private ThinkEmailController(Context context) {
        mAppContext = context.getApplicationContext();
    }

    /**
     * The first caller's application context is kept for good; later context arguments are
     * ignored.
     */
    public static ThinkEmailController getInstance(Context context) {
        if (gInstance == null) {
            synchronized (ThinkEmailController.class) {
                if (gInstance == null) {
                    gInstance = new ThinkEmailController(context);
                }
            }
        }

        return gInstance;
    }

    /**
     * Returns ThinkAccountApi's boolean as is. ThinkAccountApiException and IOException reach the
     * caller without being caught.
     */
    public boolean verifyCode(String email, String verificationCode) throws ThinkAccountApiException, IOException {
        gDebug.d("==> verifyCode");

        return ThinkAccountApi.verifyCode(mAppContext, email, verificationCode);
    }

    /**
     * Uses the BindEmailAccount action; the reset-password and verify-email variants below differ
     * only in this value.
     */
    public ThinkAccountApi.SendVerifyCodeResult sendVerificationCodeForBindAccount(final String email) throws ThinkAccountApiException, IOException {
        return ThinkAccountApi.sendVerifyCodeEmail(mAppContext, email, ThinkAccountApi.VerifyCodeAction.BindEmailAccount);
    }

    public ThinkAccountApi.SendVerifyCodeResult sendVerificationCodeForResetPassword(final String email) throws ThinkAccountApiException, IOException {
        return ThinkAccountApi.sendVerifyCodeEmail(mAppContext, email, ThinkAccountApi.VerifyCodeAction.ResetPassword);
    }

    public ThinkAccountApi.SendVerifyCodeResult sendVerificationCodeForVerifyEmail(final String email) throws ThinkAccountApiException, IOException {
        return ThinkAccountApi.sendVerifyCodeEmail(mAppContext, email, ThinkAccountApi.VerifyCodeAction.VerifyEmail);
    }

    /**
     * Sends a tip email with the fixed type "hide_icon" to the given address.
     */
    public boolean sendTipEmailForHideIcon(final String toEmail) throws ThinkAccountApiException, IOException {
        return ThinkAccountApi.sendTipEmail(mAppContext, toEmail, "hide_icon");
    }

}
