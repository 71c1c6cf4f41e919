/*
 * Keeps the signed-in account as one process-wide instance. Login and profile calls go to
 * ThinkAccountApi, and any non-null result is serialized to JSON, encrypted with a per-device key
 * and stored in the AccountProfile config. Reads decrypt and parse that stored blob again on each
 * call, except the recovery email and phone getters, which share a lazily loaded copy that every
 * save and logout resets. Calls that need a session first load the saved user ID and token, and
 * return null when there is none. Logout notifies registered listeners and then clears the stored
 * profile whatever the server answered.
 */
package com.melbenex.feature.account;

import android.content.Context;
import android.text.TextUtils;

import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.account.bean.ThinkAccountInfo;
import com.welvelix.common.ConfigProxy;
import com.welvelix.common.ThLog;
import com.welvelix.common.security.ThinkSecurity;
import com.welvelix.common.util.AndroidUtils;
import com.welvelix.common.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ThinkAccountController {

    /**
     * The log tag is kept encoded and turned into text by getDecryptedLogTag when the class loads.
     */
    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("3307060A342B1F040A01173A2419091B1D0B330B1315"));

    // Common
    private static final String CONFIG_FILE_NAME = "AccountProfile";
    private static final String CFG_KEY_ACCOUNT_ID = "AccountId";
    private static final String CFG_KEY_ACCOUNT_EMAIL = "AccountEmail";

    private static final String CFG_KEY_ACCOUNT_PHONE_NUMBER = "AccountPhoneNumber";

    /**
     * Holds the encrypted JSON blob that getSavedAccountInfo parses. The JSON_KEY_* names below
     * are the fields of that blob.
     */
    private static final String CFG_KEY_ACCOUNT_INFO = "AccountInfo";
    private static final String JSON_KEY_IS_OAUTH_LOGIN = "is_oauth_login";
    private static final String JSON_KEY_OAUTH_PROVIDER = "oauth_provider";
    private static final String JSON_KEY_OAUTH_USER_EMAIL = "oauth_user_email";

    private static final String JSON_KEY_IS_PHONE_LOGIN = "is_phone_login";
    private static final String JSON_KEY_EMAIL = "email";
    private static final String JSON_KEY_PHONE_NUMBER = "phone_number";

    private static final String JSON_KEY_USER_ID = "user_id";
    private static final String JSON_KEY_USER_TOKEN = "token";
    private static final String JSON_KEY_USER_NAME = "name";
    private static final String JSON_KEY_USER_ACTIVE = "active";

    /**
     * Decrypted once when the class loads, then appended to the Android ID in the constructor to
     * form the profile encryption key.
     */
    private static final String CONFIG_KEY_POSTFIX = ThinkSecurity.decryptWithDefaultKey("374244887599FAE6F0B212150B6E0F7B40E7846035AF71D4");

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile ThinkAccountController gInstance;

    private Context mAppContext;
    /**
     * Derived per device. Every stored config value is encrypted and decrypted with it, so
     * changing how it is built means values saved earlier no longer decrypt to their original
     * text.
     */
    private String mProfileEncryptKey;

    private ConfigProxy mConfigProxy;

    private List<ThinkAccountControllerListener> mListeners;

    /**
     * Lazy copy used only by the recovery email and phone getters. Null means it has not been
     * loaded yet or was reset after a save or logout.
     */
    private volatile ThinkAccountInfo mCachedAccountInfo;

    private ThinkAccountController(Context context) {
        // Only the application context is kept, so an Activity passed in is not held by the
        // singleton.
        mAppContext = context.getApplicationContext();
        mConfigProxy = new ConfigProxy(CONFIG_FILE_NAME);
        mProfileEncryptKey = StringUtils.nonNullString(AndroidUtils.getAndroidId(mAppContext)) + CONFIG_KEY_POSTFIX;
        mListeners = new ArrayList<>();
    }

    /**
     * The context is used only by the first call. Later calls return the existing instance
     * whatever context they pass.
     */
    public static ThinkAccountController getInstance(Context context) {
        if (gInstance == null) {
            synchronized (ThinkAccountController.class) {
                if (gInstance == null) {
                    gInstance = new ThinkAccountController(context);
                }
            }
        }
        return gInstance;
    }

    /**
     * Listeners sit in a plain ArrayList, so adding or removing one while
     * notifyThinkAccountLoggedOut is iterating, including from inside a callback, breaks the loop.
     * Duplicates are allowed and are called once per registration.
     */
    public void addThinkAccountControllerListener(ThinkAccountControllerListener listener) {
        mListeners.add(listener);
    }

    public void removeThinkAccountControllerListener(ThinkAccountControllerListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Called by logoutAccount before the profile is cleared, so a listener can still read the
     * saved account inside onThinkAccountLoggedOut.
     */
    private void notifyThinkAccountLoggedOut() {
        for (ThinkAccountControllerListener listener : mListeners) {
            listener.onThinkAccountLoggedOut();
        }
    }

    /**
     * Login email account with verification code.
     *
     * @return The account info, which is saved as the current session when not null.
     */
    public ThinkAccountInfo loginEmailAccountWithVerificationCode(String accountEmail, String verification)
            throws ThinkAccountApiException, IOException {
        gDebug.d("==> loginEmailAccountWithVerificationCode, accountEmail: " + accountEmail);

        // Only a non-null result replaces the stored session. Exceptions propagate and leave the
        // previous session as it was.
        ThinkAccountInfo accountInfo = ThinkAccountApi.loginEmailAccountWithVerificationCode(mAppContext, accountEmail, verification);
        if (accountInfo != null) {
            saveUserSessionInfo(accountInfo);
        }

        return accountInfo;
    }

    /**
     * Login phone number account with verification code
     *
     * @return The user profile.
     */
    public ThinkAccountInfo loginPhoneNumberAccountWithVerificationCode(String phoneNumber, String verification)
            throws ThinkAccountApiException, IOException {
        gDebug.d("==> loginPhoneNumberAccountWithVerificationCode, phoneNumber: " + phoneNumber);

        // Stored through the phone path, which also records the phone number under its own config
        // key.
        ThinkAccountInfo accountInfo = ThinkAccountApi.loginPhoneNumberAccountWithVerificationCode(mAppContext, phoneNumber, verification);
        if (accountInfo != null) {
            savePhoneNumberUserSessionInfo(accountInfo);
        }

        return accountInfo;
    }

    public ThinkAccountInfo oneClickLoginWithToken(String token)
            throws ThinkAccountApiException, IOException {
        // A token login is stored exactly like a phone verification-code login.
        ThinkAccountInfo accountInfo = ThinkAccountApi.loginPhoneNumberAccountWithToken(mAppContext, token);
        if (accountInfo != null) {
            savePhoneNumberUserSessionInfo(accountInfo);
        }
        return accountInfo;
    }

    /**
     * 登录 Google 账号登录（OAuth）
     */
    public ThinkAccountInfo loginAccountWithGoogleIdToken(String googleAudienceIdToken, String googleAccountEmail, String recoveryEmail,
            String verificationCode) throws ThinkAccountApiException, IOException {
        // Stored through the email path, so a non-empty email on the result is also written under
        // the email config key.
        ThinkAccountInfo accountInfo = ThinkAccountApi.loginAccountWithGoogleIdToken(mAppContext, googleAudienceIdToken, googleAccountEmail, recoveryEmail, verificationCode);
        if (accountInfo != null) {
            saveUserSessionInfo(accountInfo);
        }
        return accountInfo;
    }

    /**
     * Only asks the server. Nothing is stored and the current session is not touched.
     */
    public ThinkAccountApi.ThinkOauthAccountStatus queryGoogleOauthAccountStatus(String googleAudienceIdToken, String googleAccountEmail) throws ThinkAccountApiException, IOException {
        return ThinkAccountApi.queryGoogleOauthAccountStatus(mAppContext, googleAudienceIdToken, googleAccountEmail);
    }

    /**
     * Query current account info.
     *
     * @return If has not been log in, return null, otherwise return the account info from the server.
     */
    public ThinkAccountInfo queryAccountInfo() throws ThinkAccountApiException, IOException {
        // The saved user ID and token authenticate the server request below.
        ThinkAccountInfo accountInfo = getSavedAccountInfo();
        if (accountInfo == null) {
            gDebug.i("Account has not been logged in.");
            return null;
        }

        // The server copy is returned but not stored, so the saved token and profile stay
        // unchanged.
        // No need to save
        return ThinkAccountApi.queryAccountInfo(mAppContext, accountInfo.userId, accountInfo.token);
    }

    /**
     * Update the recovery email with the new email and verification code.
     */
    public ThinkAccountInfo updateRecoveryEmail(String recoveryEmail, String emailVerifyCode) throws ThinkAccountApiException, IOException {
        ThinkAccountInfo accountInfo = getSavedAccountInfo();
        if (accountInfo == null) {
            gDebug.i("Account has not been logged in.");
            return null;
        }

        // A non-null reply replaces the whole saved session, including the token and name, not
        // just the email.
        ThinkAccountInfo ret = ThinkAccountApi.updateRecoveryEmail(mAppContext, accountInfo.userId, accountInfo.token, recoveryEmail, emailVerifyCode);
        if (ret != null) {
            saveUserSessionInfo(ret);
        }

        return ret;
    }

    /**
     * Log out the current account and clear the saved profile.
     *
     * @return false if no account is logged in, otherwise true.
     */
    public boolean logoutAccount() {
        // With no saved account there is nothing to log out, so no server call is made and
        // listeners are not notified.
        ThinkAccountInfo accountInfo = getSavedAccountInfo();
        if (accountInfo == null) {
            return false;
        }

        boolean logoutServerSuccess = false;
        try {
            logoutServerSuccess = ThinkAccountApi.logoutAccount(mAppContext, accountInfo.userId, accountInfo.token);
        } catch (ThinkAccountApiException e) {
            gDebug.e(e);
            // A token the server no longer accepts means the session is already gone, so it counts
            // as a successful logout. Other API errors are only logged.
            if (e.getErrorCode() == ThinkAccountApiException.ERROR_USER_TOKEN_INVALID) {
                gDebug.w("User token is invalid, treat this situation as log out success");
                logoutServerSuccess = true;
            }
        } catch (IOException e) {
            gDebug.w("Logout account request connect IO exception");
        }

        // The server outcome only affects logging. Once an account was saved, the local session
        // below is cleared in every case.
        if (logoutServerSuccess) {
            gDebug.w("User logout out request is success");
        }

        // Order matters: listeners run while the profile still exists, then the whole config file
        // is cleared, then the cache is reset so the recovery getters stop returning the old
        // account.
        notifyThinkAccountLoggedOut();
        mConfigProxy.clearData(mAppContext);
        resetCachedAccountRecoveryEmailInfo();
        return true;
    }

    /**
     * Query current logged account info.
     *
     * @return if not logged in, return null.
     */
    public ThinkAccountInfo getSavedAccountInfo() {
        // Nothing is cached here, so every call reads and decrypts the stored blob again.
        String jsonString = mConfigProxy.getValue(mAppContext, CFG_KEY_ACCOUNT_INFO, null);
        if (jsonString == null) {
            return null;
        }

        String jsonStringDecrypt = decryptedCfgKeyValue(jsonString);
        // A value that does not decrypt is treated the same as having no saved account.
        if (jsonStringDecrypt == null) {
            return null;
        }

        ThinkAccountInfo ret = null;
        try {
            JSONObject jsonInfo = new JSONObject(jsonStringDecrypt);
            ThinkAccountInfo accountInfo = new ThinkAccountInfo();
            // ret is set before the fields are read, so a JSONException from a missing required
            // key returns this partly filled object rather than null.
            ret = accountInfo;
            // Example: {"is_phone_login":true,"phone_number":"123",...} fills phoneNumber and
            // leaves email null. Without the flag, email is required instead.
            if (jsonInfo.optBoolean(JSON_KEY_IS_PHONE_LOGIN, false)) {
                accountInfo.isPhoneLogin = true;
                accountInfo.phoneNumber = jsonInfo.getString(JSON_KEY_PHONE_NUMBER);
            } else {
                accountInfo.isPhoneLogin = false;
                accountInfo.email = jsonInfo.getString(JSON_KEY_EMAIL);
            }

            String accountId = jsonInfo.getString(JSON_KEY_USER_ID);
            String name = jsonInfo.getString(JSON_KEY_USER_NAME);
            String token = jsonInfo.getString(JSON_KEY_USER_TOKEN);
            // A missing active flag defaults to false. By contrast user_id, name and token are
            // required, and getString throws when any of them is absent.
            boolean active = jsonInfo.optBoolean(JSON_KEY_USER_ACTIVE, false);

            accountInfo.name = name;
            accountInfo.userId = accountId;
            accountInfo.token = token;
            accountInfo.active = active;

            // OAuth
            if (jsonInfo.optBoolean(JSON_KEY_IS_OAUTH_LOGIN, false)) {
                accountInfo.isOauthLoginUser = true;
                accountInfo.oauthProvider = jsonInfo.getString(JSON_KEY_OAUTH_PROVIDER);
                accountInfo.oauthUserEmail = jsonInfo.optString(JSON_KEY_OAUTH_USER_EMAIL);
            } else {
                accountInfo.isOauthLoginUser = false;
            }
        } catch (JSONException e) {
            gDebug.e(e);
        }

        return ret;
    }

    /**
     * Query current logged in account ID.
     *
     * @return if not logged in, return null.
     */
    public String getSavedAccountId() {
        // Decrypts and parses the whole profile just to return one field.
        ThinkAccountInfo accountInfo = getSavedAccountInfo();
        if (accountInfo != null) {
            return accountInfo.userId;
        }
        return null;
    }

    public String getSavedAccountToken() {
        // Returns null when not logged in, after the same full read as getSavedAccountId.
        ThinkAccountInfo accountInfo = getSavedAccountInfo();
        if (accountInfo != null) {
            return accountInfo.token;
        }
        return null;
    }

    /**
     * Writes the user ID and, only when non-empty, the email as separately encrypted values, then
     * the full JSON blob that getSavedAccountInfo reads. An empty email leaves any email stored
     * earlier as it was.
     */
    private void saveUserSessionInfo(ThinkAccountInfo accountInfo) {
        if (accountInfo == null) {
            return;
        }

        String accountId = accountInfo.userId;
        String accountEmail = accountInfo.email;

        // Email account
        mConfigProxy.setValue(mAppContext, CFG_KEY_ACCOUNT_ID, encryptedCfgKeyValue(accountId));
        if (!TextUtils.isEmpty(accountEmail)) {
            mConfigProxy.setValue(mAppContext, CFG_KEY_ACCOUNT_EMAIL, encryptedCfgKeyValue(accountEmail));
        }

        // Account info
        String accountInfoJsonString = getAccountInfoJsonString(accountInfo);
        if (accountInfoJsonString != null) {
            // If serialization returned null, the previous blob stays in place even though the
            // account ID above has already been overwritten.
            mConfigProxy.setValue(mAppContext, CFG_KEY_ACCOUNT_INFO, encryptedCfgKeyValue(accountInfoJsonString));
        }

        // Makes the recovery getters reload from the session just written.
        resetCachedAccountRecoveryEmailInfo();
    }


    /**
     * Same as saveUserSessionInfo, except the phone number rather than the email goes under its
     * own key. The JSON blob has the same format.
     */
    private void savePhoneNumberUserSessionInfo(ThinkAccountInfo accountInfo) {
        if (accountInfo == null) {
            return;
        }

        String accountId = accountInfo.userId;
        String accountPhoneNumber = accountInfo.phoneNumber;

        // Phone number account
        mConfigProxy.setValue(mAppContext, CFG_KEY_ACCOUNT_ID, encryptedCfgKeyValue(accountId));
        if (!TextUtils.isEmpty(accountPhoneNumber)) {
            mConfigProxy.setValue(mAppContext, CFG_KEY_ACCOUNT_PHONE_NUMBER, encryptedCfgKeyValue(accountPhoneNumber));
        }

        // Account info
        String accountInfoJsonString = getAccountInfoJsonString(accountInfo);
        if (accountInfoJsonString != null) {
            mConfigProxy.setValue(mAppContext, CFG_KEY_ACCOUNT_INFO, encryptedCfgKeyValue(accountInfoJsonString));
        }

        resetCachedAccountRecoveryEmailInfo();
    }

    /**
     * Check whether the account has been logged in.
     */
    public boolean isAccountLoggedIn() {
        ThinkAccountInfo accountInfo = getSavedAccountInfo();
        // A saved session without a token counts as logged out.
        return (accountInfo != null && accountInfo.token != null);
    }

    /**
     * Check whether account has been logged in via google oauth.
     */
    public boolean isAccountGoogleOAuthLoggedIn() {
        ThinkAccountInfo accountInfo = getSavedAccountInfo();
        return (accountInfo != null && accountInfo.token != null && accountInfo.isGoogleOauthLoginUser());
    }

    /**
     * Double-checked on the class lock. If nothing is saved, the field stays null, so each call
     * reads storage again until a login happens.
     */
    private ThinkAccountInfo getCachedAccountInfo() {
        if (mCachedAccountInfo == null) {
            synchronized (ThinkAccountController.class) {
                if (mCachedAccountInfo == null) {
                    mCachedAccountInfo = getSavedAccountInfo();
                }
            }
        }
        return mCachedAccountInfo;
    }

    private void resetCachedAccountRecoveryEmailInfo() {
        // Uses the same lock as getCachedAccountInfo, so a reset waits for any load in progress
        // and then discards what it loaded.
        synchronized (ThinkAccountController.class) {
            mCachedAccountInfo = null;
        }
    }

    /**
     * Query account recovery email info
     *
     * @return if has not logged in, return null.
     */
    public String getAccountRecoveryEmail() {
        // Reads the cached copy instead of decrypting storage on every call.
        ThinkAccountInfo accountInfo = getCachedAccountInfo();
        if (accountInfo != null) {
            return accountInfo.email;
        }
        return null;
    }

    public String getAccountRecoveryPhoneNumber() {
        ThinkAccountInfo accountInfo = getCachedAccountInfo();
        if (accountInfo != null) {
            return accountInfo.phoneNumber;
        }
        return null;
    }
    //
    // Json utils
    //

    private String getAccountInfoJsonString(ThinkAccountInfo accountInfo) {
        if (accountInfo == null) {
            return null;
        }

        JSONObject json = new JSONObject();

        try {
            json.put(JSON_KEY_IS_PHONE_LOGIN, accountInfo.isPhoneLogin);
            if (accountInfo.isPhoneLogin) {
                json.put(JSON_KEY_PHONE_NUMBER, accountInfo.phoneNumber);
            } else {
                // org.json drops a key that is put with a null value, so a null email or phone
                // number is not written at all.
                json.put(JSON_KEY_EMAIL, accountInfo.email);
            }
            json.put(JSON_KEY_USER_ID, accountInfo.userId);
            json.put(JSON_KEY_USER_TOKEN, accountInfo.token);
            json.put(JSON_KEY_USER_NAME, accountInfo.name);
            json.put(JSON_KEY_USER_ACTIVE, accountInfo.active);

            // The OAuth fields are written only when the flag is set, matching the read side in
            // getSavedAccountInfo.
            json.put(JSON_KEY_IS_OAUTH_LOGIN, accountInfo.isOauthLoginUser);
            if (accountInfo.isOauthLoginUser) {
                json.put(JSON_KEY_OAUTH_PROVIDER, accountInfo.oauthProvider);
                json.put(JSON_KEY_OAUTH_USER_EMAIL, accountInfo.oauthUserEmail);
            }

            return json.toString();
        } catch (JSONException e) {
            // Fall through and return null
        }
        // A null result tells both save methods to skip writing the blob.
        return null;
    }
    //
    // Utils related with config
    //

    private String encryptedCfgKeyValue(String value) {
        // Every stored config value goes through this key, and decryptedCfgKeyValue must use the
        // same one to read it back.
        return ThinkSecurity.encrypt(mProfileEncryptKey, value);
    }

    private String decryptedCfgKeyValue(String encryptedValue) {
        return ThinkSecurity.decrypt(mProfileEncryptKey, encryptedValue);
    }

    /**
     * Receives only logout events. Logins and profile updates are not broadcast.
     */
    public interface ThinkAccountControllerListener {

        public void onThinkAccountLoggedOut();
    }
}
