/*
 * Starts WeChat payments through the Open SDK: pay sends a PayReq built from prepay data, and
 * contractPay opens a business webview request carrying a pre-entrust id. Each flow keeps one
 * pending callback and order id in fields. The listeners that setupPayClient and
 * setupContractPayClient register on WeChatPayClient complete that callback when a response code
 * arrives, with 0 meaning success and any other code meaning failure. Setup must come before the
 * response, or the code is lost. When a send is accepted, the order id is also stored as the last
 * order id so it can be looked up later.
 */
package com.melbenex.feature.purchase.payment.wechat;

import android.content.Context;

import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.welvelix.common.ThLog;

import java.util.HashMap;

public class WeChatPayController {

    private static final ThLog gDebug = ThLog.fromClass(WeChatPayController.class);

    private final Context mAppContext;
    private final IWXAPI mIwxapi;

    /**
     * Only one pending request of each kind is tracked; starting another replaces the stored
     * callback, and the replaced one never hears back.
     */
    private WeChatContractPayCallback mOngoingWeChatContractPayCallback;
    private String mOngoingContractPayOutTradeNumber;
    private WeChatPayCallback mOngoingWeChatPayCallback;
    private String mOngoingPayOutTradeNumber;

    public WeChatPayController(Context context) {

        mAppContext = context.getApplicationContext();

        mIwxapi = WXAPIFactory.createWXAPI(mAppContext, null);
        mIwxapi.registerApp("YOUR_WECHAT_APP_ID");
    }

    public void setupPayClient(){
        WeChatPayClient.getInstance(mAppContext).setPurchasesUpdatedListener(mPayUpdatedListener);
    }

    public void disposePayClient() {
        WeChatPayClient.getInstance(mAppContext).setPurchasesUpdatedListener(null);
    }

    public void setupContractPayClient(){
        WeChatPayClient.getInstance(mAppContext).setContractPayUpdatedListener(mContractPayUpdatedListener);
    }

    public void disposeContractPayClient() {
        WeChatPayClient.getInstance(mAppContext).setContractPayUpdatedListener(null);
    }


    private final WeChatPayClient.PayUpdatedListener mPayUpdatedListener = new WeChatPayClient.PayUpdatedListener() {
        @Override
        public void onPayUpdated(int responseCode) {
            gDebug.d("mPayUpdatedListener update: " + responseCode);

            // Success reports the order id that pay() stored, not anything carried by the
            // response.
            if (responseCode == 0){
                if (mOngoingWeChatPayCallback != null) {
                    mOngoingWeChatPayCallback.onPaySucceeded(mOngoingPayOutTradeNumber);
                }
            }else {
                if (mOngoingWeChatPayCallback != null) {
                    mOngoingWeChatPayCallback.onPayFailed(responseCode);
                }
            }

            // Clearing the callback makes a repeated notification a no-op. The trade number stays
            // until the next pay() overwrites it.
            mOngoingWeChatPayCallback = null;
        }
    };

    private final WeChatPayClient.ContractPayUpdatedListener mContractPayUpdatedListener = new WeChatPayClient.ContractPayUpdatedListener() {
        @Override
        public void onContractPayUpdated(int responseCode) {
            gDebug.d("mContractPayUpdatedListener update: " + responseCode);
            if (responseCode == 0){
                if(mOngoingWeChatContractPayCallback != null){
                    mOngoingWeChatContractPayCallback.onPaySucceeded(mOngoingContractPayOutTradeNumber);
                }
            }else {
                if (mOngoingWeChatContractPayCallback != null) {
                    mOngoingWeChatContractPayCallback.onPayFailed(responseCode);
                }
            }

            // Same one-shot rule as the plain pay listener: after the first code arrives, later
            // codes reach no callback.
            mOngoingWeChatContractPayCallback = null;
        }
    };

    /**
     * Each prepay field is copied one-to-one into the SDK request; the callback is neither
     * null-checked nor reset here before sending.
     */
    public void pay(String orderId, WeChatPrePayInfo prePayInfo, WeChatPayCallback callback){
        PayReq req = new PayReq();
        req.appId = prePayInfo.appId;
        req.partnerId = prePayInfo.partnerId;
        req.prepayId = prePayInfo.prepayId;
        req.packageValue = prePayInfo.packageValue;
        req.nonceStr = prePayInfo.nonceStr;
        req.timeStamp = prePayInfo.timeStamp;
        req.sign = prePayInfo.sign;

        // Stored before sending so the listener can find it. If sendReq refuses, both fields are
        // reset so a later code cannot reach this callback.
        mOngoingWeChatPayCallback = callback;
        mOngoingPayOutTradeNumber = orderId;

        if (!mIwxapi.sendReq(req)) {
            // -3: the request could not be sent to WeChat
            callback.onPayFailed(-3);
            mOngoingWeChatPayCallback = null;
            mOngoingPayOutTradeNumber = null;
        } else {
            // The last order id is recorded only when WeChat accepted the request.
            WeChatPayClient.getInstance(mAppContext).setLastPayOrderId(mOngoingPayOutTradeNumber);
        }
    }

    public void contractPay(String orderId, String preEnTrustWebId, final WeChatContractPayCallback weChatContractPayCallback) {

        // A null or empty id returns without calling the callback, so the caller gets neither
        // success nor failure.
        if(preEnTrustWebId==null||preEnTrustWebId.length()==0){
            gDebug.i("preEnTrustWebId == null");
            return;
        }

        WXOpenBusinessWebview.Req req = new WXOpenBusinessWebview.Req();
        req.businessType = 12;
        HashMap<String,String> queryInfo = new HashMap<>();
        // The pre-entrust id is the only query entry sent with the webview request.
        queryInfo.put("pre_entrustweb_id",preEnTrustWebId);
        req.queryInfo = queryInfo;

        mOngoingContractPayOutTradeNumber = orderId;
        mOngoingWeChatContractPayCallback = weChatContractPayCallback;

        gDebug.i("sendReq");
        if (!mIwxapi.sendReq(req)) {
            // -3: the request could not be sent to WeChat
            weChatContractPayCallback.onPayFailed(-3);
            mOngoingContractPayOutTradeNumber = null;
            mOngoingWeChatContractPayCallback = null;
        }else{
            // Stores orderId directly, which here is the same value as
            // mOngoingContractPayOutTradeNumber.
            WeChatPayClient.getInstance(mAppContext).setLastContractOrderId(orderId);
        }
    }

    public String getLastPayOrderId() {
        return WeChatPayClient.getInstance(mAppContext).getLastPayOrderId();
    }

    /**
     * Clears the entry by writing null through the client.
     */
    public void clearLastPayOrderId() {
        WeChatPayClient.getInstance(mAppContext).setLastPayOrderId(null);
    }

    public String getLastContractPayOrderId() {
        return WeChatPayClient.getInstance(mAppContext).getLastContractPayOrderId();
    }

    public void clearLastContractPayOrderId(){
        WeChatPayClient.getInstance(mAppContext).setLastContractOrderId(null);
    }

    /**
     * 获取订单支付结果
     */
    public WeChatPayResult getPayResult(String orderId) {
        String orderResultStr = WeChatPayClient.getInstance(mAppContext).getPayResult(orderId);
        // A null result means nothing has been stored for this order, so the caller gets null
        // rather than FAILURE.
        if (orderResultStr == null) {
            return null;
        }

        // Example: "SUCCESS" or "success" maps to SUCCESS, while "failure" or any other string
        // maps to FAILURE.
        if (WeChatPayClient.WECHAT_PAY_RESULT_SUCCESS.equalsIgnoreCase(orderResultStr)) {
            return WeChatPayResult.SUCCESS;
        } else {
            return WeChatPayResult.FAILURE;
        }
    }

    /**
     * 获取订单签约支付结果
     */
    public WeChatPayResult getContractPayResult(String orderId){
        String orderResultStr = WeChatPayClient.getInstance(mAppContext).getContractPayResult(orderId);
        // Same mapping as getPayResult, but read from the contract-pay key.
        if (orderResultStr == null) {
            return null;
        }

        if (WeChatPayClient.WECHAT_PAY_RESULT_SUCCESS.equalsIgnoreCase(orderResultStr)) {
            return WeChatPayResult.SUCCESS;
        } else {
            return WeChatPayResult.FAILURE;
        }
    }

    /**
     * Plain holder whose seven fields pay() copies into PayReq unchanged.
     */
    public static class WeChatPrePayInfo {
        public String appId;
        public String partnerId;
        public String prepayId;
        public String packageValue;
        public String nonceStr;
        public String timeStamp;
        public String sign;
    }

    public static class WeChatPreEnTrustInfo{
        public String appId;
        public String preEnTrustId;
        public String partnerId;
        public String packageValue;
        public String nonceStr;
    }


    public interface WeChatPayCallback {

        void onPaySucceeded(String orderId);

        void onPayFailed(int responseCode);
    }

    public interface WeChatContractPayCallback {

        void onPaySucceeded(String orderId);

        void onPayFailed(int responseCode);
    }

    public enum WeChatPayResult {
        SUCCESS,
        FAILURE,
    }

    public enum WeChatContractPayResult{
        SUCCESS,
        FAILURE_OTHERS,
        FAILURE_NOT_CONTRACT,
        FAILURE_CONTRACT_NOT_PAY,
        FAILURE_CONTRACT_CANCEL
    }

}
