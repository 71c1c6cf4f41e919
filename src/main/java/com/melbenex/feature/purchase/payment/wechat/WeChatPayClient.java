/*
 * Keeps one process-wide WeChatPayClient that passes pay and contract-pay response codes to at
 * most one listener of each kind, and stores per-order result strings and the latest order ids
 * through a ConfigProxy named WeChatPayProfile. Setting and notifying listeners both run under the
 * instance lock, so a listener cannot be swapped while a notification is running. Result entries
 * are keyed by a prefix plus the order id. Each last-order-id entry holds a single value that the
 * next set overwrites.
 */
package com.melbenex.feature.purchase.payment.wechat;

import android.content.Context;

import com.melbenex.feature.account.ThinkAccountController;
import com.welvelix.common.ConfigProxy;

public class WeChatPayClient {
    /**
     * Written through setPayResult; the controller matches "success" case-insensitively and treats
     * any other non-null string as failure.
     */
    public static final String WECHAT_PAY_RESULT_SUCCESS = "success";
    public static final String WECHAT_PAY_RESULT_FAILURE = "failure";

    private static final String CONFIG_FILE_NAME = "WeChatPayProfile";

    /**
     * Example: order "A1" becomes key "pay_result_id_A1"; the contract prefix has no trailing
     * underscore, so the same order becomes "contract_pay_result_idA1".
     */
    private static final String CFG_KEY_PAY_RESULT_ID_PREFIX = "pay_result_id_";
    private static final String CFG_KEY_CONTRACT_PAY_RESULT_ID_PREFIX = "contract_pay_result_id";
    private static final String CFG_KEY_LAST_PAY_ORDER_ID = "last_pay_order_id";
    private static final String CFG_KEY_LAST_CONTRACT_PAY_ORDER_ID = "last_contract_order_id";
    private static WeChatPayClient gInstance;

    /**
     * Set from getApplicationContext so the long-lived singleton holds the application rather than
     * whatever context the first caller passed.
     */
    private Context mAppContext;
    private ConfigProxy mConfigProxy;

    private PayUpdatedListener mPurchasesUpdatedListener;
    private ContractPayUpdatedListener mContractPayUpdatedListener;

    private WeChatPayClient(Context context) {
        mAppContext = context.getApplicationContext();
        mConfigProxy = new ConfigProxy(CONFIG_FILE_NAME);
    }

    /**
     * Created lazily on the first call; the second null check inside the lock means concurrent
     * first callers build only one instance. Later calls ignore their context argument.
     */
    public static WeChatPayClient getInstance(Context context) {
        if (gInstance == null) {
            synchronized (ThinkAccountController.class) {
                if (gInstance == null) {
                    gInstance = new WeChatPayClient(context);
                }
            }
        }

        return gInstance;
    }

    public synchronized void setPurchasesUpdatedListener(PayUpdatedListener purchasesUpdatedListener) {
        mPurchasesUpdatedListener = purchasesUpdatedListener;
    }

    public synchronized void setContractPayUpdatedListener(ContractPayUpdatedListener contractPayUpdateListener){
        mContractPayUpdatedListener = contractPayUpdateListener;
    }

    /**
     * Reads the field without the lock; the answer can be out of date by the time the caller acts
     * on it.
     */
    public boolean isPurchasesUpdatedListenerSet() {
        return mPurchasesUpdatedListener != null;
    }

    /**
     * With no listener set the code is dropped, not queued, so a listener registered afterwards
     * never sees it.
     */
    public synchronized void notifyPayUpdate(int responseCode) {
        if (mPurchasesUpdatedListener != null) {
            mPurchasesUpdatedListener.onPayUpdated(responseCode);
        }
    }

    public synchronized void notifyContractPayUpdate(int responseCode) {
        if (mContractPayUpdatedListener != null) {
            mContractPayUpdatedListener.onContractPayUpdated(responseCode);
        }
    }

    public interface PayUpdatedListener {
        void onPayUpdated(int responseCode);
    }

    public interface ContractPayUpdatedListener {
        void onContractPayUpdated(int responseCode);
    }

    public String getPayResult(String orderId) {
        String cfgKey = buildOrderPayResultConfigKey(orderId);
        // Passes null as the fallback, which the controller takes to mean that no result is
        // recorded for this order.
        return mConfigProxy.getValue(mAppContext, cfgKey, null);
    }

    public void setPayResult(String orderId, String result) {
        String cfgKey = buildOrderPayResultConfigKey(orderId);
        mConfigProxy.setValue(mAppContext, cfgKey, result);
    }

    public String getContractPayResult(String orderId){
        String cfgKey = buildOrderContractPayResultConfigKey(orderId);
        return mConfigProxy.getValue(mAppContext, cfgKey, null);
    }

    public void setContractPayResult(String orderId, String result){
        String cfgKey = buildOrderContractPayResultConfigKey(orderId);
        mConfigProxy.setValue(mAppContext, cfgKey, result);
    }

    private String buildOrderPayResultConfigKey(String orderId) {
        return CFG_KEY_PAY_RESULT_ID_PREFIX + orderId;
    }

    private String buildOrderContractPayResultConfigKey(String orderId) {
        return CFG_KEY_CONTRACT_PAY_RESULT_ID_PREFIX + orderId;
    }

    /**
     * The controller clears this entry by passing null.
     */
    public void setLastPayOrderId(String orderId) {
        mConfigProxy.setValue(mAppContext, CFG_KEY_LAST_PAY_ORDER_ID, orderId);
    }

    public String getLastPayOrderId() {
        return mConfigProxy.getValue(mAppContext, CFG_KEY_LAST_PAY_ORDER_ID, null);
    }

    public void setLastContractOrderId(String orderId){
        mConfigProxy.setValue(mAppContext, CFG_KEY_LAST_CONTRACT_PAY_ORDER_ID, orderId);
    }

    public String getLastContractPayOrderId(){
        return mConfigProxy.getValue(mAppContext, CFG_KEY_LAST_CONTRACT_PAY_ORDER_ID, null);
    }
}
