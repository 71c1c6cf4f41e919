/*
 * Coordinates pro-license purchases: it passes order, payment, license and WeChat pay calls to
 * ThinkPurchaseApi, and it keeps pending order state in a ConfigProxy store named PurchaseProfile.
 * Cached in-house subscription, Play subscription and Play in-app orders are each saved as a JSON
 * string under their own key, alongside backup strings, a to-consume payment id and a
 * purchase-tracked flag. Most writes to this store also mark the global settings as changed, while
 * import and reset write without doing so. Export and import move the same eight keys as a flat
 * JSON object. Static helpers turn the server's IAB product item JSON into an item list with a
 * default selection index.
 */
package com.melbenex.feature.license;

import android.content.Context;
import android.text.TextUtils;

import com.melbenex.data.bean.BillingPeriod;
import com.melbenex.data.bean.ThinkSku;
import com.melbenex.data.local.sp.GlobalConfigController;
import com.melbenex.data.local.sp.UserConfigController;
import com.melbenex.data.remote.sp.RemoteConfigController;
import com.melbenex.data.remote.sp.ThinkPurchaseRemoteConfigHelper;
import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.account.ThinkAccountController;
import com.melbenex.feature.account.bean.ThinkAccountInfo;
import com.melbenex.feature.license.bean.IabItemInfoListSummary;
import com.melbenex.feature.license.bean.IabItemInfos;
import com.melbenex.feature.license.bean.IabProductItemsResultInfo;
import com.melbenex.feature.purchase.payment.wechat.WeChatPayController;
import com.welvelix.common.ConfigProxy;
import com.welvelix.common.ThLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThinkPurchaseController {
    /**
     * Name of the ConfigProxy store that holds every CFG_KEY_* value below;
     * getPurchaseCacheConfigFile and resetPurchaseCache act on this whole store.
     */
    private static final String CONFIG_FILE_NAME = "PurchaseProfile";

    /**
     * These key strings are the names under which values are persisted, and they double as field
     * names in the export JSON, so renaming one leaves stored data and earlier exports unreadable.
     */
    private static final String CFG_KEY_PRO_INHOUSE_PRO_SUBS_PAY_ORDER_INFO = "inhouse_pro_subs_pay_order_info";
    private static final String CFG_KEY_PRO_IAB_SUBS_ORDER_INFO = "pro_subs_order_info";
    private static final String CFG_KEY_PRO_IAB_INAPP_ORDER_INFO = "pro_inapp_order_info";

    /**
     * Holds a single payment id string. This class only stores and exports it; the code that
     * consumes the purchase reads it through getToConsumeProInAppPaymentId.
     */
    private static final String CFG_KEY_TO_CONSUME_PRO_IN_APP_PAYMENT_ID = "to_consume_pro_inapp_payment_id";
    private static final String CFG_KEY_IS_USER_PURCHASE_TRACKED = "is_user_purchase_tracked";

    // Back up start
    private static final String CFG_KEY_BACKUP_INHOUSE_PRO_SUBS_PAY_ORDER_INFO = "backup_inhouse_pro_subs_pay_order_info";
    private static final String CFG_KEY_BACKUP_PlAY_PRO_SUBS_ORDER_INFO = "backup_pro_subs_order_info";
    private static final String CFG_KEY_BACKUP_PLAY_PRO_INAPP_ORDER_INFO = "backup_pro_inapp_iab_order_info";
    // Back up end
    public static final String IAB_PRODUCT_ITEM_TYPE_SUBS = "subs";
    /**
     * Field names shared by the in-house, Play subscription and Play in-app order JSON, so the
     * readers and writers below must agree on them.
     */
    public static final String JSON_KEY_PAYMENT_ID = "payment_id";
    public static final String JSON_KEY_PAYMENT_METHOD = "payment_method";
    public static final String JSON_KEY_THINK_ORDER_ID = "order_id";
    public static final String JSON_KEY_PLAY_IAB_ITEM_ID = "iab_product_item_id";

    private static final ThLog gDebug = ThLog.createCommonLogger(ThinkPurchaseController.class.getSimpleName());

    /**
     * Lazily created single instance; see getInstance.
     */
    private static ThinkPurchaseController gInstance;

    /**
     * Application context, not the caller's context, so the singleton does not hold onto an
     * Activity.
     */
    private Context mAppContext;
    private ThinkPurchaseApi mThinkPurchaseApi;
    private ConfigProxy mConfigProxy;

    /**
     * Private so that instances come only from getInstance; the ConfigProxy and ThinkPurchaseApi
     * handles are fixed for the life of the process.
     */
    private ThinkPurchaseController(Context context) {
        mAppContext = context.getApplicationContext();
        mConfigProxy = new ConfigProxy(CONFIG_FILE_NAME);
        mThinkPurchaseApi = ThinkPurchaseApi.getInstance(mAppContext);
    }

    /**
     * Double-checked creation under the class lock: the first caller's context decides the
     * instance, and later contexts are ignored.
     */
    public static ThinkPurchaseController getInstance(Context context) {
        if (gInstance == null) {
            synchronized (ThinkPurchaseController.class) {
                if (gInstance == null) {
                    gInstance = new ThinkPurchaseController(context);
                }
            }
        }
        return gInstance;
    }


    /**
     * This and the calls that follow up to getIabTrialProductItemInfo pass their arguments
     * unchanged to ThinkPurchaseApi and let its ThinkAccountApiException and IOException reach the
     * caller.
     */
    public ThinkPurchaseApi.OrderInfo createInhouseProOrder(ThinkPurchaseApi.PaymentMethod paymentMethod,
                                                            String purchaseAppId,
                                                            ThinkAccountInfo thinkAccountInfo, String inhouseSubItemId, String currencyCode) throws ThinkAccountApiException, IOException {
        return mThinkPurchaseApi.createInhouseProOrder(paymentMethod, purchaseAppId, thinkAccountInfo, inhouseSubItemId, currencyCode);
    }

    public boolean confirmInhouseProPayOrder(ThinkAccountInfo thinkAccountInfo,
                                             String thinkOrderId, String paymentId, ThinkPurchaseApi.PaymentMethod paymentMethod) throws ThinkAccountApiException, IOException {
        return mThinkPurchaseApi.confirmInhouseProPayOrder(thinkAccountInfo, thinkOrderId, paymentId, paymentMethod);
    }

    public boolean confirmIabSubscriptionPurchase(ThinkAccountInfo thinkAccountInfo,
                                                  String iabSubItemId, String paymentId) throws ThinkAccountApiException, IOException {
        return mThinkPurchaseApi.confirmIabSubscriptionPurchase(thinkAccountInfo, iabSubItemId, paymentId);
    }

    public boolean confirmProKeyLicense(ThinkAccountInfo thinkAccountInfo, String licenseKey) throws ThinkAccountApiException, IOException {
        return mThinkPurchaseApi.confirmProKeyLicense(thinkAccountInfo, licenseKey);
    }

    public boolean confirmIabProInAppLicense(ThinkAccountInfo thinkAccountInfo, String proInAppItemId, String paymentId) throws ThinkAccountApiException, IOException {
        return mThinkPurchaseApi.confirmIabProInAppLicense(thinkAccountInfo, proInAppItemId, paymentId);
    }

    public boolean refundProKeyLicense(ThinkAccountInfo thinkAccountInfo) throws ThinkAccountApiException, IOException {
        return mThinkPurchaseApi.refundProKeyLicense(thinkAccountInfo);
    }

    public boolean createTrialLicense(ThinkAccountInfo thinkAccountInfo) throws ThinkAccountApiException, IOException {
        return mThinkPurchaseApi.createTrialLicense(thinkAccountInfo);
    }

    /**
     * Adds the legacy discount plan (null unless the user is on the FreshUser SKU plan) to the
     * in-house product query.
     */
    public ThinkPurchaseApi.InhouseProductItemsResultInfo getInhouseProductItemsResultInfo(String currencyCode) throws IOException, ThinkAccountApiException {
        String discountPlan = getLegacyDiscountPlan();
        return mThinkPurchaseApi.getInhouseProductItemsResultInfo(currencyCode, discountPlan);
    }

    public ThinkPurchaseApi.InhouseProductItemsResultInfo getWeChatContractPayProductItemsResultInfo(String currencyCode) throws IOException, ThinkAccountApiException {
        String discountPlan = getLegacyDiscountPlan();
        return mThinkPurchaseApi.getWeChatContractPayProductItemsResultInfo(currencyCode, discountPlan);
    }

    /**
     * A remote-config switch picks the source. When it is on, items come from the remote-config
     * helper for the current SKU plan. When it is off, they come from the server API with the
     * legacy discount plan, and the exceptions in the signature can only arise on that branch.
     */
    public IabProductItemsResultInfo getIabProductItemsInfo() throws IOException, ThinkAccountApiException {
        if (RemoteConfigController.INSTANCE.isGetIabProductItemsFromRemoteConfigEnabled()) {
            return ThinkPurchaseRemoteConfigHelper.getIabProductItemsInfo(mAppContext, ThinkPurchaseRemoteConfigHelper.getCurrentSkuPlan(mAppContext));
        } else {
            String discountPlan = getLegacyDiscountPlan();
            return mThinkPurchaseApi.getIabProductItemsInfo(true, discountPlan);
        }

    }

    /**
     * Maps the SKU plan "FreshUser" to the server plan name "fresh_user" and every other plan to
     * null, so callers send no discount plan by default.
     */
    private String getLegacyDiscountPlan() {
        String discountPlan = null;
        if (ThinkPurchaseRemoteConfigHelper.getCurrentSkuPlan(mAppContext).equals("FreshUser")) {
            discountPlan = "fresh_user";
        }
        return discountPlan;
    }

    public IabItemInfos.IabProductInfo getIabTrialProductItemInfo() throws IOException, ThinkAccountApiException {
        return mThinkPurchaseApi.getIabTrialProductItemInfo();
    }

    /**
     * These WeChat calls are all keyed by the order id returned from createInhouseProOrder; the
     * pre-pay and pre-entrust calls also pass the app id and client IP through.
     */
    public WeChatPayController.WeChatPrePayInfo generateWeChatPrePayInfo(String thinkOrderId,
                                                                         String purchaseAppId, String szNativeIp) throws ThinkAccountApiException, IOException {
        return mThinkPurchaseApi.generateWeChatPrePayInfo(thinkOrderId, purchaseAppId, szNativeIp);

    }

    public WeChatPayController.WeChatPreEnTrustInfo generateWeChatPreEnTrustInfo(String thinkOrderId,
                                                                                 String purchaseAppId, String szNativeIp) throws ThinkAccountApiException, IOException {
        return mThinkPurchaseApi.generateWeChatPreEnTrustInfo(thinkOrderId, purchaseAppId, szNativeIp);
    }

    public WeChatPayController.WeChatPayResult queryWeChatPayResult(String thinkOrderId) throws ThinkAccountApiException, IOException {
        gDebug.d("queryWeChatPayResult");
        return mThinkPurchaseApi.queryWeChatPayResult(thinkOrderId);
    }

    public WeChatPayController.WeChatContractPayResult queryWeChatContractPayResult(String thinkOrderId) throws ThinkAccountApiException, IOException {
        gDebug.d("queryWeChatContractPayResult");
        return mThinkPurchaseApi.queryWeChatContractPayResult(thinkOrderId);
    }

    public String cancelWeChatContractPay(String contactId) throws ThinkAccountApiException, IOException {
        gDebug.d("cancelWeChatContractPay");
        return mThinkPurchaseApi.cancelWechatContractPay(contactId);
    }

    /**
     * Returns true only for "cn" in any letter case; a null country code gives false, because
     * equalsIgnoreCase(null) returns false.
     */
    public boolean isPlayPurchaseNotSupportedRegion(String countryCode) {
        return "cn".equalsIgnoreCase(countryCode);
    }

    public File getPurchaseCacheConfigFile() {
        return mConfigProxy.getConfigFile(mAppContext);
    }

    /**
     * Returns null when nothing is cached, when the stored string is not valid JSON, or when any
     * of the three fields is missing, because getString throws and the catch returns null. The
     * payment method is rebuilt from the type name written by cacheInhouseProSubsOrderInfo.
     */
    public CachedInhosueProPayOrderInfo getCachedInhouseProSubsOrderInfo() {
        JSONObject orderJson = getCachedInhouseProSubsOrderJson();
        if (orderJson == null) {
            return null;
        }

        try {
            String thinkOrderId = orderJson.getString(JSON_KEY_THINK_ORDER_ID);
            String paymentId = orderJson.getString(JSON_KEY_PAYMENT_ID);
            String paymentMethodTypeName = orderJson.getString(JSON_KEY_PAYMENT_METHOD);
            ThinkPurchaseApi.PaymentMethod paymentMethod = ThinkPurchaseApi.PaymentMethod.valueOfTypeName(paymentMethodTypeName);

            CachedInhosueProPayOrderInfo cachedInhosueProPayOrderInfo = new CachedInhosueProPayOrderInfo();
            cachedInhosueProPayOrderInfo.orderId = thinkOrderId;
            cachedInhosueProPayOrderInfo.paymentId = paymentId;
            cachedInhosueProPayOrderInfo.paymentMethod = paymentMethod;

            return cachedInhosueProPayOrderInfo;
        } catch (JSONException e) {
            gDebug.e(e);
            return null;
        }
    }

    /**
     * Shared by getCachedInhouseProSubsOrderInfo and hasCachedProPurchases; unparsable stored text
     * is logged and treated as no cached order.
     */
    private JSONObject getCachedInhouseProSubsOrderJson() {
        String configString = mConfigProxy.getValue(mAppContext, CFG_KEY_PRO_INHOUSE_PRO_SUBS_PAY_ORDER_INFO, null);
        if (configString != null) {
            try {
                return new JSONObject(configString);
            } catch (JSONException e) {
                gDebug.e(e);
            }
        }
        return null;
    }

    /**
     * Non-static inner class, so each instance is tied to this controller; the fields are filled
     * in by getCachedInhouseProSubsOrderInfo.
     */
    public class CachedInhosueProPayOrderInfo {
        public ThinkPurchaseApi.PaymentMethod paymentMethod;
        public String orderId;
        public String paymentId;
    }

    /**
     * Overwrites any earlier cached in-house order. The method is stored through getValue() so
     * that it can be read back with valueOfTypeName. org.json drops a key whose value is null, so
     * a null id here is saved but later makes the cached order read back as null.
     */
    public boolean cacheInhouseProSubsOrderInfo(String thinkOrderId,
                                                String paymentId,
                                                ThinkPurchaseApi.PaymentMethod paymentMethod) {

        JSONObject orderObj = new JSONObject();
        try {
            orderObj.put(JSON_KEY_THINK_ORDER_ID, thinkOrderId);
            orderObj.put(JSON_KEY_PAYMENT_ID, paymentId);
            orderObj.put(JSON_KEY_PAYMENT_METHOD, paymentMethod.getValue());

            // The store is written only after all three puts succeed, so a JSONException leaves
            // the previous cached order in place and returns false.
            mConfigProxy.setValue(mAppContext, CFG_KEY_PRO_INHOUSE_PRO_SUBS_PAY_ORDER_INFO, orderObj.toString());
            setPurchaseConfigChanged();
            return true;
        } catch (JSONException e) {
            gDebug.e(e);
            return false;
        }
    }

    /**
     * Stores null under the key; all getters then see no order.
     */
    public void clearCachedInhouseProSubsOrderInfo() {
        mConfigProxy.setValue(mAppContext, CFG_KEY_PRO_INHOUSE_PRO_SUBS_PAY_ORDER_INFO, null);
        setPurchaseConfigChanged();
    }

    /**
     * Unlike the in-house getter, this returns the raw JSON without checking which fields are
     * present, so hasCachedProPurchases counts any parsable object as a cached order.
     */
    public JSONObject getCachedPlayProSubsOrderJson() {
        JSONObject orderJson = null;
        String configString = mConfigProxy.getValue(mAppContext, CFG_KEY_PRO_IAB_SUBS_ORDER_INFO, null);
        if (configString != null) {
            try {
                orderJson = new JSONObject(configString);
            } catch (JSONException e) {
                gDebug.e(e);
            }
        }
        return orderJson;
    }

    /**
     * Stores the order id, Play item id and payment id under the Play subscription key, replacing
     * any earlier entry, and marks settings changed on success.
     */
    public boolean cachePlayProSubsOrderInfo(String orderId, String iabPurchaseItemId, String paymentId) {
        JSONObject orderObj = new JSONObject();
        try {
            orderObj.put(JSON_KEY_THINK_ORDER_ID, orderId);
            orderObj.put(JSON_KEY_PLAY_IAB_ITEM_ID, iabPurchaseItemId);
            orderObj.put(JSON_KEY_PAYMENT_ID, paymentId);

            mConfigProxy.setValue(mAppContext, CFG_KEY_PRO_IAB_SUBS_ORDER_INFO, orderObj.toString());
            setPurchaseConfigChanged();
            return true;
        } catch (JSONException e) {
            gDebug.e(e);
            return false;
        }
    }

    public void clearCachedPlayProSubsOrderInfo() {
        mConfigProxy.setValue(mAppContext, CFG_KEY_PRO_IAB_SUBS_ORDER_INFO, null);
        setPurchaseConfigChanged();
    }


    /**
     * The backup setters store whatever string they receive, null included, and then mark settings
     * changed.
     */
    public void setBackupInhouseProSubsOrderInfo(String orderBackupJson) {
        mConfigProxy.setValue(mAppContext, CFG_KEY_BACKUP_INHOUSE_PRO_SUBS_PAY_ORDER_INFO, orderBackupJson);
        setPurchaseConfigChanged();
    }

    public String getBackupInhouseProSubsOrderInfo() {
        return mConfigProxy.getValue(mAppContext, CFG_KEY_BACKUP_INHOUSE_PRO_SUBS_PAY_ORDER_INFO, null);
    }

    public void setBackupPlayProSubsOrderInfo(String orderBackupJson) {
        mConfigProxy.setValue(mAppContext, CFG_KEY_BACKUP_PlAY_PRO_SUBS_ORDER_INFO, orderBackupJson);
        setPurchaseConfigChanged();
    }

    /**
     * Reads the Play subscription backup key written by setBackupPlayProSubsOrderInfo.
     */
    public String getBackupProSubsOrderInfo() {
        return mConfigProxy.getValue(mAppContext, CFG_KEY_BACKUP_PlAY_PRO_SUBS_ORDER_INFO, null);
    }


    public void setBackupProInAppOrderInfo(String orderBackupJson) {
        mConfigProxy.setValue(mAppContext, CFG_KEY_BACKUP_PLAY_PRO_INAPP_ORDER_INFO, orderBackupJson);
        setPurchaseConfigChanged();
    }

    public String getBackupProInAppOrderInfo() {
        return mConfigProxy.getValue(mAppContext, CFG_KEY_BACKUP_PLAY_PRO_INAPP_ORDER_INFO, null);
    }


    /**
     * Returns null when nothing is cached, the text is not valid JSON, or any of the order id,
     * item id and payment id is missing; parse errors are logged.
     */
    public ThinkPurchaseApi.IabInAppPurchaseInfo getCachedProInAppIabPurchaseInfo() {
        String configString = mConfigProxy.getValue(mAppContext, CFG_KEY_PRO_IAB_INAPP_ORDER_INFO, null);
        if (configString != null) {
            try {
                JSONObject orderObj = new JSONObject(configString);
                String thinkOrderId = orderObj.getString(JSON_KEY_THINK_ORDER_ID);
                String iabProInAppItemId = orderObj.getString(JSON_KEY_PLAY_IAB_ITEM_ID);
                String paymentId = orderObj.getString(JSON_KEY_PAYMENT_ID);

                ThinkPurchaseApi.IabInAppPurchaseInfo inAppPurchaseInfo = new ThinkPurchaseApi.IabInAppPurchaseInfo();
                inAppPurchaseInfo.iabProductItemId = iabProInAppItemId;
                inAppPurchaseInfo.thinkOrderId = thinkOrderId;
                inAppPurchaseInfo.paymentId = paymentId;

                return inAppPurchaseInfo;
            } catch (JSONException e) {
                gDebug.e(e);
            }
        }
        return null;
    }

    /**
     * A null argument returns false and leaves the stored value unchanged; otherwise the three
     * fields replace any earlier cached in-app order.
     */
    public boolean cacheProInAppIabPurchaseInfo(ThinkPurchaseApi.IabInAppPurchaseInfo purchaseInAppPurchaseInfo) {
        if (purchaseInAppPurchaseInfo == null) {
            return false;
        }

        String thinkOrderId = purchaseInAppPurchaseInfo.thinkOrderId;
        String iabProInAppItemId = purchaseInAppPurchaseInfo.iabProductItemId;
        String paymentId = purchaseInAppPurchaseInfo.paymentId;

        JSONObject inAppOrderObj = new JSONObject();
        try {
            inAppOrderObj.put(JSON_KEY_THINK_ORDER_ID, thinkOrderId);
            inAppOrderObj.put(JSON_KEY_PLAY_IAB_ITEM_ID, iabProInAppItemId);
            inAppOrderObj.put(JSON_KEY_PAYMENT_ID, paymentId);

            mConfigProxy.setValue(mAppContext, CFG_KEY_PRO_IAB_INAPP_ORDER_INFO, inAppOrderObj.toString());
            setPurchaseConfigChanged();
            return true;
        } catch (JSONException e) {
            gDebug.e(e);
            return false;
        }
    }

    /**
     * Stores the given token under the to-consume key; passing null clears it.
     */
    public void setToConsumeProInAppPaymentId(String iabInAppPurchaseToken) {
        mConfigProxy.setValue(mAppContext, CFG_KEY_TO_CONSUME_PRO_IN_APP_PAYMENT_ID, iabInAppPurchaseToken);
        setPurchaseConfigChanged();
    }

    /**
     * True only when the cached in-app order parses with all three fields present, as
     * getCachedProInAppIabPurchaseInfo requires.
     */
    public boolean hasCachedUnconfirmedProInAppIabPurchase() {
        ThinkPurchaseApi.IabInAppPurchaseInfo inAppPurchaseInfo = getCachedProInAppIabPurchaseInfo();
        return inAppPurchaseInfo != null;
    }

    /**
     * Checks in order: in-house subscription, Play subscription, then Play in-app, stopping at the
     * first hit. The first two need only parsable JSON, while the in-app entry also needs all of
     * its fields.
     */
    public boolean hasCachedProPurchases() {
        JSONObject json;
        json = getCachedInhouseProSubsOrderJson();
        if (json != null) {
            return true;
        }

        json = getCachedPlayProSubsOrderJson();
        if (json != null) {
            return true;
        }

        ThinkPurchaseApi.IabInAppPurchaseInfo inAppPurchaseInfo = getCachedProInAppIabPurchaseInfo();
        if (inAppPurchaseInfo != null) {
            return true;
        }

        return false;
    }

    public String getToConsumeProInAppPaymentId() {
        return mConfigProxy.getValue(mAppContext, CFG_KEY_TO_CONSUME_PRO_IN_APP_PAYMENT_ID, null);
    }

    /**
     * Defaults to false when the flag has never been stored.
     */
    public boolean isUserPurchaseTracked() {
        return mConfigProxy.getValue(mAppContext, CFG_KEY_IS_USER_PURCHASE_TRACKED, false);
    }

    /**
     * Set to true by trackUserPurchaseAsync after the server accepts the record.
     */
    public void setIsUserPurchaseTracked(boolean value) {
        mConfigProxy.setValue(mAppContext, CFG_KEY_IS_USER_PURCHASE_TRACKED, value);
        setPurchaseConfigChanged();
    }

    public void clearCachedProInAppIabPurchaseInfo() {
        mConfigProxy.setValue(mAppContext, CFG_KEY_PRO_IAB_INAPP_ORDER_INFO, null);
        setPurchaseConfigChanged();
    }

    /**
     * Clears the whole PurchaseProfile store, backups and the tracked flag included, without
     * marking settings changed.
     */
    public void resetPurchaseCache() {
        mConfigProxy.clearData(mAppContext);
    }

    /**
     * Nested order JSON is exported as its stored string, not as a nested object, which matches
     * importPurchaseConfigFromConfigJson reading it back with optString. Keys with no stored value
     * are left out.
     */
    public JSONObject getPurchaseConfigExportJson() {
        JSONObject exportJsonObj = new JSONObject();

        try {
            String inhousProSubsOrderJsonString = mConfigProxy.getValue(mAppContext, CFG_KEY_PRO_INHOUSE_PRO_SUBS_PAY_ORDER_INFO, null);
            if (inhousProSubsOrderJsonString != null) {
                exportJsonObj.put(CFG_KEY_PRO_INHOUSE_PRO_SUBS_PAY_ORDER_INFO, inhousProSubsOrderJsonString);
            }

            String proIabSubsOrderJsonString = mConfigProxy.getValue(mAppContext, CFG_KEY_PRO_IAB_SUBS_ORDER_INFO, null);
            if (proIabSubsOrderJsonString != null) {
                exportJsonObj.put(CFG_KEY_PRO_IAB_SUBS_ORDER_INFO, proIabSubsOrderJsonString);
            }


            String proIabInAppOrderJsonString = mConfigProxy.getValue(mAppContext, CFG_KEY_PRO_IAB_INAPP_ORDER_INFO, null);
            if (proIabInAppOrderJsonString != null) {
                exportJsonObj.put(CFG_KEY_PRO_IAB_INAPP_ORDER_INFO, proIabInAppOrderJsonString);
            }

            String toConsumeIabInAppPaymentId = mConfigProxy.getValue(mAppContext, CFG_KEY_TO_CONSUME_PRO_IN_APP_PAYMENT_ID, null);
            if (toConsumeIabInAppPaymentId != null) {
                exportJsonObj.put(CFG_KEY_TO_CONSUME_PRO_IN_APP_PAYMENT_ID, toConsumeIabInAppPaymentId);
            }

            //Back up start
            String backupInhouseProSubsOrderInfo = mConfigProxy.getValue(mAppContext, CFG_KEY_BACKUP_INHOUSE_PRO_SUBS_PAY_ORDER_INFO, null);
            if (backupInhouseProSubsOrderInfo != null) {
                exportJsonObj.put(CFG_KEY_BACKUP_INHOUSE_PRO_SUBS_PAY_ORDER_INFO, backupInhouseProSubsOrderInfo);
            }

            String backupPlayProSubsOrderInfo = mConfigProxy.getValue(mAppContext, CFG_KEY_BACKUP_PlAY_PRO_SUBS_ORDER_INFO, null);
            if (backupPlayProSubsOrderInfo != null) {
                exportJsonObj.put(CFG_KEY_BACKUP_PlAY_PRO_SUBS_ORDER_INFO, backupPlayProSubsOrderInfo);
            }

            String backupPlayProInAppOrderInfo = mConfigProxy.getValue(mAppContext, CFG_KEY_BACKUP_PLAY_PRO_INAPP_ORDER_INFO, null);
            if (backupPlayProInAppOrderInfo != null) {
                exportJsonObj.put(CFG_KEY_BACKUP_PLAY_PRO_INAPP_ORDER_INFO, backupPlayProInAppOrderInfo);
            }
            //Back up end

            boolean isUserPurchaseTracked = isUserPurchaseTracked();
            // The tracked flag is always exported, as false when it is unset. Any JSONException
            // makes the whole export return null rather than a partial object.
            exportJsonObj.put(CFG_KEY_IS_USER_PURCHASE_TRACKED, isUserPurchaseTracked);

            return exportJsonObj;
        } catch (JSONException e) {
            gDebug.e(e.getMessage(), e);
            return null;
        }
    }

    /**
     * For the three pay types with flags, login is required unless the global force-not-login flag
     * for that type is on and the matching remote not-login flag is off. For example, global on
     * and remote off gives false, while global on and remote on gives true. PlayProKey never needs
     * login, and any other SKU type, including null, needs it.
     */
    public boolean isPurchaseRequiredLoginSku(ThinkSku.SkuType skuType) {
        if (skuType == ThinkSku.SkuType.InhouseProSubs) {
            boolean loginRequired = !GlobalConfigController.INSTANCE.isForce3rdPartyPayNotLoginEnabled()
                    || RemoteConfigController.INSTANCE.is3rdPartyPayNotLoginEnabled();
            return loginRequired;
        }

        if (skuType == ThinkSku.SkuType.PlayProSubs) {
            boolean loginRequired = !GlobalConfigController.INSTANCE.isForcePlaySubsNotLoginEnabled()
                    || RemoteConfigController.INSTANCE.isPlaySubsNotLoginEnabled();
            return loginRequired;
        }

        if (skuType == ThinkSku.SkuType.PlayProInApp) {
            boolean loginRequired = !GlobalConfigController.INSTANCE.isForcePlayInappNotLoginEnabled()
                    || RemoteConfigController.INSTANCE.isPlayInAppNotLoginEnabled();
            return loginRequired;
        }

        if (skuType == ThinkSku.SkuType.PlayProKey) {
            return false;
        }

        return true;
    }

    /**
     * Only keys present in the input are written, so absent keys keep their current local values
     * instead of being cleared. None of these writes marks settings changed.
     */
    public void importPurchaseConfigFromConfigJson(JSONObject configJsonObjToImport) {
        if (configJsonObjToImport == null) {
            return;
        }

        try {
            String inhousProSubsOrderJsonString = configJsonObjToImport.optString(CFG_KEY_PRO_INHOUSE_PRO_SUBS_PAY_ORDER_INFO, null);
            if (inhousProSubsOrderJsonString != null) {
                mConfigProxy.setValue(mAppContext, CFG_KEY_PRO_INHOUSE_PRO_SUBS_PAY_ORDER_INFO, inhousProSubsOrderJsonString);
            }

            String proIabSubsOrderJsonString = configJsonObjToImport.optString(CFG_KEY_PRO_IAB_SUBS_ORDER_INFO, null);
            if (proIabSubsOrderJsonString != null) {
                mConfigProxy.setValue(mAppContext, CFG_KEY_PRO_IAB_SUBS_ORDER_INFO, proIabSubsOrderJsonString);
            }


            String proIabInAppOrderJsonString = configJsonObjToImport.optString(CFG_KEY_PRO_IAB_INAPP_ORDER_INFO, null);
            if (proIabInAppOrderJsonString != null) {
                mConfigProxy.setValue(mAppContext, CFG_KEY_PRO_IAB_INAPP_ORDER_INFO, proIabInAppOrderJsonString);
            }

            String toConsumeIabInAppPaymentId = configJsonObjToImport.optString(CFG_KEY_TO_CONSUME_PRO_IN_APP_PAYMENT_ID, null);
            if (toConsumeIabInAppPaymentId != null) {
                mConfigProxy.setValue(mAppContext, CFG_KEY_TO_CONSUME_PRO_IN_APP_PAYMENT_ID, toConsumeIabInAppPaymentId);
            }

            //Back up start
            String backupInhouseProSubsOrderInfo = configJsonObjToImport.optString(CFG_KEY_BACKUP_INHOUSE_PRO_SUBS_PAY_ORDER_INFO, null);
            if (backupInhouseProSubsOrderInfo != null) {
                mConfigProxy.setValue(mAppContext, CFG_KEY_BACKUP_INHOUSE_PRO_SUBS_PAY_ORDER_INFO, backupInhouseProSubsOrderInfo);
            }

            String backupPlayProSubsOrderInfo = configJsonObjToImport.optString(CFG_KEY_BACKUP_PlAY_PRO_SUBS_ORDER_INFO, null);
            if (backupPlayProSubsOrderInfo != null) {
                mConfigProxy.setValue(mAppContext, CFG_KEY_BACKUP_PlAY_PRO_SUBS_ORDER_INFO, backupPlayProSubsOrderInfo);
            }

            String backupPlayProInAppOrderInfo = configJsonObjToImport.optString(CFG_KEY_BACKUP_PLAY_PRO_INAPP_ORDER_INFO, null);
            if (backupPlayProInAppOrderInfo != null) {
                mConfigProxy.setValue(mAppContext, CFG_KEY_BACKUP_PLAY_PRO_INAPP_ORDER_INFO, backupPlayProInAppOrderInfo);
            }
            //Back up end

            if (configJsonObjToImport.has(CFG_KEY_IS_USER_PURCHASE_TRACKED)) {
                boolean isUserPurchaseTracked = configJsonObjToImport.getBoolean(CFG_KEY_IS_USER_PURCHASE_TRACKED);
                mConfigProxy.setValue(mAppContext, CFG_KEY_IS_USER_PURCHASE_TRACKED, isUserPurchaseTracked);
            }
        } catch (JSONException e) {
            gDebug.e(e.getMessage(), e);
        }
    }

    /**
     * Raises the global settings-changed flag; every cache and backup mutator above calls it after
     * writing.
     */
    private void setPurchaseConfigChanged() {
        GlobalConfigController.INSTANCE.setSettingChanged(true);
    }

    /**
     * Starts a new thread on each call, so repeated calls can send duplicate records.
     */
    public void trackUserPurchaseAsync(final ThinkPurchaseApi.PaymentMethod paymentMethod,
                                       final String thinkOrderId, final String paymentId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Account info and recovery email and phone are read on the worker thread when it
                // runs, not when the method is called.
                ThinkAccountController tac = ThinkAccountController.getInstance(mAppContext);
                ThinkAccountInfo thinkAccountInfo = tac.getSavedAccountInfo();
                String email = UserConfigController.INSTANCE.getRecoveryEmail();
                String phoneNumber = UserConfigController.INSTANCE.getRecoveryPhoneNumber();

                try {
                    boolean result = mThinkPurchaseApi.trackUserPurchaseRecord(paymentMethod, thinkOrderId, paymentId, email, phoneNumber, thinkAccountInfo);
                    // The tracked flag is set only on a true result; a false result or any
                    // exception leaves it unchanged, with exceptions logged.
                    if (result) {
                        setIsUserPurchaseTracked(true);
                    }
                } catch (ThinkAccountApiException e) {
                    gDebug.e("Failed to track purchase with error ", e);
                } catch (IOException e) {
                    gDebug.e("failed to track purchase for network io error ", e);
                }
            }
        }).start();
    }

    /**
     * Needs both "iab_product_items" and "recommended_iab_item_id"; if either is missing, or an
     * array entry is not an object, the whole summary is null. Entries that parse to null are
     * skipped.
     */
    public static IabItemInfoListSummary parseIabSubProductItemsFromJson(JSONObject iabItemsJson) {
        if (iabItemsJson == null) {
            return null;
        }

        List<IabItemInfos.IabProductInfo> iabSubItemList = new ArrayList<>();

        try {
            JSONArray iabItemConfigJsonList = iabItemsJson.getJSONArray("iab_product_items");
            String recommendedItemId = iabItemsJson.getString("recommended_iab_item_id");
            // Stays 0 when the recommended id is empty or matches nothing.
            int defaultSelectIndex = 0;
            for (int i = 0; i < iabItemConfigJsonList.length(); i++) {
                JSONObject iabSubItemConfigJson = iabItemConfigJsonList.getJSONObject(i);
                IabItemInfos.IabProductInfo iabProductInfo = parseIabProductConfigFromJson(iabSubItemConfigJson);
                if (iabProductInfo != null) {
                    iabSubItemList.add(iabProductInfo);

                    if (!TextUtils.isEmpty(recommendedItemId)) {
                        if (iabProductInfo.iabProductItemId.equalsIgnoreCase(recommendedItemId)) {
                            // Records the array position i. When several items match
                            // case-insensitively, the last one wins: for items A, B, C and
                            // recommended id "b", the index becomes 1.
                            defaultSelectIndex = i;
                        }
                    }
                }
            }

            IabItemInfoListSummary listSummary = new IabItemInfoListSummary(iabSubItemList, defaultSelectIndex);
            return listSummary;
        } catch (JSONException e) {
            gDebug.e(e);
            return null;
        }
    }

    /**
     * Returns null when "iab_item_type" or "product_item_id" is missing; "discount_percent"
     * defaults to 0 when it is absent.
     */
    private static IabItemInfos.IabProductInfo parseIabProductConfigFromJson(JSONObject iabSubItemConfigJson) {
        try {
            String itemType = iabSubItemConfigJson.getString("iab_item_type");
            String skuProductId = iabSubItemConfigJson.getString("product_item_id");

            double discountPercent = iabSubItemConfigJson.optDouble("discount_percent", 0);

            if (IAB_PRODUCT_ITEM_TYPE_SUBS.equalsIgnoreCase(itemType)) {
                // The period text is trimmed before parsing, and a period that cannot be parsed
                // drops the whole item.
                BillingPeriod subsPeriod = BillingPeriod.parseBillingPeriod(iabSubItemConfigJson.getString("subscription_period").trim());

                if (subsPeriod == null) {
                    return null;
                }

                IabItemInfos.SubsProductInfo subsProductInfo = new IabItemInfos.SubsProductInfo(skuProductId, subsPeriod, discountPercent);

                // optBoolean returns false when the flag is absent; once it is true, a missing
                // "free_trial_days" throws and the item parses as null.
                boolean supportFreeTrial = iabSubItemConfigJson.optBoolean("support_free_trial");
                if (supportFreeTrial) {
                    subsProductInfo.supportFreeTrial = true;
                    subsProductInfo.freeTrialDays = iabSubItemConfigJson.getInt("free_trial_days");
                }

                return subsProductInfo;
            } else {
                IabItemInfos.InappProProductInfo inappProductInfo = new IabItemInfos.InappProProductInfo(skuProductId, discountPercent);
                return inappProductInfo;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


}
