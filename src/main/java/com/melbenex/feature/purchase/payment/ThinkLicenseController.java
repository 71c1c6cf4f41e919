/*
 * Keeps the user's license state for the app by fetching it from the account server, caching it
 * encrypted on the device and announcing every change. queryThinkLicenseInfo sends a GET with the
 * user id and token plus a time-based nonce, checks the server's signature over that nonce and
 * turns the license_info JSON into one of four license classes through
 * parseLicenseInfoOfLicenseJson. syncThinkLicenseInfo passes a fetched license to
 * saveUserLicenseInfo, which stores it as encrypted JSON in the LicenseProfile config and calls
 * notifyLicenseChanged. notifyLicenseChanged records a downgrade flag and posts a
 * LicenseStatusChangedEvent. The email and phone queries are separate POSTs that only report
 * whether a Pro license exists, and logging out clears the whole profile.
 */
package com.melbenex.feature.purchase.payment;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.melbenex.constants.ThinkApiConstants;
import com.melbenex.data.local.sp.GlobalConfigController;
import com.melbenex.data.remote.sp.RemoteConfigController;
import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.account.ThinkAccountController;
import com.melbenex.feature.license.ThinkPurchaseController;
import com.melbenex.feature.license.licensemanager.bean.LicenseInfos.FreeThinkLicenseInfo;
import com.melbenex.feature.license.licensemanager.bean.LicenseInfos.PeriodThinkLicenseInfo;
import com.melbenex.feature.license.licensemanager.bean.LicenseInfos.ProLifetimeThinkLicenseInfo;
import com.melbenex.feature.license.licensemanager.bean.LicenseInfos.ProSubsThinkLicenseInfo;
import com.melbenex.feature.license.licensemanager.bean.LicenseInfos.ThinkLicenseInfo;
import com.melbenex.feature.license.licensemanager.bean.LicenseInfos.TrialThinkLicenseInfo;
import com.melbenex.feature.license.licensemanager.bean.LicenseStatus;
import com.melbenex.feature.license.licensemanager.bean.LicenseType;
import com.melbenex.util.ApiHelper;
import com.welvelix.common.ConfigProxy;
import com.welvelix.common.ThLog;
import com.welvelix.common.security.ThinkSecurity;
import com.welvelix.common.track.EasyTracker;
import com.welvelix.common.util.AndroidUtils;
import com.welvelix.common.util.StringUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装了与服务器用户License查询有关的API操作
 */
public class ThinkLicenseController implements ThinkAccountController.ThinkAccountControllerListener {
    private static final ThLog gDebug =
            ThLog.createCommonLogger(ThLog.getDecryptedLogTag("3307060A342B1F040A01173A2419091B1D0B330B1315"));
    /**
     * license profile name
     */
    private static final String CONFIG_FILE_NAME = "LicenseProfile";
    /**
     * Config key under which the encrypted license JSON is stored; saveUserLicenseInfo writes it
     * and getCachedLicenseInfo reads it.
     */
    private static final String CFG_KEY_LICENSE_INFO = "LicenseInfo";
    /**
     * Config key holding one of the LICENSE_DOWNGRADED_FLAG_* values; hasEverDowngraded tests only
     * whether this key exists.
     */
    private static final String CFG_KEY_LICENSE_DOWNGRADED_FLAG = "LicenseDowngraded";

    /**
     * Paths appended to getBaseServerUrl(); the email and phone queries both post to
     * API_URL_FIND_LICENSE_STATUS.
     */
    private static final String API_URL_GET_LICENSE_INFO = "/license/license_info";
    private static final String API_URL_GET_LICENSE_STATUS_BY_EMAIL = "/license/license_by_email";
    private static final String API_URL_FIND_LICENSE_STATUS = "/license/find_license_status";
    private static final String API_URL_GET_LICENSE_STATUS_BY_PHONE = "/license/license_by_phone";
    /**
     * JSON keys shared by the server response and the local cache, so
     * parseLicenseInfoOfLicenseJson can read both what the server sends and what
     * getLicenseInfoJsonString writes.
     */
    private static final String JSON_KEY_JSON_LICENSE_INFO = "license_info";
    private static final String JSON_KEY_LICENSE_TYPE = "type";
    private static final String JSON_KEY_LICENSE_PRODUCT_ID = "product_id";
    private static final String JSON_KEY_LICENSE_IS_PRO = "is_pro";
    private static final String JSON_KEY_LICENSE_CAN_CONFIRM = "can_confirm";
    private static final String JSON_KEY_LICENSE_SIGNATURE = "signature";

    private static final String JSON_KEY_LICENSE_PERIOD_MONTH = "license_period_month";
    private static final String JSON_KEY_LICENSE_ORDER_RENEW = "order_renew";
    private static final String JSON_KEY_LICENSE_IS_TRIAL_LICENSE_CREATED = "is_trial_license_created";

    private static final String JSON_KEY_LICENSE_STATUS = "status";
    private static final String JSON_KEY_LICENSE_BEGIN_DATE = "begin_date";
    private static final String JSON_KEY_LICENSE_END_DATE = "end_date";
    private static final String JSON_KEY_LICENSE_SOURCE_TYPE = "license_source_type";


    /**
     * Appended to the Android ID to build mProfileEncryptKey, the key for the cached license.
     */
    private static final String CONFIG_KEY_POSTFIX = ThinkSecurity.decryptWithDefaultKey("374244887599FAE6F0B212150B6E0F7B40E7846035AF71D4");
    /**
     * google_play_inapp payments -> ProLifetime in-app license
     */
    public static final int THINK_LICENSE_SOURCE_TYPE_PLAY_PRO_IAB = 3;
    /**
     * Values written by notifyLicenseChanged; NONE is also the default that
     * getLicenseDowngradedFlag returns when the key is absent.
     */
    public static final int LICENSE_DOWNGRADED_FLAG_NONE = 0;
    public static final int LICENSE_DOWNGRADED_FLAG_PLAY_SUBS_TO_FREE = 3;
    public static final int LICENSE_DOWNGRADED_FLAG_PRO_KEY_TO_FREE = 1;
    public static final int LICENSE_DOWNGRADED_FLAG_INHOUSE_PRO_LIFETIME_TO_FREE = 2;
    public static final int LICENSE_DOWNGRADED_FLAG_TRIAL_TO_FREE = 4;
    public static final int LICENSE_DOWNGRADED_FLAG_PLAY_IAB_TO_FREE = 5;
    public static final int LICENSE_DOWNGRADED_FLAG_INHOUSE_SUBS_TO_FREE = 6;

    /**
     * HMAC key used by the email and phone query signature helpers.
     */
    private static final String LICENSE_QUERY_SING_KEY = ThinkSecurity.decryptWithDefaultKey("FFBA31B6A7207A6BCB5C7918246F210D");
    /**
     * Returned by getBaseServerUrl instead of the normal account base URL when the global config
     * selects the staging server.
     */
    private static final String SERVICE_URL_STAGING = "https://account.appvendor.example/api";
    /**
     * Source types are compared against oldLicenseInfo.licenseSourceType in notifyLicenseChanged
     * to choose the downgrade flag.
     */
    public static final int THINK_LICENSE_SOURCE_TYPE_NONE = 0;
    public static final int THINK_LICENSE_SOURCE_TYPE_THINKSTORE = 1;
    /**
     * google_play_pro_key payments ->  ProLifetime pro key payment id license
     */
    public static final int THINK_LICENSE_SOURCE_TYPE_PLAY_PRO_KEY = 2;
    /**
     * Lazily built singleton, guarded by the class lock in getInstance.
     */
    private static ThinkLicenseController gInstance = null;

    private ConfigProxy mConfigProxy;
    private Context mAppContext;
    /**
     * Android ID, or an empty string when it is null, followed by CONFIG_KEY_POSTFIX; the cached
     * license is encrypted and decrypted with this key.
     */
    private String mProfileEncryptKey;

    /**
     * Keeps the application context instead of the caller's context, so the singleton does not
     * hold an Activity.
     */
    private ThinkLicenseController(Context context) {
        mAppContext = context.getApplicationContext();
        mConfigProxy = new ConfigProxy(CONFIG_FILE_NAME);
        mProfileEncryptKey = StringUtils.nonNullString(AndroidUtils.getAndroidId(mAppContext)) + CONFIG_KEY_POSTFIX;
    }

    /**
     * Double-checked locking creates the instance once; the context passed on later calls is
     * ignored.
     */
    public static ThinkLicenseController getInstance(Context context) {
        if (gInstance == null) {
            synchronized (ThinkLicenseController.class) {
                if (gInstance == null) {
                    gInstance = new ThinkLicenseController(context);
                }
            }
        }
        return gInstance;
    }

    /**
     * Picks the staging URL or the configured account base URL on each request, so changing the
     * staging switch affects the next call.
     */
    private String getBaseServerUrl() {
        if (GlobalConfigController.INSTANCE.isUseStagingServer()) {
            return SERVICE_URL_STAGING;
        }
        return ThinkApiConstants.getThinkAccountBaseUrl();
    }

    /**
     * query user's license information(ThinkLicenseInfo) from server
     *
     * @throws IOException
     */
    public ThinkLicenseInfo queryThinkLicenseInfo(final String thinkUserId, final String thinkUserToken) throws ThinkAccountApiException, IOException {
        // Calls the network synchronously and must run off the main thread. Returns null when the
        // server sends license_info as JSON null, meaning the user has no license. IOException
        // from the call is rethrown unchanged, and JSON, state and argument errors are wrapped in
        // ThinkAccountApiException.
        gDebug.v("query the product license info by user_id & user_token for current product Id");
        OkHttpClient okHttpClient = new OkHttpClient();
        String requestUrl = getBaseServerUrl() + API_URL_GET_LICENSE_INFO;
        // The nonce is the current time in milliseconds; the server must return the HMAC of this
        // exact string, which ties the response to this request.
        String nonce = String.valueOf(System.currentTimeMillis());

        Uri.Builder uriBuilder = Uri.parse(requestUrl).buildUpon()
                .appendQueryParameter("product_id", "4")
                .appendQueryParameter("nonce", nonce);
        // ApiHelper adds its common parameters to the query before the URL is built.
        uriBuilder = ApiHelper.addGenericPara(uriBuilder, mAppContext);

        Request.Builder builder = new Request.Builder()
                .url(uriBuilder.build().toString())
                .addHeader("X-Think-User-Id", thinkUserId)
                .addHeader("X-Think-User-Token", thinkUserToken)
                .addHeader("X-Think-API-Version", "1.1");
        Request request = builder.build();
        String jsonString = null;
        try {
            Response response = okHttpClient.newCall(request).execute();
            if (response.code() == 200) {
                gDebug.i("Get License Info succeeded");
                // The body can be read only once, so it is kept in jsonString for the JSON-error
                // log below.
                jsonString = response.body().string();
                JSONObject json = new JSONObject(jsonString);
                // getString throws JSONException when signature is missing, which ends up as a
                // wrapped ThinkAccountApiException.
                String signature = json.getString(JSON_KEY_LICENSE_SIGNATURE);
                // Valid only when the server value matches the lowercase local HMAC, ignoring
                // case; a null local HMAC also counts as invalid and leads to error 10101.
                boolean isSignatureValid = signature != null && signature.equalsIgnoreCase(getLicenseResultSignature(nonce));
                if (!isSignatureValid) {
                    gDebug.e("Get License Status failed, license result signature is invalid");
                    throw new ThinkAccountApiException("license result signature is invalid", 10101);
                } else {
                    ThinkLicenseInfo licenseInfo = null;

                    // A missing license_info key is an error (10102), while a key present with a
                    // JSON null value is the normal no-license result.
                    if (!json.has(JSON_KEY_JSON_LICENSE_INFO)) {
                        gDebug.e("No LicenseInfo json key");
                        throw new ThinkAccountApiException("No LicenseInfo json key", 10102);
                    }

                    if (json.isNull(JSON_KEY_JSON_LICENSE_INFO)) {
                        gDebug.d("user has no License for the product id");
                    } else {
                        // The license is only parsed here and not saved; callers such as
                        // syncThinkLicenseInfo store it.
                        licenseInfo = parseLicenseInfoOfLicenseJson(json.getJSONObject(JSON_KEY_JSON_LICENSE_INFO));

                        /*
                        上报pro状态，以及pro、free状态转化的数据
                         */
                        ThinkLicenseInfo mOldLicense = getCachedLicenseInfo();
                        // The is_pro user property is reported only when the cached and new
                        // licenses disagree on being Pro; it is skipped when either is null.
                        if (mOldLicense != null && licenseInfo != null && mOldLicense.isProLicense() != licenseInfo.isProLicense()) {
                            EasyTracker.UserPropertyBuilder userPropertyBuilder = new EasyTracker.UserPropertyBuilder();
                            userPropertyBuilder.add("is_pro", ThinkLicenseController.getInstance(mAppContext).isProLicense() ? "YES" : "NO");
                            EasyTracker.getInstance().setUserProperties(userPropertyBuilder.build());
                        }
                    }
                    return licenseInfo;
                }
            } else {
                // Error responses must carry JSON with error_code and error; otherwise the
                // JSONException handler wraps the failure, and jsonString is still null in its
                // log.
                gDebug.e("Get License Status from server failed, response.code()= " + response.code());

                JSONObject json = new JSONObject(response.body().string());
                int errorCode = json.getInt("error_code");
                String errorMessage = json.getString("error");
                gDebug.e("Get License Status failed, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMessage, errorCode);
            }
        } catch (JSONException e) {
            gDebug.e("JSONException when query product license", e);
            gDebug.d("Json result :" + jsonString);
            throw new ThinkAccountApiException(e);

        } catch (IllegalStateException e) {
            gDebug.e("IllegalStateException when when query product license", e);
            throw new ThinkAccountApiException(e);

        } catch (IllegalArgumentException e) {
            gDebug.e("IllegalArgumentException when when query product license", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * query the email -> Pro status License of current app product
     */
    public LicenseStatusByEmail queryProLicenseStatusByEmail(final String email) throws ThinkAccountApiException, IOException {
        // Posts a form rather than a GET, and sends no user id, token or nonce, so no response
        // signature is checked.
        OkHttpClient okHttpClient = new OkHttpClient();
        String requestUrl = getBaseServerUrl() + API_URL_FIND_LICENSE_STATUS;

        FormBody.Builder formParaBuilder = new FormBody.Builder()
                .add("product_id", "4")
                .add("email", StringUtils.nonNullString(email));

        formParaBuilder = ApiHelper.addGenericPara(formParaBuilder, mAppContext);

        FormBody formBody = formParaBuilder.build();
        Request.Builder builder = new Request.Builder()
                .url(requestUrl)
                .post(formBody)
                .addHeader("X-Think-API-Version", "1.1");
        Request request = builder.build();
        String jsonString = null;
        try {
            Response response = okHttpClient.newCall(request).execute();
            if (response.code() == 200) {
                gDebug.i("Get email License status succeeded");
                jsonString = response.body().string();
                JSONObject json = new JSONObject(jsonString);
                // Result rule: when is_pro is "false", can_confirm decides ("true" gives true,
                // anything else false); otherwise only an is_pro of "true" gives true. For
                // example, is_pro false with can_confirm true returns hasProLicense true.
                boolean hasProLicense = false;
                if ("false".equalsIgnoreCase(json.getString(JSON_KEY_LICENSE_IS_PRO))) {
                    if ("true".equalsIgnoreCase(json.getString(JSON_KEY_LICENSE_CAN_CONFIRM))) {
                        hasProLicense = true;
                    } else if ("false".equalsIgnoreCase(json.getString(JSON_KEY_LICENSE_CAN_CONFIRM))) {
                        hasProLicense = false;
                    }
                } else {
                    hasProLicense = "true".equalsIgnoreCase(json.getString(JSON_KEY_LICENSE_IS_PRO));
                }

                // Unlike the phone query, a response without license_info fails with 10102 even
                // when is_pro was read.
                if (!json.has(JSON_KEY_JSON_LICENSE_INFO)) {
                    gDebug.e("No email LicenseInfo json key");
                    throw new ThinkAccountApiException("No email LicenseInfo json key", 10102);
                } else {
                    // getJSONObject throws JSONException if license_info is null or not an object,
                    // so a no-license response here becomes a wrapped exception rather than a null
                    // return.
                    JSONObject licenseJson = json.getJSONObject(JSON_KEY_JSON_LICENSE_INFO);
                    if (licenseJson != null) {
                        // prefer_google_oauth_login defaults to true when the license object does
                        // not contain it.
                        boolean preferGoogleOauthLogin = licenseJson.optBoolean("prefer_google_oauth_login", true);
                        LicenseStatusByEmail statusByEmail = new LicenseStatusByEmail(hasProLicense, preferGoogleOauthLogin);
                        return statusByEmail;
                    }
                }
                return null;
            } else {
                gDebug.e("Get email License Status from server failed, response.code()= " + response.code());

                JSONObject json = new JSONObject(response.body().string());
                int errorCode = json.getInt("error_code");
                String errorMessage = json.getString("error");
                gDebug.e("Get email License Status failed, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMessage, errorCode);
            }
        } catch (JSONException e) {
            gDebug.e("JSONException when query email product license", e);
            gDebug.d("Json result :" + jsonString);
            throw new ThinkAccountApiException(e);
        } catch (IllegalStateException e) {
            gDebug.e("IllegalStateException when query email product license", e);
            throw new ThinkAccountApiException(e);
        } catch (IllegalArgumentException e) {
            gDebug.e("IllegalArgumentException when query email product license", e);
            throw new ThinkAccountApiException(e);
        }
    }


    /**
     * query the phone -> Pro status phone License of current app product
     */
    public boolean queryProLicenseStatusByPhone(final String phone) throws ThinkAccountApiException, IOException {
        // Uses the same endpoint and the same is_pro/can_confirm rule as the email query but sends
        // phone_number, and returns only the boolean without requiring license_info.
        OkHttpClient okHttpClient = new OkHttpClient();
        String requestUrl = getBaseServerUrl() + API_URL_FIND_LICENSE_STATUS;

        FormBody.Builder formParaBuilder = new FormBody.Builder()
                .add("product_id", "4")
                .add("phone_number", StringUtils.nonNullString(phone));

        formParaBuilder = ApiHelper.addGenericPara(formParaBuilder, mAppContext);

        FormBody formBody = formParaBuilder.build();
        Request.Builder builder = new Request.Builder()
                .url(requestUrl)
                .post(formBody)
                .addHeader("X-Think-API-Version", "1.1");
        Request request = builder.build();
        String jsonString = null;
        try {
            Response response = okHttpClient.newCall(request).execute();
            if (response.code() == 200) {
                gDebug.i("Get phone License status succeeded");
                boolean hasProLicense = false;
                jsonString = response.body().string();
                JSONObject json = new JSONObject(jsonString);

                if ("false".equalsIgnoreCase(json.getString(JSON_KEY_LICENSE_IS_PRO))) {
                    if ("true".equalsIgnoreCase(json.getString(JSON_KEY_LICENSE_CAN_CONFIRM))) {
                        hasProLicense = true;
                    } else if ("false".equalsIgnoreCase(json.getString(JSON_KEY_LICENSE_CAN_CONFIRM))) {
                        hasProLicense = false;
                    }
                } else {
                    hasProLicense = "true".equalsIgnoreCase(json.getString(JSON_KEY_LICENSE_IS_PRO));
                }
                return hasProLicense;
            } else {
                gDebug.e("Get License Status from server failed, response.code()= " + response.code());

                JSONObject json = new JSONObject(response.body().string());
                int errorCode = json.getInt("error_code");
                String errorMessage = json.getString("error");
                gDebug.e("Get License Status failed, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMessage, errorCode);
            }
        } catch (JSONException e) {
            gDebug.e("JSONException when get product license", e);
            gDebug.d("Json result :" + jsonString);
            throw new ThinkAccountApiException(e);

        } catch (IllegalStateException e) {
            gDebug.e("IllegalStateException when get product license", e);
            throw new ThinkAccountApiException(e);

        } catch (IllegalArgumentException e) {
            gDebug.e("IllegalArgumentException get phone product license", e);
            throw new ThinkAccountApiException(e);
        }
    }


    /**
     * Builds the string email=<Uri-encoded email>&product_id=<id>&timestamp=<ts> and signs it with
     * HMAC-SHA1 under LICENSE_QUERY_SING_KEY. Uri.encode percent-escapes reserved characters, so
     * "a b" is signed as "a%20b".
     */
    private static String getQueryEmailProLicenseStatusSignature(String email, String productId, String timeStamp) {
        StringBuilder sb = new StringBuilder();
        sb.append("email=");
        sb.append(Uri.encode(email));
        sb.append("&product_id=");
        sb.append(productId);
        sb.append("&timestamp=");
        sb.append(timeStamp);
        gDebug.d("QueryProLicenseStatusSignature :" + sb.toString());
        // hmacSha1 may return null, and the null is passed on; only a non-null result is
        // lowercased.
        String sign = ThinkSecurity.hmacSha1(sb.toString(), LICENSE_QUERY_SING_KEY);
        if (sign != null) {
            sign = sign.toLowerCase();
        }
        return sign;
    }

    /**
     * Same as the email version, but the first field is phone_number.
     */
    private static String getQueryPhoneProLicenseStatusSignature(String phone, String productId, String timeStamp) {
        StringBuilder sb = new StringBuilder();
        sb.append("phone_number=");
        sb.append(Uri.encode(phone));
        sb.append("&product_id=");
        sb.append(productId);
        sb.append("&timestamp=");
        sb.append(timeStamp);
        gDebug.d("QueryProLicenseStatusSignature :" + sb.toString());
        String sign = ThinkSecurity.hmacSha1(sb.toString(), LICENSE_QUERY_SING_KEY);
        if (sign != null) {
            sign = sign.toLowerCase();
        }
        return sign;
    }

    /**
     * Shared by the server path and the cache path. Missing type, product_id, license_source_type
     * or status throws JSONException. A type other than ProLifetime, ProSubs, Trial or Free
     * returns null.
     */
    private ThinkLicenseInfo parseLicenseInfoOfLicenseJson(JSONObject licenseInfoJson) throws JSONException {
        if (licenseInfoJson == null) {
            return null;
        }
        LicenseType licenseType = LicenseType.valueOf(licenseInfoJson.getInt(JSON_KEY_LICENSE_TYPE));
        String productId = licenseInfoJson.getString(JSON_KEY_LICENSE_PRODUCT_ID);
        int licenseSourceType = licenseInfoJson.getInt(JSON_KEY_LICENSE_SOURCE_TYPE);
        LicenseStatus licenseStatus = LicenseStatus.valueOf(licenseInfoJson.getInt(JSON_KEY_LICENSE_STATUS));

        if (licenseType == LicenseType.ProLifetime) {
            return createThinkProLifetimeLicenseInfo(productId, licenseSourceType, licenseStatus);
        }

        if (licenseType == LicenseType.ProSubs || licenseType == LicenseType.Trial) {
            // getString requires begin_date and end_date for period licenses; if either is absent
            // the whole parse throws. license_period_month falls back to 0.
            String beginDateString = licenseInfoJson.getString(JSON_KEY_LICENSE_BEGIN_DATE);
            String endDateString = licenseInfoJson.getString(JSON_KEY_LICENSE_END_DATE);
            int licensePeriodMonth = licenseInfoJson.optInt(JSON_KEY_LICENSE_PERIOD_MONTH, 0);

            PeriodThinkLicenseInfo periodThinkLicenseInfo = null;
            if (licenseType == LicenseType.ProSubs) {
                // order_renew is read with optBoolean, so an absent value means not renewing.
                boolean isRenew = licenseInfoJson.optBoolean(JSON_KEY_LICENSE_ORDER_RENEW);
                periodThinkLicenseInfo = createThinkProSubsLicenseInfo(productId, licenseSourceType, licenseStatus, isRenew);
            } else {
                periodThinkLicenseInfo = createThinkTrialLicenseInfo(productId, licenseSourceType, licenseStatus);
            }

            // Unparseable or empty date strings become 0 through parseLicenseDatetimeString, not
            // an exception.
            periodThinkLicenseInfo.beginDate = parseLicenseDatetimeString(beginDateString);
            periodThinkLicenseInfo.endDate = parseLicenseDatetimeString(endDateString);
            periodThinkLicenseInfo.licensePeriodMonth = licensePeriodMonth;
            return periodThinkLicenseInfo;
        }

        if (licenseType == LicenseType.Free) {
            FreeThinkLicenseInfo licenseInfo = createThinkFreeLicenseInfo(productId, licenseSourceType, licenseStatus);
            // Absent is_trial_license_created means false; a present value that is not a boolean
            // throws JSONException.
            boolean isTrialLicenseCreated = licenseInfoJson.has(JSON_KEY_LICENSE_IS_TRIAL_LICENSE_CREATED)
                    ? licenseInfoJson.getBoolean(JSON_KEY_LICENSE_IS_TRIAL_LICENSE_CREATED) : false;
            licenseInfo.isTrialLicenseCreated = isTrialLicenseCreated;
            return licenseInfo;
        }
        return null;
    }

    /**
     * inner factory method to create ProLifetimeThinkLicenseInfo
     */
    public ProLifetimeThinkLicenseInfo createThinkProLifetimeLicenseInfo(
            String productId, int licenseSourceType, LicenseStatus licenseStatus) {
        // Sets the three common fields; the class itself fixes the license type.
        ProLifetimeThinkLicenseInfo licenseInfo = new ProLifetimeThinkLicenseInfo();
        licenseInfo.productId = productId;
        licenseInfo.licenseSourceType = licenseSourceType;
        licenseInfo.setLicenseStatus(licenseStatus);
        return licenseInfo;
    }

    /**
     * inner factory method to create FreeThinkLicenseInfo
     */
    private FreeThinkLicenseInfo createThinkFreeLicenseInfo(
            String productId, int licenseSourceType, LicenseStatus licenseStatus) {
        FreeThinkLicenseInfo licenseInfo = new FreeThinkLicenseInfo();
        licenseInfo.productId = productId;
        licenseInfo.licenseSourceType = licenseSourceType;
        licenseInfo.setLicenseStatus(licenseStatus);
        return licenseInfo;
    }

    /**
     * inner factory method to create TrialThinkLicenseInfo
     */
    private TrialThinkLicenseInfo createThinkTrialLicenseInfo(
            String productId, int licenseSourceType, LicenseStatus licenseStatus) {
        TrialThinkLicenseInfo licenseInfo = new TrialThinkLicenseInfo();
        licenseInfo.productId = productId;
        licenseInfo.licenseSourceType = licenseSourceType;
        licenseInfo.setLicenseStatus(licenseStatus);
        return licenseInfo;
    }

    /**
     * inner factory method to create ProSubsThinkLicenseInfo
     */
    public ProSubsThinkLicenseInfo createThinkProSubsLicenseInfo(
            String productId, int licenseSourceType, LicenseStatus licenseStatus, boolean isRenew) {
        // The renew flag is a constructor argument, and getLicenseInfoJsonString writes it back as
        // order_renew.
        ProSubsThinkLicenseInfo licenseInfo = new ProSubsThinkLicenseInfo(isRenew);
        licenseInfo.productId = productId;
        licenseInfo.licenseSourceType = licenseSourceType;
        licenseInfo.setLicenseStatus(licenseStatus);
        return licenseInfo;
    }

    /**
     * Returns false without touching the cache when the query fails or reports no license, so a
     * server answer of "no license" never clears a stored one here. Returns true only after
     * saveUserLicenseInfo has run.
     */
    public boolean syncThinkLicenseInfo(String thinkUserId,
                                        String thinkUserToken) {
        ThinkLicenseInfo thinkLicenseInfo = null;
        try {
            thinkLicenseInfo = queryThinkLicenseInfo(thinkUserId, thinkUserToken);
        } catch (ThinkAccountApiException e) {
            gDebug.e(e);
            return false;

        } catch (IOException e) {
            gDebug.e(e);
            return false;
        }
        if (thinkLicenseInfo == null) {
            return false;
        }

        // license query succeeded, save the latest user's license info
        saveUserLicenseInfo(thinkLicenseInfo);
        return true;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone, because SimpleDateFormat
     * uses it when none is set. Returns epoch milliseconds, or 0 when the input is null or empty
     * or does not parse.
     */
    private static long parseLicenseDatetimeString(String createTimeLabel) {
        if (createTimeLabel == null || TextUtils.isEmpty(createTimeLabel)) {
            return 0;
        }
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            Date date = dateFormat.parse(createTimeLabel);
            return date.getTime();
        } catch (ParseException e) {
            gDebug.e("ParseException:", e);
            return 0;
        }
    }

    /**
     * Formats with the same pattern and default zone as parseLicenseDatetimeString, so a stored
     * date reads back to the same second on the same device; milliseconds are lost.
     */
    private static String getLicenseDatetimeLabel(long dateUtcTimestamp) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return dateFormat.format(dateUtcTimestamp);
    }

    /**
     * Signs the nonce string alone with ThinkApiConstants.LICENSE_RESULT_SIGN_KEY and lowercases
     * the result, to match the response check in queryThinkLicenseInfo.
     */
    private String getLicenseResultSignature(String nonceTimeStamp) {
        gDebug.d("LicenseResultSignature for: " + nonceTimeStamp);
        String sign = ThinkSecurity.hmacSha1(nonceTimeStamp, ThinkApiConstants.LICENSE_RESULT_SIGN_KEY);
        if (sign != null) {
            sign = sign.toLowerCase();
        }
        return sign;
    }

    /**
     * Clears the whole LicenseProfile config, which also removes the downgrade flag key, not just
     * the license.
     */
    public void cleanSavedUserLicenseInfo() {
        mConfigProxy.clearData(mAppContext);
    }

    private void resetUserInAppLicenseConfirmState() {
        // Sets the pending Pro in-app payment id to null in the purchase controller.
        ThinkPurchaseController.getInstance(mAppContext).setToConsumeProInAppPaymentId(null);
    }

    private void resetQueryProLicenseByEmailState() {
        // The email and phone reset helpers set the global flags that ask for the email and phone
        // license lookups to run again.
        GlobalConfigController.INSTANCE.setShouldQueryEmailLicenseStatus(true);
    }

    private void resetQueryProLicenseByPhoneState() {
        GlobalConfigController.INSTANCE.setShouldQueryPhoneLicenseStatus(true);
    }

    /**
     * Does nothing when both old and new are null or when ThinkLicenseInfo.equals reports them
     * equal, so repeated syncs of the same license raise no event. The new value is stored before
     * notifyLicenseChanged runs, so listeners reading getCachedLicenseInfo see it.
     */
    public void saveUserLicenseInfo(ThinkLicenseInfo licenseInfo) {
        ThinkLicenseInfo oldLicenseInfo = getCachedLicenseInfo();
        if (oldLicenseInfo == null && licenseInfo == null) {
            return;
        }
        if (oldLicenseInfo != null && oldLicenseInfo.equals(licenseInfo)) {
            return;
        }

        if (licenseInfo == null) {
            // A null license overwrites the stored value with null, which getCachedLicenseInfo
            // then reads as no license.
            mConfigProxy.setValue(mAppContext, CFG_KEY_LICENSE_INFO, null);
        } else {
            String jsonString = getLicenseInfoJsonString(licenseInfo);
            // If serialization fails, the old stored value stays, but the change is still
            // announced and tracked below.
            if (jsonString != null) {
                mConfigProxy.setValue(mAppContext, CFG_KEY_LICENSE_INFO, encryptedCfgKeyValue(jsonString));
            }
        }

        notifyLicenseChanged(oldLicenseInfo, licenseInfo);

        // Event value is the two license types joined by "_to_", with "empty" for a null side; a
        // first Free license gives "empty_to_" plus Free's string form.
        EasyTracker.getInstance().sendEvent("license_changed",
                EasyTracker.EventParamBuilder.value((oldLicenseInfo != null ? oldLicenseInfo.getLicenseType() : "empty")
                        + "_to_" + (licenseInfo != null ? licenseInfo.getLicenseType() : "empty")));
    }

    /**
     * Reads the decrypted cache on every call, so it reflects the last save without any in-memory
     * copy.
     */
    public boolean isProLicense() {
        ThinkLicenseInfo licenseInfo = getCachedLicenseInfo();
        if (licenseInfo == null) {
            return false;
        }
        return LicenseType.isProLicenseType(licenseInfo.getLicenseType());
    }

    /**
     * Returns null when nothing is stored, when decryption returns null, or when the decrypted
     * JSON does not parse; parse errors are logged and not thrown.
     */
    public ThinkLicenseInfo getCachedLicenseInfo() {
        String encryptedString = mConfigProxy.getValue(mAppContext, CFG_KEY_LICENSE_INFO, null);
        if (encryptedString == null) {
            return null;
        }
        String configValue = decryptedCfgKeyValue(encryptedString);
        if (configValue == null) {
            return null;
        }
        ThinkLicenseInfo licenseInfo = null;
        try {
            licenseInfo = parseLicenseInfoOfLicenseJson(new JSONObject(configValue));
        } catch (JSONException e) {
            gDebug.e(e);
        }
        return licenseInfo;
    }

    /*
     * Product license info general method implementation part
     */

    private String getLicenseInfoJsonString(ThinkLicenseInfo licenseInfo) {
        // Writes the same keys that parseLicenseInfoOfLicenseJson reads, using the enum int values
        // for type and status.
        if (licenseInfo == null) {
            return null;
        }
        JSONObject licenseJson = new JSONObject();
        try {
            licenseJson.put(JSON_KEY_LICENSE_TYPE, licenseInfo.getLicenseType().getValue());
            licenseJson.put(JSON_KEY_LICENSE_PRODUCT_ID, licenseInfo.productId);
            licenseJson.put(JSON_KEY_LICENSE_STATUS, licenseInfo.getLicenseStatus().getValue());
            licenseJson.put(JSON_KEY_LICENSE_SOURCE_TYPE, licenseInfo.licenseSourceType);

            if (licenseInfo instanceof PeriodThinkLicenseInfo) {
                PeriodThinkLicenseInfo periodLicense = (PeriodThinkLicenseInfo) licenseInfo;

                licenseJson.put(JSON_KEY_LICENSE_PERIOD_MONTH, periodLicense.licensePeriodMonth);
                // Begin and end dates are written only when positive, and license_period_month is
                // always written.
                if (periodLicense.beginDate > 0) {
                    licenseJson.put(JSON_KEY_LICENSE_BEGIN_DATE,
                            getLicenseDatetimeLabel(periodLicense.beginDate));
                }
                if (periodLicense.endDate > 0) {
                    licenseJson.put(JSON_KEY_LICENSE_END_DATE,
                            getLicenseDatetimeLabel(periodLicense.endDate));
                }
                // mIsRenew is read through the base type and written only for ProSubs, matching
                // the parser, which reads order_renew only for that type.
                if (licenseInfo instanceof ProSubsThinkLicenseInfo) {
                    licenseJson.put(JSON_KEY_LICENSE_ORDER_RENEW,
                            licenseInfo.mIsRenew);
                }
            } else if (licenseInfo instanceof FreeThinkLicenseInfo) {
                FreeThinkLicenseInfo freeLicense = (FreeThinkLicenseInfo) licenseInfo;
                licenseJson.put(JSON_KEY_LICENSE_IS_TRIAL_LICENSE_CREATED, freeLicense.isTrialLicenseCreated);

            }

            return licenseJson.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The stored string is whatever ThinkSecurity.encrypt returns for the device-derived key; a
     * different key will not read it back.
     */
    private String encryptedCfgKeyValue(String plainValue) {
        return ThinkSecurity.encrypt(mProfileEncryptKey, plainValue);
    }

    private String decryptedCfgKeyValue(String encryptedValue) {
        return ThinkSecurity.decrypt(mProfileEncryptKey, encryptedValue);
    }

    /**
     * Reads the license before clearing so the event can carry the old value. After clearing, the
     * license and downgrade flag are gone, the pending in-app id is reset and the email and phone
     * lookups are re-armed; notifyLicenseChanged then writes LICENSE_DOWNGRADED_FLAG_NONE again.
     */
    @Override
    public void onThinkAccountLoggedOut() {
        ThinkLicenseInfo licenseInfo = getCachedLicenseInfo();
        cleanSavedUserLicenseInfo();
        resetUserInAppLicenseConfirmState();
        resetQueryProLicenseByEmailState();
        resetQueryProLicenseByPhoneState();
        notifyLicenseChanged(licenseInfo, null);
    }

    /**
     * set the license downgraded flag
     */
    public void setLicenseDowngradedFlag(int type) {
        // Any write, including LICENSE_DOWNGRADED_FLAG_NONE, creates the key, and after that
        // hasEverDowngraded returns true.
        mConfigProxy.setValue(mAppContext, CFG_KEY_LICENSE_DOWNGRADED_FLAG, type);
    }

    /**
     * get the license downgraded flag
     */
    public int getLicenseDowngradedFlag() {
        // Returns LICENSE_DOWNGRADED_FLAG_NONE when the key is absent, for example after
        // cleanSavedUserLicenseInfo.
        return mConfigProxy.getValue(mAppContext, CFG_KEY_LICENSE_DOWNGRADED_FLAG, LICENSE_DOWNGRADED_FLAG_NONE);
    }


    /**
     * check if the google play subscription free trial should be disabled
     *
     * @return true if ever downgraded and the remote config asks to disable free trial in that case, false otherwise
     */
    public boolean shouldDisableIabFreeTrial() {
        // True only when the flag key exists and the remote config asks to disable the free trial
        // for users who ever downgraded.
        return hasEverDowngraded() && RemoteConfigController.INSTANCE.isShouldDisableFreeTrialIfEverDowngraded();
    }

    /**
     * check if the license downgraded flag has ever been saved
     */
    public boolean hasEverDowngraded() {
        // Checks key presence, not the stored value, so a stored NONE still counts.
        return mConfigProxy.doesKeyExist(mAppContext, CFG_KEY_LICENSE_DOWNGRADED_FLAG);
    }

    /**
     * Runs on every save and on logout, and always writes the flag: a change that is not a
     * downgrade to Free overwrites an earlier downgrade value with NONE.
     */
    private void notifyLicenseChanged(ThinkLicenseInfo oldLicenseInfo, ThinkLicenseInfo newLicenseInfo) {
        // A first license (old null) or a removed one (new null) is not treated as a downgrade.
        if (oldLicenseInfo == null || newLicenseInfo == null) {
            setLicenseDowngradedFlag(LICENSE_DOWNGRADED_FLAG_NONE);
        } else {
            gDebug.i("notifyLicenseChanged, " + oldLicenseInfo.getLicenseType() +
                    "(" + oldLicenseInfo.licenseSourceType + ")" +
                    " -> " + newLicenseInfo.getLicenseType() +
                    "(" + newLicenseInfo.licenseSourceType + ")");
            LicenseType currentLicenseType = oldLicenseInfo.getLicenseType();
            LicenseType newLicenseType = newLicenseInfo.getLicenseType();
            // save the downgraded status
            if (currentLicenseType == LicenseType.ProLifetime && newLicenseType == LicenseType.Free) {
                // ProLifetime to Free maps source 2 to flag 1, source 1 to flag 2 and source 3 to
                // flag 5. Any other source, including 0, throws IllegalArgumentException after the
                // new license has already been stored, and the event is not posted.
                if (oldLicenseInfo.licenseSourceType == THINK_LICENSE_SOURCE_TYPE_PLAY_PRO_KEY) { //google play pro key
                    setLicenseDowngradedFlag(LICENSE_DOWNGRADED_FLAG_PRO_KEY_TO_FREE);
                } else if (oldLicenseInfo.licenseSourceType == THINK_LICENSE_SOURCE_TYPE_THINKSTORE) {
                    setLicenseDowngradedFlag(LICENSE_DOWNGRADED_FLAG_INHOUSE_PRO_LIFETIME_TO_FREE);
                } else if (oldLicenseInfo.licenseSourceType == THINK_LICENSE_SOURCE_TYPE_PLAY_PRO_IAB) {
                    setLicenseDowngradedFlag(LICENSE_DOWNGRADED_FLAG_PLAY_IAB_TO_FREE);
                } else {
                    throw new IllegalArgumentException("Unexpected licenseSourceType: " + oldLicenseInfo.licenseSourceType);
                }
            } else if (currentLicenseType == LicenseType.ProSubs && newLicenseType == LicenseType.Free) {
                // ProSubs to Free gives flag 6 for source 1 and flag 3 for every other source.
                if (oldLicenseInfo.licenseSourceType == THINK_LICENSE_SOURCE_TYPE_THINKSTORE) { //in-house subscription
                    setLicenseDowngradedFlag(LICENSE_DOWNGRADED_FLAG_INHOUSE_SUBS_TO_FREE);
                } else {
                    setLicenseDowngradedFlag(LICENSE_DOWNGRADED_FLAG_PLAY_SUBS_TO_FREE);
                }
            } else if (currentLicenseType == LicenseType.Trial && newLicenseType == LicenseType.Free) {
                setLicenseDowngradedFlag(LICENSE_DOWNGRADED_FLAG_TRIAL_TO_FREE);
            } else {
                setLicenseDowngradedFlag(LICENSE_DOWNGRADED_FLAG_NONE);
            }
        }

        // isProLicense result will be changed
        isProLicense();

        // Posted on the default EventBus after the flag is written, so subscribers can read
        // getLicenseDowngradedFlag for this change.
        EventBus.getDefault().post(new LicenseStatusChangedEvent(oldLicenseInfo, newLicenseInfo));
    }

    /**
     * Result of queryProLicenseStatusByEmail; the second field carries the server's
     * prefer_google_oauth_login, which defaults to true.
     */
    public static class LicenseStatusByEmail {
        public boolean hasProLicense;
        public boolean preferGoogleOauthLogin;

        public LicenseStatusByEmail(boolean hasProLicense, boolean preferGoogleOauthLogin) {
            this.hasProLicense = hasProLicense;
            this.preferGoogleOauthLogin = preferGoogleOauthLogin;
        }
    }

    /**
     * Either side may be null: old is null for a first license, and new is null after logout or
     * when the stored license is cleared.
     */
    public static class LicenseStatusChangedEvent {
        private ThinkLicenseInfo mThinkLicenseInfoBefore;
        private ThinkLicenseInfo mThinkLicenseInfo;

        public LicenseStatusChangedEvent(ThinkLicenseInfo oldLicenseInfo, ThinkLicenseInfo newLicenseInfo) {
            this.mThinkLicenseInfoBefore = oldLicenseInfo;
            this.mThinkLicenseInfo = newLicenseInfo;
        }


        public ThinkLicenseInfo getThinkLicenseInfoBefore() {
            return mThinkLicenseInfoBefore;
        }

        public ThinkLicenseInfo getThinkLicenseInfo() {
            return mThinkLicenseInfo;
        }
    }
}
