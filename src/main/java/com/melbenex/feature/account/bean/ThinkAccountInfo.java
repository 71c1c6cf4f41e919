/*
 * Plain holder for the signed-in account's fields, with helpers that pick which address or number
 * to show for login and for recovery; the fields are public and set directly by callers.
 */
package com.melbenex.feature.account.bean;

import android.content.Context;
import android.text.TextUtils;

import com.melbenex.data.local.sp.UserConfigController;

public class ThinkAccountInfo {
    public boolean active;
    public String email;
    public String oauthUserEmail;
    public String name;
    public boolean isOauthLoginUser;
    public String oauthProvider;
    public String userId;
    public String token;
    public String phoneNumber;
    public boolean isPhoneLogin;


    /**
     * True only for an OAuth login whose provider equals "google" ignoring case and whose OAuth
     * email is non-empty.
     */
    public boolean isGoogleOauthLoginUser() {
        return isOauthLoginUser && ("google".equalsIgnoreCase(oauthProvider)) && !TextUtils.isEmpty(oauthUserEmail);
    }

    /**
     * Phone login wins over everything; otherwise an OAuth user shows the OAuth email and anyone
     * else the plain email.
     */
    public String getLoginAccount() {
        if (isPhoneLogin) {
            return phoneNumber;
        }
        return isOauthLoginUser ? oauthUserEmail : email;
    }

    public String getRecoveryEmail(Context context) {
        String pureEmail = isOauthLoginUser ? oauthUserEmail : email;
        String recoveryEmail = UserConfigController.INSTANCE.getRecoveryEmail();
        if (!TextUtils.isEmpty(recoveryEmail) && !recoveryEmail.equalsIgnoreCase(pureEmail)) {
            return recoveryEmail;
        } else {
            return pureEmail;
        }
    }
}
