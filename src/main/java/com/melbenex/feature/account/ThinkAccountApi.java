package com.melbenex.feature.account;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.melbenex.constants.ThinkApiConstants;
import com.melbenex.data.local.sp.GlobalConfigController;
import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.account.bean.ThinkAccountInfo;
import com.melbenex.util.ApiHelper;
import com.melbenex.util.CommonUtils;
import com.welvelix.common.ThLog;
import com.welvelix.common.security.ThinkSecurity;
import com.welvelix.common.util.AndroidUtils;
import com.welvelix.common.util.CustomLocaleUtils;
import com.welvelix.common.util.StringUtils;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public method ends in a blocking OkHttp execute() call, so callers must run it off the
 * Android main thread, where network access throws. Nothing is cached between calls, so concurrent
 * calls do not interfere with each other.
 */
public class ThinkAccountApi {
    /**
     * Sent as the oauth_provider form value by both Google methods, loginAccountWithGoogleIdToken
     * and queryGoogleOauthAccountStatus, and read back into ThinkAccountInfo.oauthProvider when
     * the server reports an OAuth login user.
     */
    public static final String THINK_OAUTH_PROVIDER_TYPE_GOOGLE = "google";
    public static final String TIP_EMAIL_ID_HIDE_ICON = "hide_icon";
    /**
     * Shared logger used by every method: success lines go to info or debug, and failure lines
     * carry the server error code; the readable error message is passed into the exception rather
     * than logged.
     */
    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("3307060A34261504001A0A2B26060E"));
    /**
     * Base URL returned by getBaseServerUrl when the global staging flag is set; each API_URL_
     * path below is appended to it without any separator, so the paths keep their leading slash.
     */
    private static final String SERVICE_URL_STAGING = "https://account.vendor.example/api";
    /**
     * Key of the nested account object in the replies to email login, Google login, account info
     * and recovery email update; the two phone logins parse the top-level reply object instead.
     */
    private static final String JSON_KEY_JSON_ACCOUNT = "account";
    private static final String JSON_KEY_OAUTH_LOGIN_LINKED = "oauth_login_linked";
    private static final String JSON_KEY_OAUTH_PROVIDER = "oauth_provider";
    private static final String JSON_KEY_OAUTH_USER_EMAIL = "oauth_user_email";
    private static final String JSON_KEY_RECOVERY_EMAIL = "recovery_email";
    /**
     * The constant name differs from its wire key: the server field read here is
     * email_verify_required, and it fills ThinkOauthAccountStatus.isRecoveryEmailAuthRequired.
     */
    private static final String JSON_KEY_RECOVERY_EMAIL_VERIFY_REQUIRED = "email_verify_required";
    private static final String JSON_KEY_JSON_OAUTH_ACCOUNT_STATUS = "oauth_account_status";
    /**
     * Endpoint paths appended to the base URL; every endpoint is called with POST except the
     * account info path, which queryAccountInfo fetches with a GET.
     */
    private static final String API_URL_LOGIN = "/account/login";
    private static final String API_URL_LOGOUT_ACCOUNT = "/account/logout";
    private static final String API_URL_ACCOUNT_INFO = "/account/info";
    private static final String API_URL_SEND_TIP_EMAIL = "/mail/send_tip_email";
    private static final String API_URL_SEND_VERIFICATION_EMAIL = "/mail/send_verification_email";
    private static final String API_URL_SEND_VERIFICATION_PHONE_NUMBER = "/phone/send_verification_message";
    private static final String API_URL_VERIFY_VERIFICATION_CODE = "/account/verify_verification_code";
    private static final String API_URL_VERIFY_PHONE_VERIFICATION_CODE = "/account/phone/verify_verification_code";
    private static final String API_URL_OAUTH_ACCOUNT_LOGIN = "/account/oauth_account_login";
    private static final String API_URL_OAUTH_ACCOUNT_STATUS = "/account/oauth_account_status";
    private static final String API_URL_PHONE_LOGIN = "/account/phone_login";
    private static final String API_URL_PHONE_TOKEN_LOGIN = "/account/phone_token_login";
    private static final String API_URL_UPDATE_RECOVERY_EMAIL = "/account/update_recovery_email";
    /**
     * The version header is added to every request; the user id and token headers are added only
     * by queryAccountInfo, updateRecoveryEmail and logoutAccount, which have no signature and rely
     * on these headers instead.
     */
    private static final String THINK_API_HEADER_API_VERSION = "X-Think-API-Version";
    private static final String THINK_API_HEADER_USER_ID = "X-Think-User-Id";
    private static final String THINK_API_HEADER_USER_TOKEN = "X-Think-User-Token";
    /**
     * Field of a successful send-verification-email reply that sendVerifyCodeEmail copies into
     * SendVerifyCodeResult.verifyCode.
     */
    private static final String JSON_KEY_SEND_VERIFY_RESULT_VERIFY_CODE = "verify_code";
    private static final String JSON_KEY_IS_OAUTH_LOGIN = "is_oauth_login";
    private static final String JSON_KEY_USER_NAME = "name";
    private static final String JSON_KEY_USER_TOKEN = "token";
    private static final String JSON_KEY_USER_ACTIVE = "active";
    /**
     * Compared with the integer active field when parsing an account: for example active 1 gives
     * active = true, while 0 or 2 both give false.
     */
    private static final int ACCOUNT_STATUS_ACTIVE = 1;
    /**
     * Error replies must carry both an integer error_code and a string error; if either is
     * missing, getInt or getString throws JSONException, and the caller gets a wrapped exception
     * without a server code.
     */
    private static final String JSON_KEY_ERROR_CODE = "error_code";
    private static final String JSON_KEY_ERROR_MSG = "error";
    /**
     * Read from action replies; logoutAccount, verifyCode and verifyPhoneCode compare it with
     * ACTION_RESPONSE_RESULT_STATUS_SUCCESS case-sensitively, while the send methods compare with
     * SEND_VERIFY_CODE_STATUS_SUCCESS ignoring case.
     */
    private static final String JSON_KEY_ACTION_RESPONSE_RESULT_STATUS = "status";
    private static final String ACTION_RESPONSE_RESULT_STATUS_SUCCESS = "success";
    private static final String THINK_API_VERSION = "1.0";
    /**
     * The connect, read and write timeouts are ten seconds each, applied both by buildOkHttpClient
     * and by the clients that methods build inline; a timeout surfaces as an IOException from
     * execute().
     */
    private static final int CONNECTION_TIMEOUT_IN_SECONDS = 10;
    private static final int READ_TIMEOUT_IN_SECONDS = 10;
    private static final int WRITE_TIMEOUT_IN_SECONDS = 10;
    private static final String JSON_KEY_EMAIL = "email";
    private static final String JSON_KEY_USER_ID = "user_id";
    /**
     * Fixed product id sent in every request and built into every signature string, so changing it
     * changes every signature the server receives.
     */
    private static final String THINK_PRODUCT_ID = "4";
    /**
     * Decrypted once during static initialisation and then used unchanged by every signature
     * helper through getSecurityRequestSignKey.
     */
    private static final String SING_KEY = ThinkSecurity.decryptWithDefaultKey("FFBA31B6A7207A6BCB5C7918246F210D");
    /**
     * Same text as the action success status, but the send methods match it with equalsIgnoreCase,
     * so a reply status of SUCCESS also counts.
     */
    private static final String SEND_VERIFY_CODE_STATUS_SUCCESS = "success";
    private static final String JSON_KEY_PHONE_NUMBER = "phone_number";

    /**
     * Picks the base URL at call time from the GlobalConfigController staging flag, so switching
     * the flag affects the next request without restarting; the context argument plays no part in
     * the choice.
     */
    private static String getBaseServerUrl(Context context) {
        if (GlobalConfigController.INSTANCE.isUseStagingServer()) {
            return SERVICE_URL_STAGING;
        }
        return ThinkApiConstants.getThinkAccountBaseUrl();
    }

    private static String getSecurityRequestSignKey() {
        return SING_KEY;
    }

    private static String getVerifyEmailSignature(String email, String currentProductId, String verifyCode, String timeStamp) {
        String signString = "email=" + Uri.encode(email)
                + '&' + "product_id=" + currentProductId
                + '&' + "timestamp=" + timeStamp
                + '&' + "verify_code=" + verifyCode;

        String hashString = ThinkSecurity.hmacSha1(signString, getSecurityRequestSignKey());
        // Lowercasing is applied only when the hash helper returns a value; a null hash is passed
        // back as null.
        if (null != hashString) {
            hashString = hashString.toLowerCase();
        }
        return hashString;
    }

    /**
     * Same layout as getVerifyEmailSignature but keyed phone_number, so the text for number 123
     * reads phone_number=123&product_id=4&timestamp=T&verify_code=C with T and C as sent in the
     * form.
     */
    private static String getVerifyPhoneNoSignature(String phoneNumber, String currentProductId, String verifyCode, String timeStamp) {
        String signString = "phone_number=" + Uri.encode(phoneNumber)
                + '&' + "product_id=" + currentProductId
                + '&' + "timestamp=" + timeStamp
                + '&' + "verify_code=" + verifyCode;

        String hashString = ThinkSecurity.hmacSha1(signString, getSecurityRequestSignKey());
        if (null != hashString) {
            hashString = hashString.toLowerCase();
        }
        return hashString;
    }

    /**
     * Maps an account JSON object onto a new ThinkAccountInfo. email, user_id, name, token and
     * active are required, so any missing one throws JSONException, which the calling method wraps
     * in ThinkAccountApiException.
     */
    private static ThinkAccountInfo parseThinkAccountInfoJson(JSONObject jsonObject) throws JSONException {
        String email = jsonObject.getString(JSON_KEY_EMAIL);
        String userId = jsonObject.getString(JSON_KEY_USER_ID);
        String userName = jsonObject.getString(JSON_KEY_USER_NAME);
        String userToken = jsonObject.getString(JSON_KEY_USER_TOKEN);
        // The value is read with getInt and widened to long only for the comparison below; a
        // non-numeric active value throws JSONException.
        long accountStatus = jsonObject.getInt(JSON_KEY_USER_ACTIVE);

        ThinkAccountInfo thinkAccountInfo = new ThinkAccountInfo();
        thinkAccountInfo.email = email;
        thinkAccountInfo.userId = userId;
        thinkAccountInfo.name = userName;
        thinkAccountInfo.token = userToken;
        thinkAccountInfo.active = accountStatus == ACCOUNT_STATUS_ACTIVE;


        // The flag defaults to false when absent. When it is true, oauth_provider becomes
        // mandatory, while the OAuth email may be missing.
        boolean isOauthLoginUser = jsonObject.optBoolean(JSON_KEY_IS_OAUTH_LOGIN, false);
        if (isOauthLoginUser) {
            thinkAccountInfo.isOauthLoginUser = true;
            String oauthProvider = jsonObject.getString(JSON_KEY_OAUTH_PROVIDER);
            // optString yields an empty string rather than null when oauth_user_email is absent,
            // so oauthUserEmail is never null on this branch.
            String oauthUserEmail = jsonObject.optString(JSON_KEY_OAUTH_USER_EMAIL);

            thinkAccountInfo.oauthProvider = oauthProvider;
            thinkAccountInfo.oauthUserEmail = oauthUserEmail;
        } else {
            thinkAccountInfo.isOauthLoginUser = false;
        }

        return thinkAccountInfo;
    }

    /**
     * Phone variant of parseThinkAccountInfoJson: it requires phone_number instead of email,
     * leaves email unset and always marks isPhoneLogin true. The OAuth fields are handled the same
     * way as in the email parser.
     */
    private static ThinkAccountInfo parseThinkAccountInfoJsonForPhone(JSONObject jsonObject) throws JSONException {
        String phoneNumber = jsonObject.getString(JSON_KEY_PHONE_NUMBER);
        String userId = jsonObject.getString(JSON_KEY_USER_ID);
        String userName = jsonObject.getString(JSON_KEY_USER_NAME);
        String userToken = jsonObject.getString(JSON_KEY_USER_TOKEN);
        long accountStatus = jsonObject.getInt(JSON_KEY_USER_ACTIVE);

        ThinkAccountInfo thinkAccountInfo = new ThinkAccountInfo();
        thinkAccountInfo.phoneNumber = phoneNumber;
        thinkAccountInfo.userId = userId;
        thinkAccountInfo.name = userName;
        thinkAccountInfo.token = userToken;
        thinkAccountInfo.active = accountStatus == ACCOUNT_STATUS_ACTIVE;
        thinkAccountInfo.isPhoneLogin = true;


        boolean isOauthLoginUser = jsonObject.optBoolean(JSON_KEY_IS_OAUTH_LOGIN, false);
        if (isOauthLoginUser) {
            thinkAccountInfo.isOauthLoginUser = true;
            String oauthProvider = jsonObject.getString(JSON_KEY_OAUTH_PROVIDER);
            String oauthUserEmail = jsonObject.optString(JSON_KEY_OAUTH_USER_EMAIL);

            thinkAccountInfo.oauthProvider = oauthProvider;
            thinkAccountInfo.oauthUserEmail = oauthUserEmail;
        } else {
            thinkAccountInfo.isOauthLoginUser = false;
        }

        return thinkAccountInfo;
    }

    /**
     * Both booleans are required and throw JSONException if missing; recoveryEmail falls back to
     * an empty string through optString when the server omits it.
     */
    private static ThinkOauthAccountStatus parseThinkOauthAccountStatus(JSONObject json) throws JSONException {
        boolean isAuthAccountLinked = json.getBoolean(JSON_KEY_OAUTH_LOGIN_LINKED);
        boolean isRecoveryEmailAuthRequired = json.getBoolean(JSON_KEY_RECOVERY_EMAIL_VERIFY_REQUIRED);

        ThinkOauthAccountStatus oauthAccountStatus = new ThinkOauthAccountStatus();
        oauthAccountStatus.isAuthAccountLinked = isAuthAccountLinked;
        oauthAccountStatus.isRecoveryEmailAuthRequired = isRecoveryEmailAuthRequired;
        oauthAccountStatus.recoveryEmail = json.optString(JSON_KEY_RECOVERY_EMAIL);

        return oauthAccountStatus;
    }

    /**
     * Signs the email, the code and a fresh timestamp, posts them with the generic parameters, and
     * on 200 parses the nested account object. Any other status throws the server's error code and
     * message.
     */
    public static ThinkAccountInfo loginEmailAccountWithVerificationCode(final Context context, final String accountEmail, final String verificationCode) throws ThinkAccountApiException, IOException {
        String serverUrl = getBaseServerUrl(context);
        final String actionLoginUrl = serverUrl + API_URL_LOGIN;

        try {
            OkHttpClient client = buildOkHttpClient();

            final String currentProductId = THINK_PRODUCT_ID;
            // The timestamp is captured once and reused for both the signature and the timestamp
            // field, so the two always agree.
            final String timeStamp = String.valueOf(System.currentTimeMillis());
            String bindSignature = getVerifyEmailSignature(accountEmail, currentProductId, verificationCode, timeStamp);

            FormBody.Builder formBodyBuilder = new FormBody.Builder()
                    .add(JSON_KEY_EMAIL, StringUtils.nonNullString(accountEmail))
                    .add("verify_code", StringUtils.nonNullString(verificationCode))
                    .add("product_id", currentProductId)
                    .add("timestamp", timeStamp)
                    .add("bind_signature", bindSignature);
            // ApiHelper.addGenericPara appends shared parameters to the builder before build(), so
            // they are sent but not covered by bind_signature.
            FormBody formBody = ApiHelper.addGenericPara(formBodyBuilder, context).build();

            Request request = new Request.Builder()
                    .url(actionLoginUrl)
                    .addHeader(THINK_API_HEADER_API_VERSION, THINK_API_VERSION)
                    .post(formBody)
                    .build();

            Response response = client.newCall(request).execute();
            // Only exactly 200 counts as success; any other code, including other 2xx codes, goes
            // through the error branch and must carry a JSON error body.
            if (response.code() == 200) {
                JSONObject jsonObject = new JSONObject(response.body().string());
                // A 200 reply without an account object throws JSONException here and is reported
                // as a wrapped ThinkAccountApiException.
                JSONObject accountJson = jsonObject.getJSONObject(JSON_KEY_JSON_ACCOUNT);
                gDebug.i("email account bind succeeded");
                return parseThinkAccountInfoJson(accountJson);

            } else {
                // A non-JSON error body, such as an HTML page from a proxy, makes the JSONObject
                // constructor throw, and the catch below turns that into ThinkAccountApiException
                // without a server code.
                JSONObject jsonObject = new JSONObject(response.body().string());
                int errorCode = jsonObject.getInt(JSON_KEY_ERROR_CODE);
                String errorMsg = jsonObject.getString(JSON_KEY_ERROR_MSG);
                gDebug.e("email account bind failed, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);
            }

        } catch (JSONException e) {
            // Only JSON failures are caught here; the ThinkAccountApiException thrown in the error
            // branch and any IOException from the network call leave the method unchanged.
            gDebug.e("JSONException when email account bind: ", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * Phone-number counterpart of the email login: it signs with getVerifyPhoneNoSignature and
     * expects the account fields at the top level of the 200 reply, not under an account key.
     */
    public static ThinkAccountInfo loginPhoneNumberAccountWithVerificationCode(final Context context, final String accountPhoneNumber, final String verificationCode) throws ThinkAccountApiException, IOException {
        String serverUrl = getBaseServerUrl(context);
        final String actionLoginUrl = serverUrl + API_URL_PHONE_LOGIN;
        try {
            OkHttpClient client = buildOkHttpClient();

            final String currentProductId = THINK_PRODUCT_ID;
            final String timeStamp = String.valueOf(System.currentTimeMillis());
            String bindSignature = getVerifyPhoneNoSignature(accountPhoneNumber, currentProductId, verificationCode, timeStamp);

            FormBody.Builder formBodyBuilder = new FormBody.Builder()
                    .add(JSON_KEY_PHONE_NUMBER, StringUtils.nonNullString(accountPhoneNumber))
                    .add("verify_code", StringUtils.nonNullString(verificationCode))
                    .add("product_id", currentProductId)
                    .add("timestamp", timeStamp)
                    .add("bind_signature", bindSignature);
            FormBody formBody = ApiHelper.addGenericPara(formBodyBuilder, context).build();
            Request request = new Request.Builder()
                    .url(actionLoginUrl)
                    .addHeader(THINK_API_HEADER_API_VERSION, THINK_API_VERSION)
                    .post(formBody)
                    .build();

            Response response = client.newCall(request).execute();
            if (response.code() == 200) {
                JSONObject jsonObject = new JSONObject(response.body().string());
                gDebug.i("phone number account bind succeeded");
                // Parses the whole reply object, so phone_number, user_id, name, token and active
                // must sit at its top level.
                return parseThinkAccountInfoJsonForPhone(jsonObject);

            } else {
                JSONObject jsonObject = new JSONObject(response.body().string());
                int errorCode = jsonObject.getInt(JSON_KEY_ERROR_CODE);
                String errorMsg = jsonObject.getString(JSON_KEY_ERROR_MSG);
                gDebug.e("phone number account bind failed, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);
            }

        } catch (JSONException e) {
            gDebug.e("JSONException when phone number account bind: ", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * Exchanges a previously issued token for phone account info; unlike the code-based logins it
     * sends no timestamp or signature, only the token, the product id and the generic parameters.
     */
    public static ThinkAccountInfo loginPhoneNumberAccountWithToken(final Context context, final String token) throws ThinkAccountApiException, IOException {
        String serverUrl = getBaseServerUrl(context);
        final String actionLoginUrl = serverUrl + API_URL_PHONE_TOKEN_LOGIN;
        try {
            OkHttpClient client = buildOkHttpClient();

            final String currentProductId = THINK_PRODUCT_ID;

            FormBody.Builder formBodyBuilder = new FormBody.Builder()
                    .add("token", StringUtils.nonNullString(token))
                    .add("product_id", currentProductId);
            FormBody formBody = ApiHelper.addGenericPara(formBodyBuilder, context).build();
            Request request = new Request.Builder()
                    .url(actionLoginUrl)
                    .addHeader(THINK_API_HEADER_API_VERSION, THINK_API_VERSION)
                    .post(formBody)
                    .build();

            Response response = client.newCall(request).execute();
            if (response.code() == 200) {
                JSONObject jsonObject = new JSONObject(response.body().string());
                gDebug.i("phone number account bind succeeded");
                return parseThinkAccountInfoJsonForPhone(jsonObject);

            } else {
                JSONObject jsonObject = new JSONObject(response.body().string());
                int errorCode = jsonObject.getInt(JSON_KEY_ERROR_CODE);
                String errorMsg = jsonObject.getString(JSON_KEY_ERROR_MSG);
                gDebug.e("phone number account bind failed, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);
            }

        } catch (JSONException e) {
            gDebug.e("JSONException when phone number account bind: ", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * Signed text for the Google calls: oauth_id_token with the encoded token, then product_id and
     * timestamp in that order, for example oauth_id_token=abc&product_id=4&timestamp=12345.
     */
    private static String getAuthTokenLoginSignature(String authToken, String currentProductId, String timeStamp) {
        String signString = "oauth_id_token=" + Uri.encode(authToken)
                + '&' + "product_id=" + currentProductId
                + '&' + "timestamp=" + timeStamp;

        String hashString = ThinkSecurity.hmacSha1(signString, getSecurityRequestSignKey());
        if (null != hashString) {
            hashString = hashString.toLowerCase();
        }
        return hashString;
    }

    /**
     * Posts the Google ID token together with the Google email, the recovery email and a
     * verification code. On 200 it returns the nested account, parsed the same way as the email
     * login.
     */
    public static ThinkAccountInfo loginAccountWithGoogleIdToken(final Context context, String googleAudienceIdToken, String googleAccountEmail,
                                                                 String recoveryEmail, String verificationCode) throws ThinkAccountApiException, IOException {
        String serverUrl = getBaseServerUrl(context);
        final String actionLoginUrl = serverUrl + API_URL_OAUTH_ACCOUNT_LOGIN;
        try {
            OkHttpClient client = buildOkHttpClient();
            final String currentProductId = THINK_PRODUCT_ID;
            final String timeStamp = String.valueOf(System.currentTimeMillis());
            // The signature covers only the ID token, product id and timestamp; the emails, the
            // provider and verify_code travel in the same form but are not part of the signed
            // text.
            String requestSignature = getAuthTokenLoginSignature(googleAudienceIdToken, currentProductId, timeStamp);
            FormBody.Builder formBodyBuilder = new FormBody.Builder()
                    .add("oauth_id_token", StringUtils.nonNullString(googleAudienceIdToken))
                    .add(JSON_KEY_OAUTH_PROVIDER, StringUtils.nonNullString(THINK_OAUTH_PROVIDER_TYPE_GOOGLE))
                    .add(JSON_KEY_OAUTH_USER_EMAIL, StringUtils.nonNullString(googleAccountEmail))
                    .add(JSON_KEY_RECOVERY_EMAIL, StringUtils.nonNullString(recoveryEmail))
                    .add("verify_code", StringUtils.nonNullString(verificationCode))
                    .add("product_id", currentProductId)
                    .add("timestamp", timeStamp)
                    .add("request_signature", requestSignature)
                    ;
            FormBody formBody = ApiHelper.addGenericPara(formBodyBuilder, context).build();

            Request request = new Request.Builder()
                    .url(actionLoginUrl)
                    .addHeader(THINK_API_HEADER_API_VERSION, THINK_API_VERSION)
                    .post(formBody)
                    .build();

            Response response = client.newCall(request).execute();
            if (response.code() == 200) {
                // success
                JSONObject jsonObject = new JSONObject(response.body().string());
                JSONObject accountJson = jsonObject.getJSONObject(JSON_KEY_JSON_ACCOUNT);
                gDebug.i("oauth account bind succeeded");
                return parseThinkAccountInfoJson(accountJson);

            } else {
                JSONObject jsonObject = new JSONObject(response.body().string());
                int errorCode = jsonObject.getInt(JSON_KEY_ERROR_CODE);
                String errorMsg = jsonObject.getString(JSON_KEY_ERROR_MSG);
                gDebug.e("oauth account bind failed, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);
            }

        } catch (JSONException e) {
            gDebug.e("JSONException when email account bind: ", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * Asks whether the Google account is already linked and whether a recovery email must be
     * verified, and returns the nested oauth_account_status object parsed into
     * ThinkOauthAccountStatus.
     */
    public static ThinkOauthAccountStatus queryGoogleOauthAccountStatus(final Context context, String googleAudienceIdToken,
                                                                        String googleAccountEmail) throws ThinkAccountApiException,
            IOException {
        try {
            OkHttpClient client = buildOkHttpClient();

            final String actionUrl = getBaseServerUrl(context) + API_URL_OAUTH_ACCOUNT_STATUS;
            final String currentProductId = THINK_PRODUCT_ID;
            final String timeStamp = String.valueOf(System.currentTimeMillis());
            String requestSignature = getAuthTokenLoginSignature(googleAudienceIdToken, currentProductId, timeStamp);
            FormBody.Builder formBodyBuilder = new FormBody.Builder()
                    .add("oauth_id_token", StringUtils.nonNullString(googleAudienceIdToken))
                    .add(JSON_KEY_OAUTH_USER_EMAIL, StringUtils.nonNullString(googleAccountEmail))
                    .add(JSON_KEY_OAUTH_PROVIDER, StringUtils.nonNullString(THINK_OAUTH_PROVIDER_TYPE_GOOGLE))
                    .add("product_id", currentProductId)
                    .add("timestamp", timeStamp)
                    .add("request_signature", requestSignature)
                    ;
            // Built without ApiHelper.addGenericPara, so this request carries only the fields
            // listed above.
            FormBody formBody = formBodyBuilder.build();

            Request request = new Request.Builder()
                    .url(actionUrl)
                    .addHeader(THINK_API_HEADER_API_VERSION, THINK_API_VERSION)
                    .post(formBody)
                    .build();

            Response response = client.newCall(request).execute();
            if (response.code() == 200) {
                // success
                JSONObject jsonObject = new JSONObject(response.body().string());
                // A 200 reply lacking oauth_account_status throws JSONException and reaches the
                // caller as a wrapped ThinkAccountApiException.
                JSONObject oauthAccountStatusJson = jsonObject.getJSONObject(JSON_KEY_JSON_OAUTH_ACCOUNT_STATUS);
                gDebug.d("query oauth account status succeeded");
                return parseThinkOauthAccountStatus(oauthAccountStatusJson);

            } else {
                JSONObject jsonObject = new JSONObject(response.body().string());
                int errorCode = jsonObject.getInt(JSON_KEY_ERROR_CODE);
                String errorMsg = jsonObject.getString(JSON_KEY_ERROR_MSG);
                gDebug.e("query oauth account status, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);
            }

        } catch (JSONException e) {
            gDebug.e("JSONException query oauth account status: ", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * Returns a new client on each call, with the ten-second timeouts; nothing is pooled across
     * calls.
     */
    private static OkHttpClient buildOkHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                .build();
    }


    /**
     * A GET request authenticated only by the user id and token headers; the product id travels as
     * a query parameter because a GET carries no form body.
     */
    public static ThinkAccountInfo queryAccountInfo(final Context context, String userId, String userToken) throws ThinkAccountApiException,
            IOException {
        try {
            OkHttpClient client = buildOkHttpClient();

            String serverUrl = getBaseServerUrl(context);
            // appendQueryParameter encodes the value and adds it after the path, giving base +
            // /account/info?product_id=4.
            Uri accountInfoUri = Uri.parse(serverUrl + API_URL_ACCOUNT_INFO).buildUpon()
                    .appendQueryParameter("product_id", THINK_PRODUCT_ID)
                    .build();

            Request request = new Request.Builder()
                    .url(accountInfoUri.toString())
                    .addHeader(THINK_API_HEADER_USER_ID, userId)
                    .addHeader(THINK_API_HEADER_USER_TOKEN, userToken)
                    .addHeader(THINK_API_HEADER_API_VERSION, THINK_API_VERSION)
                    .build();

            Response response = client.newCall(request).execute();
            if (response.code() == 200) {
                // success
                JSONObject jsonObject = new JSONObject(response.body().string());
                JSONObject accountJson = jsonObject.getJSONObject(JSON_KEY_JSON_ACCOUNT);
                gDebug.i("query account info succeeded");

                return parseThinkAccountInfoJson(accountJson);
            } else {
                JSONObject jsonObject = new JSONObject(response.body().string());
                int errorCode = jsonObject.getInt(JSON_KEY_ERROR_CODE);
                String errorMsg = jsonObject.getString(JSON_KEY_ERROR_MSG);
                gDebug.e("query account info, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);
            }

        } catch (JSONException e) {
            gDebug.e("JSONException when email account bind: ", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * Posts the new recovery email and its verification code with the user id and token headers,
     * and returns the refreshed account from the nested account object of the reply.
     */
    public static ThinkAccountInfo updateRecoveryEmail(final Context context, String userId, String userToken,
                                                       String recoveryEmail, String emailVerifyCode) throws ThinkAccountApiException,
            IOException {

        try {
            OkHttpClient client = buildOkHttpClient();

            String actionUrl = getBaseServerUrl(context) + API_URL_UPDATE_RECOVERY_EMAIL;

            FormBody.Builder formBodyBuilder = new FormBody.Builder()
                    .add(JSON_KEY_RECOVERY_EMAIL, StringUtils.nonNullString(recoveryEmail))
                    .add("verify_code", StringUtils.nonNullString(emailVerifyCode))
                    .add("product_id", THINK_PRODUCT_ID);

            // No signature and no generic parameters are added here; the request is tied to the
            // user only through the id and token headers.
            FormBody formBody = formBodyBuilder.build();

            Request request = new Request.Builder()
                    .url(actionUrl)
                    .addHeader(THINK_API_HEADER_USER_ID, userId)
                    .addHeader(THINK_API_HEADER_USER_TOKEN, userToken)
                    .addHeader(THINK_API_HEADER_API_VERSION, THINK_API_VERSION)
                    .post(formBody)
                    .build();

            Response response = client.newCall(request).execute();
            if (response.code() == 200) {
                // success
                JSONObject jsonObject = new JSONObject(response.body().string());
                JSONObject accountJson = jsonObject.getJSONObject(JSON_KEY_JSON_ACCOUNT);
                gDebug.i("query account info succeeded");

                return parseThinkAccountInfoJson(accountJson);
            } else {
                JSONObject jsonObject = new JSONObject(response.body().string());
                int errorCode = jsonObject.getInt(JSON_KEY_ERROR_CODE);
                String errorMsg = jsonObject.getString(JSON_KEY_ERROR_MSG);
                gDebug.e("query account info, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);
            }
        } catch (JSONException e) {
            gDebug.e("JSONException when email account bind: ", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * Posts the product id and the generic parameters with the user headers, and returns whether
     * the 200 reply's status equals success.
     */
    public static boolean logoutAccount(final Context context, String userId, String userToken) throws ThinkAccountApiException,
            IOException {
        try {
            // Builds a client with the same three ten-second timeouts as buildOkHttpClient,
            // constructed inline.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(CONNECTION_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(WRITE_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                    .build();

            String serverUrl = getBaseServerUrl(context);
            String actionLoginUrl = serverUrl + API_URL_LOGOUT_ACCOUNT;
            FormBody.Builder formBodyBuilder = new FormBody.Builder()
                    .add("product_id", THINK_PRODUCT_ID);
            FormBody formBody = ApiHelper.addGenericPara(formBodyBuilder, context)
                    .build();

            Request request = new Request.Builder()
                    .url(actionLoginUrl)
                    .addHeader(THINK_API_HEADER_USER_ID, userId)
                    .addHeader(THINK_API_HEADER_USER_TOKEN, userToken)
                    .addHeader(THINK_API_HEADER_API_VERSION, THINK_API_VERSION)
                    .post(formBody)
                    .build();

            Response response = client.newCall(request).execute();
            if (response.code() == 200) {
                String res = response.body().string();
                gDebug.d("Action Result:" + res);
                JSONObject jsonObject = new JSONObject(res);
                // Exact, case-sensitive comparison: a 200 reply with status SUCCESS or failed
                // returns false rather than throwing, and a missing status throws JSONException.
                return jsonObject.getString(JSON_KEY_ACTION_RESPONSE_RESULT_STATUS)
                        .equals(ACTION_RESPONSE_RESULT_STATUS_SUCCESS);

            } else {
                JSONObject jsonObject = new JSONObject(response.body().string());
                int errorCode = jsonObject.getInt(JSON_KEY_ERROR_CODE);
                String errorMsg = jsonObject.getString(JSON_KEY_ERROR_MSG);
                gDebug.e("Logout Failed, errorCode: " + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);
            }

        } catch (JSONException e) {
            gDebug.e("JSONException when logout: ", e);
            throw new ThinkAccountApiException(e);
        }
    }

    // return true if success, otherwise throw exception
    public static boolean verifyCode(Context context, String accountEmail, String verificationCode) throws ThinkAccountApiException,
            IOException {
        // Checks an email code without logging in: it signs the same text as the email login but
        // sends the hash under verify_signature, and adds no generic parameters.
        String serverUrl = getBaseServerUrl(context);
        String actionLoginUrl = serverUrl + API_URL_VERIFY_VERIFICATION_CODE;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(CONNECTION_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(WRITE_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                    .build();

            String currentProductId = THINK_PRODUCT_ID;
            String timeStamp = String.valueOf(System.currentTimeMillis());
            // Uses the same signing routine as loginEmailAccountWithVerificationCode, so a given
            // email, code and timestamp produce the same hash for both endpoints.
            String verifySignature = getVerifyEmailSignature(accountEmail, currentProductId, verificationCode, timeStamp);

            FormBody.Builder formBodyBuilder = new FormBody.Builder()
                    .add(JSON_KEY_EMAIL, StringUtils.nonNullString(accountEmail))
                    .add("verify_code", StringUtils.nonNullString(verificationCode))
                    .add("product_id", currentProductId)
                    .add("timestamp", timeStamp)
                    .add("verify_signature", verifySignature);

            FormBody formBody = formBodyBuilder.build();

            Request request = new Request.Builder()
                    .url(actionLoginUrl)
                    .addHeader(THINK_API_HEADER_API_VERSION, THINK_API_VERSION)
                    .post(formBody)
                    .build();

            Response response = client.newCall(request).execute();
            if (response.code() == 200) {
                String res = response.body().string();
                gDebug.d("Action Result:" + res);

                JSONObject jsonObject = new JSONObject(res);
                String status = jsonObject.getString(JSON_KEY_ACTION_RESPONSE_RESULT_STATUS);
                // A 200 reply whose status is anything other than success, compared
                // case-sensitively, returns false; only non-200 replies and JSON failures throw.
                return status.equals(ACTION_RESPONSE_RESULT_STATUS_SUCCESS);

            } else {
                JSONObject jsonObject = new JSONObject(response.body().string());
                int errorCode = jsonObject.getInt(JSON_KEY_ERROR_CODE);
                String errorMsg = jsonObject.getString(JSON_KEY_ERROR_MSG);
                gDebug.e("verify code failed, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);
            }

        } catch (JSONException e) {
            gDebug.e("JSONException when email account bind: ", e);
            throw new ThinkAccountApiException(e);
        }
    }

    // return true if success, otherwise throw exception
    public static boolean verifyPhoneCode(Context context, String accountPhone, String verificationCode) throws ThinkAccountApiException,
            IOException {
        // Phone version of verifyCode: it signs with getVerifyPhoneNoSignature and posts to the
        // phone verification path, with the same false-or-throw result rules.
        String serverUrl = getBaseServerUrl(context);
        String actionLoginUrl = serverUrl + API_URL_VERIFY_PHONE_VERIFICATION_CODE;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(CONNECTION_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(WRITE_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                    .build();

            String currentProductId = THINK_PRODUCT_ID;
            String timeStamp = String.valueOf(System.currentTimeMillis());
            // The timestamp string is shared by the signature and the form field, as in the other
            // signed calls.
            String verifySignature = getVerifyPhoneNoSignature(accountPhone, currentProductId, verificationCode, timeStamp);
            gDebug.i(accountPhone);
            FormBody.Builder formBodyBuilder = new FormBody.Builder()
                    .add(JSON_KEY_PHONE_NUMBER, StringUtils.nonNullString(accountPhone))
                    .add("verify_code", StringUtils.nonNullString(verificationCode))
                    .add("product_id", currentProductId)
                    .add("timestamp", timeStamp)
                    .add("verify_signature", verifySignature);

            FormBody formBody = formBodyBuilder.build();

            Request request = new Request.Builder()
                    .url(actionLoginUrl)
                    .addHeader(THINK_API_HEADER_API_VERSION, THINK_API_VERSION)
                    .post(formBody)
                    .build();

            Response response = client.newCall(request).execute();
            gDebug.i(response.code() + "");
            if (response.code() == 200) {
                String res = response.body().string();
                gDebug.d("Action Result:" + res);

                JSONObject jsonObject = new JSONObject(res);
                String status = jsonObject.getString(JSON_KEY_ACTION_RESPONSE_RESULT_STATUS);
                return status.equals(ACTION_RESPONSE_RESULT_STATUS_SUCCESS);

            } else {
                JSONObject jsonObject = new JSONObject(response.body().string());
                int errorCode = jsonObject.getInt(JSON_KEY_ERROR_CODE);
                String errorMsg = jsonObject.getString(JSON_KEY_ERROR_MSG);
                gDebug.e("verify code failed, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);
            }

        } catch (JSONException e) {
            gDebug.e("JSONException when email account bind: ", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * Signed text for requesting a code: email, product_id and timestamp without any verify_code,
     * for example email=a%40b.c&product_id=4&timestamp=12345. sendTipEmail reuses it as well.
     */
    private static String getSendVerifyCodeEmailSignature(String email, String currentProductId, String timeStamp) {
        String signString = "email=" + Uri.encode(email)
                + '&' + "product_id=" + currentProductId
                + '&' + "timestamp=" + timeStamp;

        String hashString = ThinkSecurity.hmacSha1(signString, getSecurityRequestSignKey());
        if (null != hashString) {
            hashString = hashString.toLowerCase();
        }
        return hashString;
    }

    // return verify code if success, otherwise throw exception
    public static SendVerifyCodeResult sendVerifyCodeEmail(Context context, String accountEmail, VerifyCodeAction verifyCodeAction)
            throws ThinkAccountApiException, IOException {
        // Stays null unless the reply reports success, so callers must handle a null return on a
        // 200 reply.
        SendVerifyCodeResult sendVerifyCodeResult = null;
        String serverUrl = getBaseServerUrl(context);
        // The email and the locale's country are also sent as URL query parameters, next to the
        // form body, and are encoded by the builder.
        Uri.Builder builder = Uri.parse(serverUrl + API_URL_SEND_VERIFICATION_EMAIL).buildUpon()
                .appendQueryParameter("track_email", StringUtils.nonNullString(accountEmail))
                .appendQueryParameter("track_region", StringUtils.nonNullString(CustomLocaleUtils.getLocale().getCountry()));
        Uri sendAppVerificationEmailUri = builder.build();

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                .build();
        // Date.getTime gives the same millisecond count as System.currentTimeMillis, so the
        // timestamp format matches the other signed calls.
        String timeStamp = String.valueOf((new Date()).getTime());
        String requestSignature = getSendVerifyCodeEmailSignature(accountEmail, THINK_PRODUCT_ID, timeStamp);
        // action_type carries the enum's number, so VerifyEmail sends 3. The device, language,
        // model and version fields are sent but are not part of request_signature.
        FormBody formBody = new FormBody.Builder()
                .add(JSON_KEY_EMAIL, StringUtils.nonNullString(accountEmail))
                .add("product_id", THINK_PRODUCT_ID)
                .add("action_type", String.valueOf(verifyCodeAction.getValue()))
                .add("timestamp", timeStamp)
                .add("device_uuid", StringUtils.nonNullString(AndroidUtils.getAndroidId(context)))
                .add("language", CustomLocaleUtils.getLocale().getLanguage() + '_' + CustomLocaleUtils.getLocale().getCountry())
                .add("device_model", StringUtils.nonNullString(Build.MODEL))
                .add("app_version", StringUtils.nonNullString(CommonUtils.getVersionName()))
                .add("request_signature", requestSignature)
                .build()
                ;

        Request request = new Request.Builder()
                .url(sendAppVerificationEmailUri.toString())
                .addHeader(THINK_API_HEADER_API_VERSION, THINK_API_VERSION)
                .post(formBody)
                .build();

        // The call runs outside the try, so IOException propagates; the two try blocks below catch
        // only JSON failures.
        Response response = client.newCall(request).execute();
        if (response.code() == 200) {
            String body = null;
            try {
                body = response.body().string();
                JSONObject jsonObject = new JSONObject(body);
                gDebug.i("send verify email succeeded");
                String status = jsonObject.getString(JSON_KEY_ACTION_RESPONSE_RESULT_STATUS);
                // A matching status requires verify_code in the reply; if it is missing,
                // JSONException is thrown even though the send was reported as successful.
                if (SEND_VERIFY_CODE_STATUS_SUCCESS.equalsIgnoreCase(status)) {
                    String verifyCode = jsonObject.getString(JSON_KEY_SEND_VERIFY_RESULT_VERIFY_CODE);
                    sendVerifyCodeResult = new SendVerifyCodeResult();
                    sendVerifyCodeResult.verifyCode = verifyCode;
                    sendVerifyCodeResult.isSuccess = true;
                    return sendVerifyCodeResult;

                } else {
                    // Returns the still-null result, so a 200 reply with a non-success status
                    // reaches the caller as null, not as an exception.
                    return sendVerifyCodeResult;
                }

            } catch (JSONException e) {
                gDebug.e("JSONException when send verify email, body: " + body, e);
                throw new ThinkAccountApiException(e);
            }

        } else {
            String body = null;
            try {
                body = response.body().string();
                JSONObject jsonObject = new JSONObject(body);
                int errorCode = jsonObject.getInt(JSON_KEY_ERROR_CODE);
                String errorMsg = jsonObject.getString(JSON_KEY_ERROR_MSG);
                gDebug.e("send verify email failed, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);

            } catch (JSONException e) {
                gDebug.e("JSONException when send verify email, body: " + body, e);
                throw new ThinkAccountApiException(e);
            }

        }
    }

    /**
     * The phone number is encoded under the email= key, so the signed text matches the email send
     * layout with the number in place of the address, while the form sends it as phone_number.
     */
    private static String getSendVerifyCodePhoneNoSignature(String phoneNumber, String currentProductId, String timeStamp) {
        String signString = "email=" + Uri.encode(phoneNumber)
                + '&' + "product_id=" + currentProductId
                + '&' + "timestamp=" + timeStamp;

        String hashString = ThinkSecurity.hmacSha1(signString, getSecurityRequestSignKey());
        if (null != hashString) {
            hashString = hashString.toLowerCase();
        }
        return hashString;
    }

    // return the response status if success, otherwise throw exception
    public static String sendVerifyCodePhoneNo(Context context, String accountPhoneNumber, VerifyCodeAction verifyCodeAction)
            throws ThinkAccountApiException, IOException {
        // Holds the raw status string from the reply; no comparison is made here.
        String sendVerifyCodeResult = null;
        String serverUrl = getBaseServerUrl(context);
        String sendVerificationPhoneNumberUrl = serverUrl + API_URL_SEND_VERIFICATION_PHONE_NUMBER;
        Uri.Builder builder = Uri.parse(sendVerificationPhoneNumberUrl).buildUpon();
        // The builder adds no query parameters here, so the URI is just the base plus the phone
        // send path.
        Uri sendVerificationPhoneNumberUri = builder.build();

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                .build();
        String timeStamp = String.valueOf((new Date()).getTime());
        String requestSignature = getSendVerifyCodePhoneNoSignature(accountPhoneNumber, THINK_PRODUCT_ID, timeStamp);
        FormBody formBody = new FormBody.Builder()
                .add(JSON_KEY_PHONE_NUMBER, StringUtils.nonNullString(accountPhoneNumber))
                .add("product_id", THINK_PRODUCT_ID)
                .add("action_type", String.valueOf(verifyCodeAction.getValue()))
                .add("timestamp", timeStamp)
                .add("device_uuid", StringUtils.nonNullString(AndroidUtils.getAndroidId(context)))
                .add("language", CustomLocaleUtils.getLocale().getLanguage() + '_' + CustomLocaleUtils.getLocale().getCountry())
                .add("device_model", StringUtils.nonNullString(Build.MODEL))
                .add("app_version", StringUtils.nonNullString(CommonUtils.getVersionName()))
                .add("request_signature", requestSignature)
                .build()
                ;

        Request request = new Request.Builder()
                .url(sendVerificationPhoneNumberUri.toString())
                .addHeader(THINK_API_HEADER_API_VERSION, THINK_API_VERSION)
                .post(formBody)
                .build();

        Response response = client.newCall(request).execute();
        if (response.code() == 200) {
            String body = null;
            try {
                body = response.body().string();
                JSONObject jsonObject = new JSONObject(body);
                gDebug.i("send verify phone number succeeded");
                // The status is returned exactly as sent, so the caller decides what counts as
                // success; a missing status throws JSONException.
                sendVerifyCodeResult = jsonObject.getString(JSON_KEY_ACTION_RESPONSE_RESULT_STATUS);
                return sendVerifyCodeResult;

            } catch (JSONException e) {
                gDebug.e("JSONException when send verify phone number, body: " + body, e);
                throw new ThinkAccountApiException(e);
            }

        } else {
            String body = null;
            try {
                body = response.body().string();
                JSONObject jsonObject = new JSONObject(body);
                int errorCode = jsonObject.getInt(JSON_KEY_ERROR_CODE);
                String errorMsg = jsonObject.getString(JSON_KEY_ERROR_MSG);
                gDebug.e("send verify phone number failed, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);

            } catch (JSONException e) {
                gDebug.e("JSONException when send verify phone number, body: " + body, e);
                throw new ThinkAccountApiException(e);
            }

        }
    }

    // return true if the tip email was sent, otherwise throw exception
    public static boolean sendTipEmail(Context context, final String email, String mailTipId) throws ThinkAccountApiException, IOException {
        // Requests a tip email identified by mailTipId. It signs with the send-code email
        // signature and returns whether the 200 reply's status is success, ignoring case.
        String serverUrl = getBaseServerUrl(context);
        boolean sendTipEmail = false;
        String sendTipEmailUrl = serverUrl + API_URL_SEND_TIP_EMAIL;
        Uri.Builder builder = Uri.parse(sendTipEmailUrl).buildUpon()
                .appendQueryParameter("track_email", StringUtils.nonNullString(email))
                .appendQueryParameter("track_region", StringUtils.nonNullString(CustomLocaleUtils.getLocale().getCountry()));

        Uri sendTipEmailUri = builder.build();

        String body = null;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(CONNECTION_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(WRITE_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                    .build();

            String timeStamp = String.valueOf((new Date()).getTime());
            // The signature covers only email, product id and timestamp, so tip_id is sent
            // unsigned next to it.
            String requestSignature = getSendVerifyCodeEmailSignature(email, THINK_PRODUCT_ID, timeStamp);
            FormBody formBody = new FormBody.Builder()
                    .add(JSON_KEY_EMAIL, StringUtils.nonNullString(email))
                    .add("product_id", THINK_PRODUCT_ID)
                    .add("tip_id", mailTipId)
                    .add("timestamp", timeStamp)
                    .add("device_uuid", StringUtils.nonNullString(AndroidUtils.getAndroidId(context)))
                    .add("language", CustomLocaleUtils.getLocale().getLanguage() + '_' + CustomLocaleUtils.getLocale().getCountry())
                    .add("device_model", StringUtils.nonNullString(Build.MODEL))
                    .add("app_version", StringUtils.nonNullString(CommonUtils.getVersionName()))
                    .add("request_signature", requestSignature)
                    .build();

            Request request = new Request.Builder()
                    .url(sendTipEmailUri.toString())
                    .addHeader(THINK_API_HEADER_API_VERSION, THINK_API_VERSION)
                    .post(formBody)
                    .build();

            Response response = client.newCall(request).execute();

            // The body is read once before branching because OkHttp's string() consumes it;
            // holding it in body lets the catch log it for either branch.
            body = response.body().string();
            if (response.code() == 200) {
                JSONObject jsonObject = new JSONObject(body);
                gDebug.i("send verify email succeeded");
                String status = jsonObject.getString(JSON_KEY_ACTION_RESPONSE_RESULT_STATUS);
                // A 200 reply with any other status leaves the result false rather than throwing,
                // so the final return reports false.
                sendTipEmail = SEND_VERIFY_CODE_STATUS_SUCCESS.equalsIgnoreCase(status);

            } else {
                JSONObject jsonObject = new JSONObject(body);
                int errorCode = jsonObject.getInt(JSON_KEY_ERROR_CODE);
                String errorMsg = jsonObject.getString(JSON_KEY_ERROR_MSG);
                gDebug.e("send verify email failed, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);
            }

        } catch (JSONException e) {
            gDebug.e("JSONException when send verify email: ", e);
            gDebug.e("error response body: " + body);
            throw new ThinkAccountApiException(e);
        }

        // Reached only from the 200 branch; the error branch always throws before this point.
        return sendTipEmail;
    }

    /**
     * Result of queryGoogleOauthAccountStatus, filled only by parseThinkOauthAccountStatus;
     * recoveryEmail is an empty string when the server omits it.
     */
    public static class ThinkOauthAccountStatus {
        public boolean isAuthAccountLinked;
        public boolean isRecoveryEmailAuthRequired;
        public String recoveryEmail;

    }

    /**
     * Returned by sendVerifyCodeEmail only on success, with isSuccess set to true and verifyCode
     * taken from the reply; on a non-success status the method returns null instead of an
     * instance.
     */
    public static class SendVerifyCodeResult {
        public Boolean isSuccess;
        public String verifyCode;
    }

    /**
     * Each constant carries the number that sendVerifyCodeEmail and sendVerifyCodePhoneNo send as
     * action_type, from 1 to 4 in declaration order.
     */
    public enum VerifyCodeAction {
        ResetPassword(1),
        BindEmailAccount(2),
        VerifyEmail(3),
        VerifyPhone(4);

        private int mValue;

        VerifyCodeAction(int value) {
            mValue = value;
        }

        /**
         * Returns the fixed number given at construction, for example 4 for VerifyPhone, which is
         * then converted to the string form sent in action_type.
         */
        public int getValue() {
            return mValue;
        }
    }
}
