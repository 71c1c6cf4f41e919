// Stand-in for the Umeng one-click login SDK's UMVerifyHelper (com.umeng.umverify), which no registry serves.
package com.umeng.umverify;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.umverify.listener.UMAuthUIControlClickListener;
import com.umeng.umverify.listener.UMTokenResultListener;
import com.umeng.umverify.view.UMAuthRegisterViewConfig;
import com.umeng.umverify.view.UMAuthRegisterXmlConfig;
import com.umeng.umverify.view.UMAuthUIConfig;

/**
 * One-click login through the phone carrier is not available here: the environment check fails
 * the way the SDK reports a phone without a SIM card, through
 * {@link UMTokenResultListener#onTokenFailed} with {@code {"code":"600007","msg":"..."}}, so the app
 * takes its email / phone-code way. No token is ever produced and the login page is never shown,
 * so the page settings are not kept.
 */
public class UMVerifyHelper {

    public static final int SERVICE_TYPE_LOGIN = 2;

    private static final String CODE_NO_SIM_CARD = "600007";

    private static UMVerifyHelper sInstance;

    private UMTokenResultListener mAuthListener;

    private UMVerifyHelper() {
    }

    public static synchronized UMVerifyHelper getInstance(Context context, UMTokenResultListener listener) {
        if (sInstance == null) {
            sInstance = new UMVerifyHelper();
        }
        sInstance.setAuthListener(listener);
        return sInstance;
    }

    public void setAuthListener(UMTokenResultListener listener) {
        mAuthListener = listener;
    }

    /**
     * Always fails; the result comes later on the main thread.
     */
    public void checkEnvAvailable(int type) {
        postNotAvailable();
    }

    /**
     * Fails like the environment check: no token is ever produced.
     */
    public void getLoginToken(Context context, int timeoutMillis) {
        postNotAvailable();
    }

    private void postNotAvailable() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                UMTokenResultListener listener = mAuthListener;
                if (listener != null) {
                    listener.onTokenFailed("{\"code\":\"" + CODE_NO_SIM_CARD
                            + "\",\"msg\":\"One-click login is not available: no SIM card\"}");
                }
            }
        });
    }

    public void setUIClickListener(UMAuthUIControlClickListener listener) {
    }

    public void setAuthUIConfig(UMAuthUIConfig config) {
    }

    public void addAuthRegistViewConfig(String viewId, UMAuthRegisterViewConfig config) {
    }

    public void removeAuthRegisterViewConfig() {
    }

    public void addAuthRegisterXmlConfig(UMAuthRegisterXmlConfig config) {
    }

    public void removeAuthRegisterXmlConfig() {
    }

    /**
     * No login page is ever open.
     */
    public void quitLoginPage() {
    }

    /**
     * No carrier is known without a SIM card.
     */
    public String getCurrentCarrierName() {
        return null;
    }
}
