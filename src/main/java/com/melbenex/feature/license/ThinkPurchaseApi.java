/*
 * Wraps the account server's order endpoints so the app can fetch prices and product lists, create
 * and confirm pro-license purchases made through Alipay, WeChat Pay or Google Play billing, refund
 * or start trial licenses, and record purchases. A process-wide instance holds only the
 * application context. Each network call builds its own OkHttpClient, picks the base URL from the
 * staging flag at call time, sends one blocking request, and maps the JSON reply to a result
 * object, to null in some query calls, or to a ThinkAccountApiException carrying the server's
 * error_code and error text. The order and subscription confirm calls check a nonce-based HMAC
 * signature on the reply, while the pro-key, refund and trial calls sign their own request with a
 * timestamp HMAC. Because execute() blocks, callers must invoke these methods off the main thread.
 */
package com.melbenex.feature.license;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.melbenex.constants.ThinkApiConstants;
import com.melbenex.data.bean.BillingPeriod;
import com.melbenex.data.bean.ThinkSku;
import com.melbenex.data.local.sp.GlobalConfigController;
import com.melbenex.data.remote.sp.RemoteConfigController;
import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.account.bean.ThinkAccountInfo;
import com.melbenex.feature.license.bean.IabItemInfos;
import com.melbenex.feature.license.bean.IabProductItemsResultInfo;
import com.melbenex.feature.license.bean.PromotionData;
import com.melbenex.feature.purchase.payment.wechat.WeChatPayController;
import com.melbenex.util.ApiHelper;
import com.melbenex.util.CommonUtils;
import com.welvelix.common.ThLog;
import com.welvelix.common.security.ThinkSecurity;
import com.welvelix.common.track.EasyTracker;
import com.welvelix.common.util.CustomLocaleUtils;
import com.welvelix.common.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API to purchase pro license.
 */
public class ThinkPurchaseApi {
    /**
     * Logger shared by every method here; its tag is decrypted from the stored string when the
     * class is first loaded.
     */
    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("3307060A343703150C07052C02371706"));
    // Server url:
    private static final String SERVICE_URL_STAGING = "https://account.vendor.example/api";

    // URLs:
    private static final String API_URL_GET_INHOUSE_PRODUCT_ITEMS = "/order/inhouse_product_items";
    /**
     * Each path below is appended to getBaseServerUrl() at request time, so switching servers
     * needs no change to these values.
     */
    private static final String API_URL_GET_IAB_PRODUCT_ITEMS_INFO = "/order/iab_product_items";
    private static final String API_URL_GET_IAB_TRIAL_PRODUCT_ITEMS_INFO = "/order/iab_trial_product_item";
    private static final String API_URL_GET_INHOUSE_PRO_SUBS_PRICE = "/order/inhouse_subs_price_info";
    /**
     * Matched ignoring case both against in-house product_item_type values, where anything other
     * than this or "lifetime" is rejected, and against Play iab_item_type values, where anything
     * else is parsed as an in-app item.
     */
    public static final String IAB_PRODUCT_ITEM_TYPE_SUBS = "subs";
    private static final String API_URL_ORDER_INHOUSE_PRO_LICENSE = "/order/order_inhouse_license";
    private static final String API_URL_CONFIRM_ORDER = "/order/confirm_order";
    private static final String API_URL_CONFIRM_IAB_SUBSCRIPTION = "/order/confirm_iab_subscription";
    private static final String API_URL_CONFIRM_IAB_INAPP = "/order/confirm_iab_inapp";
    private static final String API_URL_CONFIRM_PRO_KEY = "/order/confirm_pro_key";
    private static final String API_URL_REFUND_PRO_KEY = "/order/refund_pro_key";
    private static final String API_URL_CREATE_TRIAL_LICENSE = "/order/create_trial_license";
    private static final String API_URL_CREATE_WECHAT_PREPAY_INFO = "/order/generate_wechat_prepay_info";
    private static final String API_URL_CREATE_WECHAT_PREENTRUST_INFO = "/order/generate_wechat_preentrust_info";
    private static final String API_URL_QUERY_WECHAT_PAY_RESULT = "/order/query_wechat_trade";
    private static final String API_URL_QUERY_WECHAT_CONTRACT_PAY_RESULT = "/order/query_wechat_contract_trade";
    private static final String API_URL_CANCEL_WECHAT_CONTRACT_PAY = "/order/wechat_cancel";
    private static final String API_URL_TRACK_USER_PURCHASE = "/order/track_purchase";

    /**
     * Applied only by getIabTrialProductItemInfo; the other calls use a default OkHttpClient, and
     * queryWeChatContractPayResult sets its own 15-second whole-call limit instead.
     */
    private static final int PURCHASE_API_CONNET_TIMEOUT_IN_SECONDS = 10;
    private static final int PURCHASE_API_READ_TIMEOUT_IN_SECONDS = 10;
    private static final int PURCHASE_API_WRITE_TIMEOUT_IN_SECONDS = 10;

    /**
     * HMAC key for checking the signature field returned by the confirm-order and
     * confirm-subscription calls; it is decrypted once at class load and read only through
     * getLicenseResultSignKey.
     */
    private static final String LICENSE_RESULT_SING_KEY = ThinkSecurity.decryptWithDefaultKey("78C20F3C1A424EB5C0DB20815B9016A4");

    public static final String EVENT_ID_WECHAT_CONTRACT_PAY_RESULT = "event_id_wechat_contract_pay_result";

    /**
     * Sent as pay_app_id when confirming an in-house order and appended as the last path segment
     * of the Alipay notify URL, so both places carry the same value.
     */
    private static final String PAY_APP_ID_DAOCHENG_ID = "pay_app_v2";

    /**
     * Lazily created process-wide instance; see getInstance.
     */
    private static ThinkPurchaseApi gInstance;

    /**
     * Application context passed to ApiHelper.addGenericPara for the common form fields and to
     * CommonUtils for the region in the Play queries.
     */
    private Context mAppContext;

    /**
     * Keeping only the application context stops the static instance from holding on to a
     * short-lived context, such as an activity, that the first caller may pass.
     */
    private ThinkPurchaseApi(Context context) {
        mAppContext = context.getApplicationContext();
    }

    /**
     * Double-checked creation under the class lock; only the first caller's context is used, and
     * context arguments on later calls are ignored once the instance exists.
     */
    public static ThinkPurchaseApi getInstance(Context context) {
        if (gInstance == null) {
            synchronized (ThinkPurchaseApi.class) {
                if (gInstance == null) {
                    gInstance = new ThinkPurchaseApi(context);
                }
            }
        }
        return gInstance;
    }

    /**
     * Evaluated on every request, so flipping the staging setting affects the next call without
     * recreating the instance.
     */
    private String getBaseServerUrl() {
        return GlobalConfigController.INSTANCE.isUseStagingServer() ? SERVICE_URL_STAGING : ThinkApiConstants.getThinkAccountBaseUrl();
    }

    /**
     * Get the url for notifying alipay to confirm.
     */
    public String getLicenseConfirmUrl(String userId, String entitlementId) {
        // Joins raw, unencoded segments: with userId "u1" and entitlementId "e7" the result is the
        // base URL followed by "/order/alipay_payment_notify/u1/e7/pay_app_v2".
        return getBaseServerUrl() + "/order/alipay_payment_notify" + "/" + userId + "/" + entitlementId + "/" + PAY_APP_ID_DAOCHENG_ID;
    }

    /**
     * Create an order for pro subs.
     *
     * @throws IOException
     * @throws ThinkAccountApiException
     */
    public OrderInfo createInhouseProOrder(PaymentMethod paymentMethod, String accountId, ThinkAccountInfo thinkAccountInfo, String productItemId, String billingCountry) throws IOException, ThinkAccountApiException {
        // Creates a server order for an in-house purchase and returns only its order_id. A
        // JSONException while reading either kind of reply is rethrown as
        // ThinkAccountApiException; IOException from the network passes through unchanged.
        try {
            OkHttpClient client = new OkHttpClient();
            // The form carries the payment channel string from PaymentMethod (for example
            // "wechat_pay" for WeChatPay), the billing region and the chosen product item id, plus
            // the common fields ApiHelper.addGenericPara appends from the app context.
            FormBody.Builder body = ApiHelper.addGenericPara(new FormBody.Builder().add("product_id", "4").add("payment_channel", paymentMethod.getValue()).add("region", billingCountry).add("license_product_item_id", productItemId), mAppContext);
            if (accountId.contains("@")) {
                body.add("email", accountId);
            } else {
                body.add("phone", accountId);
            }
            FormBody builder = body.build();

            Request.Builder reqBuilder = new Request.Builder().url(getBaseServerUrl() + API_URL_ORDER_INHOUSE_PRO_LICENSE);
            // User id and token headers are added only for a signed-in account; without them the
            // order is still posted, identified only by the email or phone field.
            if (thinkAccountInfo != null) {
                reqBuilder.addHeader("X-Think-User-Id", thinkAccountInfo.userId).addHeader("X-Think-User-Token", thinkAccountInfo.token);
            }

            Response response = client.newCall(reqBuilder.addHeader("X-Think-API-Version", "1.1").post(builder).build()).execute();

            // Only status 200 counts as success; a 200 reply missing order_id throws
            // JSONException, which the catch below turns into ThinkAccountApiException.
            if (response.code() == 200) {
                JSONObject responseJson = new JSONObject(response.body().string());
                OrderInfo orderInfo = new OrderInfo();
                orderInfo.orderId = responseJson.getString("order_id");
                return orderInfo;
            } else {
                // Any other status is read as a JSON body with error_code and error; a body that
                // is not JSON, or lacks either key, also ends in the JSONException catch.
                JSONObject responseJson = new JSONObject(response.body().string());
                int errorCode = responseJson.getInt("error_code");
                String errorMsg = responseJson.getString("error");
                gDebug.e("create InhouseProSubs order failed, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);
            }
        } catch (JSONException e) {
            gDebug.e("JSONException when create InhouseProSubs order ", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * Confirm order for pro subs.
     *
     * @return true if success.
     * @throws IOException
     * @throws ThinkAccountApiException
     */
    public boolean confirmInhouseProPayOrder(ThinkAccountInfo accountInfo, String orderId, String paymentId, PaymentMethod paymentMethod) throws IOException, ThinkAccountApiException {
        // A null account is rejected before any network work, because the headers below read its
        // userId and token.
        if (accountInfo == null) {
            throw new ThinkAccountApiException("Email not verified.");
        }
        try {
            OkHttpClient client = new OkHttpClient();

            // The current time in milliseconds serves as a nonce: the server signs it and
            // getLicenseResultSignature recomputes the same HMAC, which ties the reply to this
            // particular request.
            String nonceValue = String.valueOf(System.currentTimeMillis());
            gDebug.d("Order ID: " + orderId + ", paymentID: " + paymentId);
            // Besides the order and payment ids, the form carries pay_app_id and the nonce; the
            // nonce string sent here must be the same one passed to getLicenseResultSignature
            // below.
            FormBody body = ApiHelper.addGenericPara(new FormBody.Builder().add("product_id", "4").add("payment_channel", paymentMethod.getValue()).add("order_id", orderId).add("pay_id", paymentId).add("pay_app_id", PAY_APP_ID_DAOCHENG_ID).add("nonce", nonceValue), mAppContext).build();
            Response response = client.newCall((new Request.Builder().url(getBaseServerUrl() + API_URL_CONFIRM_ORDER)).addHeader("X-Think-User-Id", accountInfo.userId).addHeader("X-Think-User-Token", accountInfo.token).addHeader("X-Think-API-Version", "1.1").post(body).build()).execute();

            if (response.code() == 200) {
                String responseData = response.body().string();
                gDebug.d("Confirm Order Result:" + responseData);

                JSONObject responseJson = new JSONObject(responseData);
                // The expected value is the lowercased HMAC-SHA1 of the nonce. If the HMAC helper
                // yields null, equals fails and the call throws the same signature error.
                String expectSignature = getLicenseResultSignature(nonceValue);
                String signature = responseJson.getString("signature");
                if (!signature.equals(expectSignature)) {
                    // 10101 marks a signature mismatch; it is thrown before payment_result is
                    // read, so a reply with a bad signature never reports success.
                    throw new ThinkAccountApiException("error signature", 10101);
                }
                String payResult = responseJson.getString("payment_result");
                // Any payment_result other than exactly "success", compared case-sensitively,
                // returns false rather than throwing.
                return payResult.equals("success");
            } else {
                JSONObject responseJson = new JSONObject(response.body().string());
                int errorCode = responseJson.getInt("error_code");
                String errorMsg = responseJson.getString("error");
                gDebug.e("Confirm Order Failed, errorCode=" + errorCode);
                // The optional data object, when the server sends one, is attached to the
                // exception so callers can inspect the order details returned with the error.
                JSONObject orderDetail = responseJson.optJSONObject("data");
                throw new ThinkAccountApiException(errorMsg, errorCode, orderDetail);
            }
        } catch (JSONException e) {
            gDebug.e("JSONException when Confirm Order: ", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * Confirm an iab subscription purchase.
     *
     * @return true if success.
     * @throws IOException
     * @throws ThinkAccountApiException
     */
    public boolean confirmIabSubscriptionPurchase(ThinkAccountInfo accountInfo, String subscriptionItemId, String paymentId) throws IOException, ThinkAccountApiException {
        // Same null-account rule as confirmInhouseProPayOrder: nothing is sent without a user id
        // and token.
        if (accountInfo == null) {
            throw new ThinkAccountApiException("Email account is not verified.");
        }

        try {
            OkHttpClient client = new OkHttpClient();

            // Nonce for the reply signature, handled exactly as in confirmInhouseProPayOrder.
            String nonceValue = String.valueOf(System.currentTimeMillis());
            gDebug.d("Subscription Item ID: " + subscriptionItemId + ", paymentId: " + paymentId);

            // The paymentId argument is sent under the name purchase_token, next to the
            // subscription item id and the nonce.
            FormBody body = ApiHelper.addGenericPara((new FormBody.Builder()).add("product_id", "4").add("subscription_item_id", subscriptionItemId).add("purchase_token", paymentId).add("nonce", nonceValue), mAppContext).build();

            Response response = client.newCall((new Request.Builder()).url(getBaseServerUrl() + API_URL_CONFIRM_IAB_SUBSCRIPTION).addHeader("X-Think-User-Id", accountInfo.userId).addHeader("X-Think-User-Token", accountInfo.token).addHeader("X-Think-API-Version", "1.1").post(body).build()).execute();

            if (response.code() == 200) {
                String responseData = response.body().string();
                gDebug.d("Confirm Subscription Result:" + responseData);
                JSONObject responseJson = new JSONObject(responseData);
                // Signature check and success test follow the same rules as
                // confirmInhouseProPayOrder: a mismatch throws 10101, and anything but "success"
                // returns false.
                String expectSignature = getLicenseResultSignature(nonceValue);
                String signature = responseJson.getString("signature");
                if (!signature.equals(expectSignature)) {
                    throw new ThinkAccountApiException("error signature", 10101);
                }
                String payResult = responseJson.getString("payment_result");
                return payResult.equals("success");
            } else {
                String responseData = response.body().string();
                gDebug.d("Confirm result:" + responseData);

                JSONObject responseJson = new JSONObject(responseData);
                int errorCode = responseJson.getInt("error_code");
                String errorMsg = responseJson.getString("error");
                gDebug.e("confirmSubscriptionOrder Failed, errorCode=" + errorCode);
                responseJson.optJSONObject("data");
                // Unlike the order confirm path, this exception carries only the message and code,
                // with no order detail attached.
                throw new ThinkAccountApiException(errorMsg, errorCode);
            }
        } catch (JSONException e) {
            gDebug.e("JSONException when confirmSubscriptionOrder ", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * Confirm the status of google play pro keys.
     *
     * @throws ThinkAccountApiException
     * @throws IOException
     */
    public boolean confirmProKeyLicense(ThinkAccountInfo accountInfo, String playGoogleAccount) throws ThinkAccountApiException, IOException {
        // A null account throws; an empty Google account is checked afterwards and returns false
        // without any request.
        if (accountInfo == null) {
            throw new ThinkAccountApiException("Email account is not verified.");
        }

        try {
            OkHttpClient client = new OkHttpClient();

            // An empty or null Google account returns false without contacting the server.
            if (TextUtils.isEmpty(playGoogleAccount)) {
                return false;
            }

            String timeStamp = String.valueOf(System.currentTimeMillis());
            StringBuilder sbSig = new StringBuilder();
            sbSig.append("google_account").append("=").append(Uri.encode(playGoogleAccount)).append("&");
            sbSig.append("product_id").append("=").append("4").append("&");
            sbSig.append("timestamp").append("=").append(timeStamp);
            gDebug.d("ConfirmProKeyStatusSignature signature:" + sbSig.toString());
            // Signed with the shared request key from ThinkApiConstants; a null result from the
            // HMAC helper makes the call return false instead of sending the request.
            String sign = ThinkSecurity.hmacSha1(sbSig.toString(), ThinkApiConstants.SECURITY_REQUEST_SIGN_KEY);
            if (sign == null) {
                return false;
            }

            // Lowercased before sending, the same format the refund and trial requests use for
            // their signature.
            sign = sign.toLowerCase();
            gDebug.d("Product ID:" + "4" + ", sourceGoogleAccount:" + playGoogleAccount);
            FormBody body = ApiHelper.addGenericPara(new FormBody.Builder().add("product_id", "4").add("google_account", playGoogleAccount).add("timestamp", timeStamp).add("signature", sign), mAppContext).build();

            Response response = client.newCall((new Request.Builder()).url(getBaseServerUrl() + API_URL_CONFIRM_PRO_KEY).addHeader("X-Think-User-Id", accountInfo.userId).addHeader("X-Think-User-Token", accountInfo.token).addHeader("X-Think-API-Version", "1.1").post(body).build()).execute();

            if (response.code() == 200) {
                String responseData = response.body().string();
                gDebug.d("Confirm Pro Key Result:" + responseData);
                JSONObject responseJson = new JSONObject(responseData);
                // Success is read from pro_confirm_result rather than payment_result; any value
                // other than "success" gives false.
                String result = responseJson.getString("pro_confirm_result");
                return result.equals("success");
            } else {
                JSONObject responseJson = new JSONObject(response.body().string());
                int errorCode = responseJson.getInt("error_code");
                String errorMsg = responseJson.getString("error");
                gDebug.e("Confirm Pro Key Failed, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);
            }
        } catch (JSONException e) {
            gDebug.e("JSONException in confirmProKeyLicense: ", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * Confirm an iab in-app pro purchase.
     *
     * @throws ThinkAccountApiException
     * @throws IOException
     */
    public boolean confirmIabProInAppLicense(ThinkAccountInfo accountInfo, String iabProductItemId, String iabPurchseToken) throws ThinkAccountApiException, IOException {
        // A null account throws before anything else; empty item id or token is handled next by
        // returning false.
        if (accountInfo == null) {
            throw new ThinkAccountApiException("Email account is not verified.");
        }
        try {
            OkHttpClient client = new OkHttpClient();

            // A missing item id or purchase token returns false before any request.
            if (TextUtils.isEmpty(iabProductItemId) || TextUtils.isEmpty(iabPurchseToken)) {
                return false;
            }

            // The timestamp is sent as a plain field; on this path no request signature is
            // computed and no reply signature is checked.
            String timeStamp = String.valueOf(System.currentTimeMillis());

            FormBody body = ApiHelper.addGenericPara((new FormBody.Builder()).add("product_id", "4").add("iab_product_item_id", iabProductItemId).add("iab_purchase_token", iabPurchseToken).add("timestamp", timeStamp), mAppContext).build();

            String url = getBaseServerUrl() + API_URL_CONFIRM_IAB_INAPP;
            Request request = (new Request.Builder()).url(url).addHeader("X-Think-User-Id", accountInfo.userId).addHeader("X-Think-User-Token", accountInfo.token).addHeader("X-Think-API-Version", "1.1").post(body).build();
            gDebug.d("Url: " + url + ", product_id:" + "4" + ", iab_product_item_id:" + iabProductItemId + ", iab_purchase_token:" + iabPurchseToken + ", User Id: " + accountInfo.userId + ", ApiVersion: " + "1.1");
            Response response = client.newCall(request).execute();

            if (response.code() == 200) {
                String responseData = response.body().string();
                gDebug.d("Confirm IabPro Result:" + responseData);
                JSONObject responseJson = new JSONObject(responseData);
                // Success is read from payment_result; other values give false, while non-200
                // replies throw with the server's code.
                String payResult = responseJson.getString("payment_result");
                return payResult.equals("success");
            } else {
                JSONObject responseJson = new JSONObject(response.body().string());
                gDebug.d("Confirm IabPro Result:" + responseJson.toString());
                int errorCode = responseJson.getInt("error_code");
                String errorMsg = responseJson.getString("error");
                gDebug.e("Confirm IabPro Failed, errorCode=" + errorCode);
                // As with order confirmation, the optional data object travels with the exception.
                JSONObject orderDetail = responseJson.optJSONObject("data");
                throw new ThinkAccountApiException(errorMsg, errorCode, orderDetail);
            }
        } catch (JSONException e) {
            gDebug.e("JSONException in confirmIabProLicense: ", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * Refund the status of pro keys from google play.
     *
     * @throws ThinkAccountApiException
     * @throws IOException
     */
    public boolean refundProKeyLicense(ThinkAccountInfo accountInfo) throws ThinkAccountApiException, IOException {
        // A null account throws before any signing or network work.
        if (accountInfo == null) {
            throw new ThinkAccountApiException("Email account is not verified.");
        }
        try {
            OkHttpClient client = new OkHttpClient();

            // Signs "product_id=4&timestamp=<ms>" with the shared request key; createTrialLicense
            // signs a string of the same shape.
            String timeStamp = String.valueOf(System.currentTimeMillis());
            StringBuilder sbSig = new StringBuilder();
            sbSig.append("product_id").append("=").append("4").append("&");
            sbSig.append("timestamp").append("=").append(timeStamp);
            gDebug.d("UpdateProKeyStatusSignature signature: " + sbSig.toString());
            String sign = ThinkSecurity.hmacSha1(sbSig.toString(), ThinkApiConstants.SECURITY_REQUEST_SIGN_KEY);
            // A null result from the HMAC helper returns false and nothing is sent.
            if (sign == null) {
                return false;
            }

            sign = sign.toLowerCase();
            // The form holds only the three signed fields; ApiHelper's common fields are not added
            // here.
            FormBody body = (new FormBody.Builder()).add("product_id", "4").add("timestamp", timeStamp).add("signature", sign).build();
            Response response = client.newCall((new Request.Builder()).url(getBaseServerUrl() + API_URL_REFUND_PRO_KEY).addHeader("X-Think-User-Id", accountInfo.userId).addHeader("X-Think-User-Token", accountInfo.token).addHeader("X-Think-API-Version", "1.1").post(body).build()).execute();

            if (response.code() == 200) {
                String responseData = response.body().string();
                gDebug.d("Update Pro License Result: " + responseData);
                JSONObject responseJson = new JSONObject(responseData);
                String status = responseJson.getString("status");
                // Success means status equal to "success"; other values give false.
                return status.equals("success");
            } else {
                JSONObject responseJson = new JSONObject(response.body().string());
                int errorCode = responseJson.getInt("error_code");
                // Server error 400904 is treated as success and returns true, logged as a refund
                // of a key that was never confirmed, so refunding an unconfirmed key does not
                // surface an error to the caller.
                if (errorCode == 400904) {
                    gDebug.w("Refund a not confirmed Pro Key");
                    return true;
                } else {
                    String errorMsg = responseJson.getString("error");
                    gDebug.e("Refund Pro Key Failed, errorCode=" + errorCode);
                    throw new ThinkAccountApiException(errorMsg, errorCode);
                }
            }
        } catch (JSONException e) {
            gDebug.e("JSONException in refundProKeyLicense : ", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * Create a trial license for the account.
     *
     * @throws ThinkAccountApiException
     * @throws IOException
     */
    public boolean createTrialLicense(ThinkAccountInfo accountInfo) throws ThinkAccountApiException, IOException {
        // A null account throws before any signing or network work.
        if (accountInfo == null) {
            throw new ThinkAccountApiException("Email account is not verified.");
        }
        try {
            OkHttpClient client = new OkHttpClient();
            String timeStamp = String.valueOf(System.currentTimeMillis());
            StringBuilder sbSig = new StringBuilder();
            sbSig.append("product_id").append("=").append("4").append("&");
            sbSig.append("timestamp").append("=").append(timeStamp);
            gDebug.d("request signature:" + sbSig.toString());

            // A null result from the HMAC helper returns false before anything is sent.
            String sign = ThinkSecurity.hmacSha1(sbSig.toString(), ThinkApiConstants.SECURITY_REQUEST_SIGN_KEY);
            if (sign == null) {
                return false;
            }

            sign = sign.toLowerCase();
            gDebug.d("Product ID:" + "4");
            // Like the refund call, the body holds only the signed fields and skips
            // addGenericPara. The signed string is "product_id=4&timestamp=<ms>".
            FormBody body = (new FormBody.Builder()).add("product_id", "4").add("timestamp", timeStamp).add("signature", sign).build();
            Response response = client.newCall((new Request.Builder()).url(getBaseServerUrl() + API_URL_CREATE_TRIAL_LICENSE).addHeader("X-Think-User-Id", accountInfo.userId).addHeader("X-Think-User-Token", accountInfo.token).addHeader("X-Think-API-Version", "1.1").post(body).build()).execute();

            if (response.code() == 200) {
                String responseData = response.body().string();
                gDebug.d("Create trial license Result:" + responseData);
                JSONObject responseJson = new JSONObject(responseData);
                // Success is status "success"; other values give false, while non-200 replies
                // throw with the server's code.
                String status = responseJson.getString("status");
                return status.equals("success");
            } else {
                JSONObject responseJson = new JSONObject(response.body().string());
                int errorCode = responseJson.getInt("error_code");
                String errorMsg = responseJson.getString("error");
                gDebug.e("Create Trial Failed, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);
            }
        } catch (JSONException e) {
            gDebug.e("JSONException when Create Trial: ", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * Indirection over the decrypted constant; getLicenseResultSignature is its only caller.
     */
    private String getLicenseResultSignKey() {
        return LICENSE_RESULT_SING_KEY;
    }

    /**
     * Returns the lowercased HMAC-SHA1 of the given nonce under the result key, or null when the
     * helper yields null; callers compare it with equals against the reply's signature, so a null
     * never matches.
     */
    private String getLicenseResultSignature(String timeStamp) {
        gDebug.d("LicenseResultSignature for: " + timeStamp);
        String sign = ThinkSecurity.hmacSha1(timeStamp, getLicenseResultSignKey());
        return sign != null ? sign.toLowerCase() : sign;
    }

    /**
     * Fetches the in-house subscription price for a region and optional discount plan. Returns
     * null on a non-2xx status or an unparseable subscription period, and throws
     * ThinkAccountApiException on a 2xx status other than 200, on malformed JSON, or on
     * IllegalStateException.
     */
    public InhouseProSubsPriceSaleInfo getInhouseProSubsPrice(String region, String discountPlan) throws IOException, ThinkAccountApiException {
        String interfaceUrl = getBaseServerUrl() + API_URL_GET_INHOUSE_PRO_SUBS_PRICE;
        String nonce = String.valueOf(System.currentTimeMillis());

        // A null discount plan is sent as an empty string via nonNullString; language is the
        // locale's language and country joined by '_' (an English-US locale gives "en_US"); the
        // nonce is the current millisecond time.
        Uri uri = Uri.parse(interfaceUrl).buildUpon().appendQueryParameter("product_id", "4")
                .appendQueryParameter("region", region)
                .appendQueryParameter("language", CustomLocaleUtils.getLocale().getLanguage() + '_' + CustomLocaleUtils.getLocale().getCountry())
                .appendQueryParameter("discount_plan", StringUtils.nonNullString(discountPlan))
                .appendQueryParameter("nonce", nonce)
                .build();

        gDebug.d("Get ProLifetimePrice Sales Info Url: " + uri.toString());


        // A plain GET with only the API version header; no user id or token is sent.
        Request request = new Request.Builder()
                .url(uri.toString())
                .addHeader("X-Think-API-Version", "1.1")
                .build();

        try {
            OkHttpClient client = new OkHttpClient();
            Response response = client.newCall(request).execute();

            // isSuccessful covers 200 through 299, so non-2xx statuses return null here instead of
            // throwing as the POST calls in this class do.
            if (!response.isSuccessful()) {
                gDebug.e("Unexpected code, " + response);
                return null;
            }

            // Only 200 is parsed as a price; any other 2xx status falls through to the error-body
            // parsing below.
            if (response.code() == 200) {
                String responseData = response.body().string();
                gDebug.d("Get price: " + responseData);
                JSONObject responseJson = new JSONObject(responseData);
                JSONObject priceInfoJson = responseJson.getJSONObject("subscription_price_info");
                ThinkSku.PriceInfo priceInfo = new ThinkSku.PriceInfo();
                priceInfo.currencyCode = priceInfoJson.getString("currency_code");
                priceInfo.priceValue = priceInfoJson.getDouble("price");
                // discount_percent is optional and defaults to 0, whereas currency_code and price
                // are required and their absence throws.
                double discountPercent = 0;
                if (priceInfoJson.has("discount_percent")) {
                    discountPercent = priceInfoJson.getDouble("discount_percent");
                }
                // The period string is trimmed before parsing; when BillingPeriod cannot parse it
                // the method returns null rather than a partial price.
                String billingPeriodValue = priceInfoJson.getString("subscription_period").trim();
                BillingPeriod billingPeriod = BillingPeriod.parseBillingPeriod(billingPeriodValue);
                if (billingPeriod == null) {
                    return null;
                }
                // optString gives an empty string when promotion_text is absent, so a missing text
                // reaches the caller as "" rather than null.
                String promotionText = priceInfoJson.optString("promotion_text");
                InhouseProSubsPriceSaleInfo subsPriceSaleInfo = new InhouseProSubsPriceSaleInfo(priceInfo, billingPeriod, promotionText);
                // Set after construction because the constructor takes only the price, the period
                // and the promotion text.
                subsPriceSaleInfo.discountPercent = discountPercent;
                return subsPriceSaleInfo;
            }
            JSONObject responseJson = new JSONObject(response.body().string());
            int errorCode = responseJson.getInt("error_code");
            String errorMsg = responseJson.getString("error");
            gDebug.e("Get price failed," + "response.code()= " + response.code() + ", errorCode=" + errorCode);
            throw new ThinkAccountApiException(errorMsg, errorCode);
        } catch (JSONException e) {
            gDebug.e("JSONException when query product price", e);
            throw new ThinkAccountApiException(e);
        } catch (IllegalStateException e) {
            // IllegalStateException is wrapped as well, so this failure also reaches callers as
            // ThinkAccountApiException.
            gDebug.e("IllegalStateException when when query product price", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * Two-step lookup for WeChat contract-pay products: the item ids come from remote config, then
     * the server is asked for priced items with those ids. Returns null on a non-2xx status, and
     * throws when remote config has no JSON or an empty item list.
     */
    public InhouseProductItemsResultInfo getWeChatContractPayProductItemsResultInfo(String region, String discountPlan) throws IOException, ThinkAccountApiException {
        try {
            // A null remote-config object is reported with the same network-error message used
            // when the configured list is empty.
            JSONObject wechatPayProductInfo = RemoteConfigController.INSTANCE.getWeChatContractPayProductInfoJson();
            if (wechatPayProductInfo == null) {
                gDebug.e("Get price failed, network error.");
                throw new ThinkAccountApiException("Get price failed, network error.");
            }
            // Here inhouse_product_items holds the configured ids; the same key in the server
            // reply below holds the full priced items.
            JSONArray inhouseProductItems = wechatPayProductInfo.getJSONArray("inhouse_product_items");
            int length = inhouseProductItems.length();
            if (length > 0) {
                StringBuilder skuStringBuilder = new StringBuilder();
                // Construct the sku str
                for (int i = 0; i < length; i++) {
                    JSONObject inhouseProductItem = inhouseProductItems.getJSONObject(i);

                    // Ids are joined with commas, so "a", "b", "c" give "a,b,c"; a missing key
                    // throws JSONException, and an empty id is left out.
                    String productItemId = inhouseProductItem.getString("product_item_id");
                    if (!TextUtils.isEmpty(productItemId)) {
                        if (i == 0) {
                            skuStringBuilder.append(productItemId);
                        } else {
                            skuStringBuilder.append(",").append(productItemId);
                        }
                    }
                }
                // Same endpoint and parameters as getInhouseProductItemsResultInfo, plus sku_str
                // carrying the joined ids.
                String interfaceUrl = getBaseServerUrl() + API_URL_GET_INHOUSE_PRODUCT_ITEMS;

                String nonce = String.valueOf(System.currentTimeMillis());

                Uri uri = Uri.parse(interfaceUrl).buildUpon().appendQueryParameter("product_id", "4")
                        .appendQueryParameter("region", region)
                        .appendQueryParameter("language", CustomLocaleUtils.getLocale().getLanguage() + '_' + CustomLocaleUtils.getLocale().getCountry())
                        .appendQueryParameter("discount_plan", StringUtils.nonNullString(discountPlan))
                        .appendQueryParameter("nonce", nonce)
                        .appendQueryParameter("sku_str", StringUtils.nonNullString(skuStringBuilder.toString()))
                        .build();
                gDebug.d("Get product items url: " + uri.toString());

                Request request = new Request.Builder()
                        .url(uri.toString())
                        .addHeader("X-Think-API-Version", "1.1")
                        .build();


                try {
                    OkHttpClient client = new OkHttpClient();
                    Response response = client.newCall(request).execute();

                    // Non-2xx replies return null, as in getInhouseProductItemsResultInfo.
                    if (!response.isSuccessful()) {
                        gDebug.e("Unexpected code, " + response);
                        return null;
                    }

                    if (response.code() == 200) {
                        String responseData = response.body().string();
                        JSONObject responseJson = new JSONObject(responseData);
                        gDebug.i(responseJson.toString());
                        // recommended_product_item_id is required; a reply without it ends in
                        // JSONException.
                        String iabProductItemId = responseJson.getString("recommended_product_item_id");
                        String promotionText = responseJson.optString("promotion_text");
                        int recommended = 0;
                        List<InhouseProductInfo> inhouseProductInfos = new ArrayList<>();
                        JSONArray productItems = responseJson.getJSONArray("inhouse_product_items");
                        // length is reused from the configured count and now holds the number of
                        // priced items in the reply.
                        length = productItems.length();
                        if (length > 0) {
                            for (int i = 0; i < length; i++) {
                                JSONObject productItem = productItems.getJSONObject(i);
                                String productItemType = productItem.getString("product_item_type");
                                String productItemId = productItem.getString("product_item_id");
                                String subscriptionPeriod = productItem.optString("subscription_period");
                                double discountPercent = productItem.getDouble("discount_percent");
                                String currencyCode = productItem.getString("currency_code");
                                double price = productItem.getDouble("price");
                                boolean isWechatContractPay = productItem.optBoolean("is_wechat_contract");

                                // Each item needs type, id, discount_percent, currency_code and
                                // price; subscription_period and is_wechat_contract default to an
                                // empty string and false. A type other than subs or lifetime makes
                                // the constructor throw IllegalArgumentException, which is not
                                // caught here.
                                InhouseProductInfo inhouseProductInfo = new InhouseProductInfo(productItemType, productItemId, subscriptionPeriod, discountPercent, currencyCode, price, isWechatContractPay);
                                inhouseProductInfos.add(inhouseProductInfo);
                                // The recommended index is the position of the last item whose id
                                // matches ignoring case; with no match it stays 0, which an empty
                                // list also reports.
                                if (productItemId.equalsIgnoreCase(iabProductItemId)) {
                                    recommended = i;
                                }
                            }
                        }

                        return new InhouseProductItemsResultInfo(inhouseProductInfos, recommended, promotionText);
                    } else {
                        JSONObject responseJson = new JSONObject(response.body().string());
                        int errorCode = responseJson.getInt("error_code");
                        String errorMsg = responseJson.getString("error");
                        gDebug.e("Get price failed," + "response.code()= " + response.code() + ", errorCode=" + errorCode);
                        throw new ThinkAccountApiException(errorMsg, errorCode);
                    }
                } catch (JSONException e) {
                    // The inner catch covers JSON errors in the server reply, the outer one those
                    // in the remote-config object; both become ThinkAccountApiException.
                    throw new ThinkAccountApiException(e);
                }
            } else {
                // An empty configured list fails before any request is made.
                gDebug.e("Get price id from remote failed, network error.");
                throw new ThinkAccountApiException("Get price failed, network error.");
            }
        } catch (JSONException e) {
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * Fetches every in-house product item with prices for a region and optional discount plan;
     * items, recommended index and promotion text are parsed the same way as in
     * getWeChatContractPayProductItemsResultInfo. A non-2xx status returns null; other 2xx codes,
     * bad JSON or an unknown item type throw.
     */
    public InhouseProductItemsResultInfo getInhouseProductItemsResultInfo(String region, String discountPlan) throws IOException, ThinkAccountApiException {
        String interfaceUrl = getBaseServerUrl() + API_URL_GET_INHOUSE_PRODUCT_ITEMS;
        String nonce = String.valueOf(System.currentTimeMillis());

        Uri uri = Uri.parse(interfaceUrl).buildUpon().appendQueryParameter("product_id", "4")
                .appendQueryParameter("region", region)
                .appendQueryParameter("language", CustomLocaleUtils.getLocale().getLanguage() + '_' + CustomLocaleUtils.getLocale().getCountry())
                .appendQueryParameter("discount_plan", StringUtils.nonNullString(discountPlan))
                .appendQueryParameter("nonce", nonce)
                .build();
        gDebug.d("Get product items url: " + uri.toString());

        Request request = new Request.Builder()
                .url(uri.toString())
                .addHeader("X-Think-API-Version", "1.1")
                .build();


        try {
            OkHttpClient client = new OkHttpClient();
            Response response = client.newCall(request).execute();

            if (!response.isSuccessful()) {
                gDebug.e("Unexpected code, " + response);
                return null;
            }

            if (response.code() == 200) {
                String responseData = response.body().string();
                JSONObject responseJson = new JSONObject(responseData);
                String iabProductItemId = responseJson.getString("recommended_product_item_id");
                // A missing promotion_text arrives as an empty string, as optString returns "" for
                // an absent key.
                String promotionText = responseJson.optString("promotion_text");
                int recommended = 0;
                List<InhouseProductInfo> inhouseProductInfos = new ArrayList<>();
                JSONArray productItems = responseJson.getJSONArray("inhouse_product_items");
                int length = productItems.length();
                if (length > 0) {
                    for (int i = 0; i < length; i++) {
                        JSONObject productItem = productItems.getJSONObject(i);
                        String productItemType = productItem.getString("product_item_type");
                        String productItemId = productItem.getString("product_item_id");
                        String subscriptionPeriod = productItem.optString("subscription_period");
                        double discountPercent = productItem.getDouble("discount_percent");
                        String currencyCode = productItem.getString("currency_code");
                        double price = productItem.getDouble("price");
                        boolean isWechatContractPay = productItem.optBoolean("is_wechat_contract");

                        InhouseProductInfo inhouseProductInfo = new InhouseProductInfo(productItemType, productItemId, subscriptionPeriod, discountPercent, currencyCode, price, isWechatContractPay);
                        inhouseProductInfos.add(inhouseProductInfo);
                        // Last match wins: items with ids x, y, y and recommended id "Y" give
                        // index 2.
                        if (productItemId.equalsIgnoreCase(iabProductItemId)) {
                            recommended = i;
                        }
                    }
                }

                return new InhouseProductItemsResultInfo(inhouseProductInfos, recommended, promotionText);
            } else {
                JSONObject responseJson = new JSONObject(response.body().string());
                int errorCode = responseJson.getInt("error_code");
                String errorMsg = responseJson.getString("error");
                gDebug.e("Get price failed," + "response.code()= " + response.code() + ", errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);
            }
        } catch (JSONException e) {
            // Only JSONException is wrapped here; an IllegalArgumentException from an unknown item
            // type reaches the caller unchanged.
            throw new ThinkAccountApiException(e);
        }
    }


    /**
     * Result holder: the parsed items in reply order, the index of the recommended one within that
     * list, and the promotion text.
     */
    public static class InhouseProductItemsResultInfo {
        public List<InhouseProductInfo> inhouseProductInfos;
        /**
         * Index into inhouseProductInfos; it is 0 both when the first item is recommended and when
         * nothing matched, so callers must check the list is non-empty before indexing.
         */
        public int recommendedItemIndex;
        public String promotionText;

        public InhouseProductItemsResultInfo(List<InhouseProductInfo> inhouseProductInfos, int recommendedItemIndex, String promotionText) {
            this.inhouseProductInfos = inhouseProductInfos;
            this.recommendedItemIndex = recommendedItemIndex;
            this.promotionText = promotionText;
        }
    }

    /**
     * One priced in-house item; the raw type string is turned into a SkuType by the constructor
     * and the fields are read-only afterwards.
     */
    public static class InhouseProductInfo {
        private ThinkSku.SkuType mSkuType;
        private String mProductItemId;
        private BillingPeriod mBillingPeriod;
        private double mDiscountPercent;
        private String mCurrencyCode;
        private double mPrice;
        private boolean mIsWechatContractPay;

        /**
         * "subs" maps to InhouseProSubs and "lifetime" to InhouseProInApp, both ignoring case; any
         * other type, including null, throws IllegalArgumentException.
         */
        public InhouseProductInfo(String productItemType, String productItemId, String subscriptionPeriod, double discountPercent, String currencyCode, double price, boolean isWechatContractPay) {
            if (IAB_PRODUCT_ITEM_TYPE_SUBS.equalsIgnoreCase(productItemType)) {
                mSkuType = ThinkSku.SkuType.InhouseProSubs;
            } else if ("lifetime".equalsIgnoreCase(productItemType)) {
                mSkuType = ThinkSku.SkuType.InhouseProInApp;
            } else {
                throw new IllegalArgumentException("Unknown productItemType: " + productItemType);
            }

            mProductItemId = productItemId;

            // An empty or null period leaves mBillingPeriod null, so callers must null-check
            // getBillingPeriod.
            if (!TextUtils.isEmpty(subscriptionPeriod)) {
                mBillingPeriod = BillingPeriod.parseBillingPeriod(subscriptionPeriod);
            }

            mDiscountPercent = discountPercent;
            mCurrencyCode = currencyCode;
            mPrice = price;
            mIsWechatContractPay = isWechatContractPay;
        }

        public ThinkSku.SkuType getSkuType() {
            return mSkuType;
        }

        public String getProductItemId() {
            return mProductItemId;
        }

        public BillingPeriod getBillingPeriod() {
            return mBillingPeriod;
        }

        public double getDiscountPercent() {
            return mDiscountPercent;
        }

        public String getCurrencyCode() {
            return mCurrencyCode;
        }

        public double getPrice() {
            return mPrice;
        }

        /**
         * Reports the is_wechat_contract flag from the reply, false when the field was absent.
         */
        public boolean ismIsWechatContractPay() {
            return mIsWechatContractPay;
        }
    }

    /**
     * Price details for the single in-house subscription returned by getInhouseProSubsPrice.
     */
    public static class InhouseProSubsPriceSaleInfo {
        public ThinkSku.PriceInfo priceInfo;
        public BillingPeriod subscriptionPeriod;
        public String promotionText;
        /**
         * Filled in after construction; 0 when the server sent no discount_percent.
         */
        public double discountPercent;

        public InhouseProSubsPriceSaleInfo(ThinkSku.PriceInfo priceInfo, BillingPeriod subscriptionPeriod, String promotionText) {
            this.priceInfo = priceInfo;
            this.subscriptionPeriod = subscriptionPeriod;
            this.promotionText = promotionText;
        }
    }

    /**
     * Get the iab product items, the recommended item and the promotion text.
     *
     * @return The product info.
     * @throws IOException
     * @throws ThinkAccountApiException
     */
    public IabProductItemsResultInfo getIabProductItemsInfo(boolean showFreeTrial, String discountPlan) throws IOException, ThinkAccountApiException {
        // Fetches the Play billing product list with its recommended item and promotion text.
        // Unlike the in-house queries, any status other than 200, including other 2xx codes, goes
        // to the error path and throws.
        String interfaceUrl = getBaseServerUrl() + API_URL_GET_IAB_PRODUCT_ITEMS_INFO;
        // The region comes from CommonUtils with "US" as its second argument, and a null region is
        // still sent, as an empty string.
        String region = CommonUtils.getRegion(mAppContext, "US");
        // The per-user random number kept in global config is sent as user_random_number with each
        // Play product query.
        int userRandomNumber = GlobalConfigController.INSTANCE.getUserRandomNumber();
        // include_tree_trial is sent as 1 when showFreeTrial is true and 0 otherwise.
        Uri uri = Uri.parse(interfaceUrl).buildUpon().appendQueryParameter("product_id", "4")
                .appendQueryParameter("region", StringUtils.nonNullString(region))
                .appendQueryParameter("language", CustomLocaleUtils.getLocale().getLanguage() + '_' + CustomLocaleUtils.getLocale().getCountry())
                .appendQueryParameter("user_random_number", String.valueOf(userRandomNumber))
                .appendQueryParameter("include_tree_trial", String.valueOf(showFreeTrial ? 1 : 0))
                .appendQueryParameter("discount_plan", StringUtils.nonNullString(discountPlan))
                .build();

        gDebug.d("Get iabInAppItem Sales Info Url: " + uri.toString());


        Request request = new Request.Builder()
                .url(uri.toString())
                .addHeader("X-Think-API-Version", "1.1")
                .build();

        try {
            OkHttpClient client = new OkHttpClient();
            Response response = client.newCall(request).execute();
            if (response.code() == 200) {
                String responseData = response.body().string();
                gDebug.d("Get iabInAppItemInfo : " + responseData);
                JSONObject responseJson = new JSONObject(responseData);
                // Parsing is delegated so the trial-item query can share
                // parseIabProductItemInfoJson for single items.
                return parseIabProductItemsResultInfo(responseJson);
            } else {
                JSONObject responseJson = new JSONObject(response.body().string());
                int errorCode = responseJson.getInt("error_code");
                String errorMsg = responseJson.getString("error");
                gDebug.e("Get product inapp iab item failed," + "response.code()= " + response.code() + ", errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);
            }
        } catch (JSONException e) {
            gDebug.e("JSONException when query product active iab product items", e);
            throw new ThinkAccountApiException(e);
        } catch (IllegalStateException e) {
            gDebug.e("IllegalStateException when when query product active iab product items", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * Turns the reply into an IabProductItemsResultInfo. Items keep their array positions, and an
     * item the item parser rejects is stored as null, so the list may hold null entries while its
     * indexes still match the JSON array.
     */
    private IabProductItemsResultInfo parseIabProductItemsResultInfo(JSONObject jsonObject) throws JSONException {
        JSONArray iabProductItemsJsonArray = jsonObject.getJSONArray("iab_product_items");
        String iabProductItemId = jsonObject.getString("recommended_iab_item_id");
        // Parse data:
        int recommended = 0;

        List<IabItemInfos.IabProductInfo> iabProductInfos = new ArrayList<>();
        for (int i = 0; i < iabProductItemsJsonArray.length(); i++) {
            IabItemInfos.IabProductInfo iabProductInfo = parseIabProductItemInfoJson(iabProductItemsJsonArray.getJSONObject(i));
            iabProductInfos.add(iabProductInfo);
            // Null entries are skipped for matching; the last id equal to recommended_iab_item_id,
            // ignoring case, sets the index, otherwise it stays 0.
            if (iabProductInfo != null && iabProductItemId.equalsIgnoreCase(iabProductInfo.iabProductItemId)) {
                recommended = i;
            }
        }

        // The plain promotion_text is wrapped into a PromotionData with only its content text set;
        // a missing text becomes an empty string.
        String promotionText = jsonObject.optString("promotion_text");
        IabProductItemsResultInfo iabProductItemsResultInfo = new IabProductItemsResultInfo();
        iabProductItemsResultInfo.iabProductItemInfos = iabProductInfos;
        iabProductItemsResultInfo.recommendedItemIndex = recommended;
        PromotionData promotionData = new PromotionData();
        promotionData.content = new PromotionData.Content();
        promotionData.content.text = promotionText;
        iabProductItemsResultInfo.promotionData = promotionData;
        return iabProductItemsResultInfo;
    }

    /**
     * Parses one Play item: a "subs" type, ignoring case, becomes SubsProductInfo with a billing
     * period and optional free trial, and every other type becomes InappProProductInfo. Returns
     * null only for a subscription whose period cannot be parsed.
     */
    private IabItemInfos.IabProductInfo parseIabProductItemInfoJson(JSONObject productItemJson) throws JSONException {
        String productItemType = productItemJson.getString("iab_item_type");
        String productItemId = productItemJson.getString("product_item_id");
        // iab_item_type, product_item_id and discount_percent are required for every item; a
        // missing one throws JSONException to the caller.
        double discountPercent = productItemJson.getDouble("discount_percent");

        IabItemInfos.IabProductInfo iabProductInfo;
        if (IAB_PRODUCT_ITEM_TYPE_SUBS.equalsIgnoreCase(productItemType)) {
            // subscription_period is required for subscriptions and trimmed before parsing.
            String billingPeriodValue = productItemJson.getString("subscription_period").trim();
            BillingPeriod subscriptionPeriod = BillingPeriod.parseBillingPeriod(billingPeriodValue);
            if (subscriptionPeriod == null) {
                // Invalid subscription period.
                return null;
            }
            IabItemInfos.SubsProductInfo subsProductInfo = new IabItemInfos.SubsProductInfo(productItemId, subscriptionPeriod, discountPercent);
            // support_free_trial defaults to false when absent; when true, free_trial_days becomes
            // required and its absence throws.
            boolean supportFreeTrial = productItemJson.optBoolean("support_free_trial");
            if (supportFreeTrial) {
                subsProductInfo.supportFreeTrial = true;
                int freeTrialDays = productItemJson.getInt("free_trial_days");
                subsProductInfo.freeTrialDays = freeTrialDays;
            }
            iabProductInfo = subsProductInfo;
        } else {
            // In-app items carry only the id and discount; any subscription_period in the JSON is
            // ignored.
            iabProductInfo = new IabItemInfos.InappProProductInfo(productItemId, discountPercent);
        }

        return iabProductInfo;
    }

    /**
     * Get the iab trial product item.
     *
     * @return The product info.
     * @throws IOException
     * @throws ThinkAccountApiException
     */
    public IabItemInfos.IabProductInfo getIabTrialProductItemInfo() throws IOException, ThinkAccountApiException {
        // Fetches the single Play trial item under iab_product_item and parses it with
        // parseIabProductItemInfoJson, so it returns null for a subscription with an unparseable
        // period.
        String interfaceUrl = getBaseServerUrl() + API_URL_GET_IAB_TRIAL_PRODUCT_ITEMS_INFO;
        String region = CommonUtils.getRegion(mAppContext, "US");
        int userRandomNumber = GlobalConfigController.INSTANCE.getUserRandomNumber();
        Uri uri = Uri.parse(interfaceUrl).buildUpon().appendQueryParameter("product_id", "4")
                .appendQueryParameter("region", StringUtils.nonNullString(region))
                .appendQueryParameter("language", CustomLocaleUtils.getLocale().getLanguage() + '_' + CustomLocaleUtils.getLocale().getCountry())
                .appendQueryParameter("user_random_number", String.valueOf(userRandomNumber))
                .build();


        Request request = new Request.Builder()
                .url(uri.toString())
                .addHeader("X-Think-API-Version", "1.1")
                .build();

        try {
            // The only call here with explicit connect, read and write timeouts, each 10 seconds
            // from the constants above.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(PURCHASE_API_CONNET_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(PURCHASE_API_READ_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(PURCHASE_API_WRITE_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                    .build();

            Response response = client.newCall(request).execute();
            if (response.code() == 200) {
                String responseData = response.body().string();
                gDebug.d("Get iabInAppItemInfo : " + responseData);
                JSONObject responseJson = new JSONObject(responseData);
                // iab_product_item must be an object; a missing key or another type throws
                // JSONException and becomes ThinkAccountApiException.
                JSONObject productItemInfo = responseJson.getJSONObject("iab_product_item");
                return parseIabProductItemInfoJson(productItemInfo);
            } else {
                JSONObject responseJson = new JSONObject(response.body().string());
                int errorCode = responseJson.getInt("error_code");
                String errorMsg = responseJson.getString("error");
                gDebug.e("Get product inapp iab item failed," + "response.code()= " + response.code() + ", errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);
            }
        } catch (JSONException e) {
            gDebug.e("JSONException when query product active iab product items", e);
            throw new ThinkAccountApiException(e);
        } catch (IllegalStateException e) {
            gDebug.e("IllegalStateException when when query product active iab product items", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * Plain holder pairing a server order id with a Play item id and a payment id; all fields are
     * public.
     */
    public static class IabInAppPurchaseInfo {
        public String thinkOrderId;
        public String iabProductItemId;
        public String paymentId;
    }

    /**
     * Result of createInhouseProOrder; only orderId is set.
     */
    public static class OrderInfo {
        public String orderId;
    }

    /**
     * Payment channels, each with the string sent as payment_channel or pay_method.
     */
    public enum PaymentMethod {
        Alipay("alipay"), PlaySubs("play_subs"), PlayInapp("play_inapp"), WeChatPay("wechat_pay");

        private String mValue;

        PaymentMethod(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Case-insensitive reverse lookup: "WECHAT_PAY" gives WeChatPay. Any unmatched value,
         * including null, falls back to Alipay rather than failing.
         */
        public static PaymentMethod valueOfTypeName(String value) {
            for (PaymentMethod type : PaymentMethod.values()) {
                if (type.mValue.equalsIgnoreCase(value)) {
                    return type;
                }
            }

            return Alipay;
        }
    }

    /**
     * Asks the server for the one-time payment parameters for an order number and copies the seven
     * wechat_prepay_info fields into WeChatPrePayInfo; each field is required.
     */
    public WeChatPayController.WeChatPrePayInfo generateWeChatPrePayInfo(String orderNumber, String emailOrPhoneNumber, String listenerKey) throws ThinkAccountApiException, IOException {
        try {
            OkHttpClient client = new OkHttpClient();
            // listenerKey is sent as user_id, with null sent as an empty string; no user id or
            // token headers are sent on this call.
            FormBody.Builder requestBuilder = new FormBody.Builder().add("product_id", "4")
                    .add("order_number", orderNumber).add("user_id", StringUtils.nonNullString(listenerKey));
            // The same email-or-phone rule as createInhouseProOrder applies. A null
            // emailOrPhoneNumber is sent as an empty phone.
            if (StringUtils.nonNullString(emailOrPhoneNumber).contains("@")) {
                requestBuilder.add("email", StringUtils.nonNullString(emailOrPhoneNumber));
            } else {
                requestBuilder.add("phone", StringUtils.nonNullString(emailOrPhoneNumber));
            }
            // The common fields from ApiHelper are appended after the email or phone field is
            // chosen.
            FormBody body = ApiHelper.addGenericPara(requestBuilder, mAppContext).build();

            Response response = client.newCall(new Request.Builder().url(getBaseServerUrl() + API_URL_CREATE_WECHAT_PREPAY_INFO).addHeader("X-Think-API-Version", "1.1").post(body).build()).execute();
            // A non-200 status throws with the server's code; the success body is read only after
            // this check.
            if (response.code() != 200) {
                JSONObject responseJson = new JSONObject(response.body().string());
                int errorCode = responseJson.getInt("error_code");
                String errorMsg = responseJson.getString("error");
                gDebug.e("get WeChat PrePayInfo failed, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);
            }

            String responseData = response.body().string();
            JSONObject responseJson = new JSONObject(responseData);
            WeChatPayController.WeChatPrePayInfo prePayInfo = new WeChatPayController.WeChatPrePayInfo();
            JSONObject weChatPrePayInfoJson = responseJson.getJSONObject("wechat_prepay_info");
            prePayInfo.appId = weChatPrePayInfoJson.getString("appid");
            prePayInfo.partnerId = weChatPrePayInfoJson.getString("partnerid");
            prePayInfo.prepayId = weChatPrePayInfoJson.getString("prepayid");
            prePayInfo.packageValue = weChatPrePayInfoJson.getString("package");
            prePayInfo.nonceStr = weChatPrePayInfoJson.getString("noncestr");
            prePayInfo.timeStamp = weChatPrePayInfoJson.getString("timestamp");
            prePayInfo.sign = weChatPrePayInfoJson.getString("sign");
            return prePayInfo;
        } catch (JSONException e) {
            gDebug.e("JSONException when get WeChat PrePayInfo ", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * Same request shape as generateWeChatPrePayInfo, but for the pre-entrust setup; five fields
     * are copied from pre_entrust_info, and pre_entrustweb_id becomes preEnTrustId.
     */
    public WeChatPayController.WeChatPreEnTrustInfo generateWeChatPreEnTrustInfo(String orderNumber, String emailOrPhoneNumber, String listenerKey) throws ThinkAccountApiException, IOException {
        try {
            OkHttpClient client = new OkHttpClient();
            final FormBody.Builder requestBuilder = new FormBody.Builder().add("product_id", "4")
                    .add("order_number", orderNumber).add("user_id", StringUtils.nonNullString(listenerKey));
            // Same email-or-phone rule and null handling as the prepay call.
            if (StringUtils.nonNullString(emailOrPhoneNumber).contains("@")) {
                requestBuilder.add("email", StringUtils.nonNullString(emailOrPhoneNumber));
            } else {
                requestBuilder.add("phone", StringUtils.nonNullString(emailOrPhoneNumber));
            }
            FormBody body = ApiHelper.addGenericPara(requestBuilder, mAppContext).build();

            Response response = client.newCall(new Request.Builder().url(getBaseServerUrl() + API_URL_CREATE_WECHAT_PREENTRUST_INFO).addHeader("X-Think-API-Version", "1.1").post(body).build()).execute();
            if (response.code() != 200) {
                JSONObject responseJson = new JSONObject(response.body().string());
                int errorCode = responseJson.getInt("error_code");
                String errorMsg = responseJson.getString("error");
                gDebug.e("get WeChat PreEnTrustInfo failed, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);
            }

            String responseData = response.body().string();
            gDebug.i("response body = " + responseData);
            JSONObject responseJson = new JSONObject(responseData);
            WeChatPayController.WeChatPreEnTrustInfo preEnTrustInfo = new WeChatPayController.WeChatPreEnTrustInfo();
            JSONObject weChatPreEnTrustInfoJson = responseJson.getJSONObject("pre_entrust_info");
            preEnTrustInfo.appId = weChatPreEnTrustInfoJson.getString("appid");
            preEnTrustInfo.partnerId = weChatPreEnTrustInfoJson.getString("partnerid");
            preEnTrustInfo.preEnTrustId = weChatPreEnTrustInfoJson.getString("pre_entrustweb_id");
            preEnTrustInfo.packageValue = weChatPreEnTrustInfoJson.getString("package");
            preEnTrustInfo.nonceStr = weChatPreEnTrustInfoJson.getString("noncestr");
            return preEnTrustInfo;
        } catch (JSONException e) {
            gDebug.e("JSONException when get WeChat PreEnTrustInfo ", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * Checks a one-time payment's status; the order number is Uri-encoded and appended as a path
     * segment, so "A/1" becomes ".../order/query_wechat_trade/A%2F1".
     */
    public WeChatPayController.WeChatPayResult queryWeChatPayResult(String orderNumber) throws ThinkAccountApiException, IOException {
        try {
            OkHttpClient client = new OkHttpClient();
            String queryWeChatPayResultUrl = getBaseServerUrl() + API_URL_QUERY_WECHAT_PAY_RESULT + "/" + Uri.encode(orderNumber);
            Response response = client.newCall(new Request.Builder().url(queryWeChatPayResultUrl).addHeader("X-Think-API-Version", "1.1").build()).execute();
            if (response.code() != 200) {
                JSONObject responseJson = new JSONObject(response.body().string());
                int errorCode = responseJson.getInt("error_code");
                String errorMsg = responseJson.getString("error");
                gDebug.e("get WeChat PrePayInfo failed, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);
            }

            gDebug.i("queryWeChatPayResult success");
            String responseData = response.body().string();
            JSONObject responseJson = new JSONObject(responseData);
            String payResult = responseJson.getString("result");
            gDebug.i("payResult = " + payResult);
            // Only "success", ignoring case, maps to SUCCESS; every other result string gives
            // FAILURE, while a missing result key throws.
            if ("success".equalsIgnoreCase(payResult)) {
                return WeChatPayController.WeChatPayResult.SUCCESS;
            } else {
                return WeChatPayController.WeChatPayResult.FAILURE;
            }
        } catch (JSONException e) {
            gDebug.e("JSONException when get WeChat PrePayInfo ", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * Checks a contract payment's status by its out_trade_no and maps the result string to one of
     * five outcomes, sending one tracker event per successful reply.
     */
    public WeChatPayController.WeChatContractPayResult queryWeChatContractPayResult(String orderNumber) throws ThinkAccountApiException, IOException {
        try {
            // callTimeout bounds the whole call, from connecting through reading the body, at 15
            // seconds; the other timeouts stay at OkHttp defaults.
            OkHttpClient client = new OkHttpClient.Builder()
                    .callTimeout(15, TimeUnit.SECONDS)
                    .build();

            // The query string is built by hand, so the order number is Uri-encoded explicitly.
            String queryWeChatContractPayResultUrl = getBaseServerUrl() + API_URL_QUERY_WECHAT_CONTRACT_PAY_RESULT + "?" + "out_trade_no=" + Uri.encode(orderNumber);
            Response response = client.newCall(new Request.Builder().url(queryWeChatContractPayResultUrl).addHeader("X-Think-API-Version", "1.1").build()).execute();
            if (response.code() != 200) {
                JSONObject responseJson = new JSONObject(response.body().string());
                int errorCode = responseJson.getInt("error_code");
                String errorMsg = responseJson.getString("error");
                gDebug.e("get WeChat PrePayInfo failed, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);
            }


            gDebug.i("queryWeChatContractPayResult success");
            String responseData = response.body().string();
            JSONObject responseJson = new JSONObject(responseData);
            String contractPayResult = responseJson.getString("result");
            gDebug.i("payResult = " + contractPayResult);
            // Each branch sends the event "wechat_contract_pay_result" with a reason that mirrors
            // the result string; matching ignores case.
            if ("success".equalsIgnoreCase(contractPayResult)) {
                gDebug.i("success");
                EasyTracker.getInstance().sendEvent("wechat_contract_pay_result",
                        new EasyTracker.EventParamBuilder()
                                .add("reason", "success")
                                .build());
                return WeChatPayController.WeChatContractPayResult.SUCCESS;
            } else if ("failure_not_contract".equalsIgnoreCase(contractPayResult)) {
                gDebug.i("failure not contract");
                EasyTracker.getInstance().sendEvent("wechat_contract_pay_result",
                        new EasyTracker.EventParamBuilder()
                                .add("reason", "failure not contract")
                                .build());
                return WeChatPayController.WeChatContractPayResult.FAILURE_NOT_CONTRACT;
            } else if ("failure_contract_not_pay".equalsIgnoreCase(contractPayResult)) {
                gDebug.i("failure contract not pay");
                EasyTracker.getInstance().sendEvent("wechat_contract_pay_result",
                        new EasyTracker.EventParamBuilder()
                                .add("reason", "failure contract not pay")
                                .build());
                return WeChatPayController.WeChatContractPayResult.FAILURE_CONTRACT_NOT_PAY;
            } else if ("failure_contract_cancel".equalsIgnoreCase(contractPayResult)) {
                gDebug.i("failure contract cancel");
                EasyTracker.getInstance().sendEvent("wechat_contract_pay_result",
                        new EasyTracker.EventParamBuilder()
                                .add("reason", "failure contract cancel")
                                .build());
                return WeChatPayController.WeChatContractPayResult.FAILURE_CONTRACT_CANCEL;
            } else {
                // Unknown result strings, including an empty one, map to FAILURE_OTHERS.
                gDebug.i("failure others");
                EasyTracker.getInstance().sendEvent("wechat_contract_pay_result",
                        new EasyTracker.EventParamBuilder()
                                .add("reason", "failure others")
                                .build());
                return WeChatPayController.WeChatContractPayResult.FAILURE_OTHERS;
            }
        } catch (JSONException e) {
            gDebug.e("JSONException when get WeChat PrePayInfo ", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * Cancels a contract payment for an order number and returns the server's raw result string
     * without interpreting it; no user headers or common fields are sent.
     */
    public String cancelWechatContractPay(String orderNumber) throws ThinkAccountApiException, IOException {
        gDebug.i("cancelWeChatContractPay");
        try {
            OkHttpClient client = new OkHttpClient();
            String cancelWeChatPayUrl = getBaseServerUrl() + API_URL_CANCEL_WECHAT_CONTRACT_PAY;
            // A null order number is sent as an empty out_trade_no.
            FormBody body = new FormBody.Builder().add("out_trade_no", StringUtils.nonNullString(orderNumber)).build();
            Response response = client.newCall(new Request.Builder().url(cancelWeChatPayUrl).addHeader("X-Think-API-Version", "1.1").post(body).build()).execute();
            if (response.code() != 200) {
                JSONObject responseJson = new JSONObject(response.body().string());
                int errorCode = responseJson.getInt("error_code");
                String errorMsg = responseJson.getString("error");
                gDebug.e("cancel WeChat contract pay failed, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);
            }


            gDebug.i("cancelWechatContractPay call success");
            String responseData = response.body().string();
            JSONObject responseJson = new JSONObject(responseData);
            String cancelResult = responseJson.getString("result");
            gDebug.i(cancelResult);
            // The text is returned as-is for the caller to interpret; a missing result key throws
            // instead of returning null.
            return cancelResult;
        } catch (JSONException e) {
            gDebug.e("JSONException when cancel WeChat contract pay ", e);
            throw new ThinkAccountApiException(e);
        }
    }

    /**
     * @param payMethod           1) PlayInapp 2) Alipay 3) PlaySubs 4) WeChatPay
     * @param thinkOrderId        order id
     * @param paymentId           payment key of the purchase
     * @param accountEmail        user account email.
     * @param accountPhoneNumber  user account phone number.
     * @param thinkAccountInfo    user account info, may be null.
     */
    public boolean trackUserPurchaseRecord(PaymentMethod payMethod, String thinkOrderId, String paymentId, String accountEmail, String accountPhoneNumber, ThinkAccountInfo thinkAccountInfo) throws ThinkAccountApiException, IOException {
        // Returns false before any request when the order id or payment id is empty or the payment
        // method is null.
        if (TextUtils.isEmpty(thinkOrderId) || TextUtils.isEmpty(paymentId) || payMethod == null) {
            return false;
        }

        try {
            OkHttpClient client = new OkHttpClient();
            // Both email and phone are always sent, empty when null; pay_method carries the enum
            // string, for example "play_subs" for PlaySubs.
            FormBody.Builder requestBuilder = new FormBody.Builder()
                    .add("product_id", "4")
                    .add("email", StringUtils.nonNullString(accountEmail))
                    .add("phone", StringUtils.nonNullString(accountPhoneNumber))
                    .add("order_id", StringUtils.nonNullString(thinkOrderId))
                    .add("pay_key", StringUtils.nonNullString(paymentId))
                    .add("pay_method", StringUtils.nonNullString(payMethod.getValue()));
            FormBody body = ApiHelper.addGenericPara(requestBuilder, mAppContext).build();

            Request.Builder reqBuilder = new Request.Builder().url(getBaseServerUrl() + API_URL_TRACK_USER_PURCHASE);
            // The user headers are optional here; the record is posted for anonymous users too,
            // identified by the email and phone fields.
            if (thinkAccountInfo != null) {
                reqBuilder.addHeader("X-Think-User-Id", thinkAccountInfo.userId)
                        .addHeader("X-Think-User-Token", thinkAccountInfo.token);
            }
            reqBuilder.addHeader("X-Think-API-Version", "1.1");
            Response response = client.newCall(reqBuilder.post(body).build()).execute();
            if (response.code() != 200) {
                JSONObject responseJson = new JSONObject(response.body().string());
                int errorCode = responseJson.getInt("error_code");
                String errorMsg = responseJson.getString("error");
                gDebug.e("track UserPurchase failed, errorCode=" + errorCode);
                throw new ThinkAccountApiException(errorMsg, errorCode);
            } else {
                String responseData = response.body().string();
                JSONObject responseJson = new JSONObject(responseData);
                String trackId = responseJson.getString("track_id");
                // Returns true only when the reply holds a non-empty track_id; a missing key
                // throws instead.
                return !TextUtils.isEmpty(trackId);
            }
        } catch (JSONException e) {
            gDebug.e("JSONException when track UserPurchased: ", e);
            throw new ThinkAccountApiException(e);
        }
    }
}
