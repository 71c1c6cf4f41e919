/*
 * Receives the result the WeChat OpenSDK delivers after a payment, records it against the payment
 * client's last order, notifies listeners and closes. onCreate and onNewIntent pass the launching
 * intent to the SDK, which then calls onReq or onResp on this activity. The payment client
 * singleton holds the order ID that the result is stored under.
 */
package file.recovery.restore.undelete.photo.recover.lost.video.cn.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.melbenex.feature.purchase.payment.wechat.WeChatPayClient;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.welvelix.common.ThLog;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final ThLog gDebug = ThLog.fromClass(WXPayEntryActivity.class);

    /**
     * Set in onCreate. onNewIntent uses it without a null check, so it relies on onCreate having
     * run first.
     */
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gDebug.d("WeChat WXPayEntryActivity onCreate");

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

        // Must follow createWXAPI, since the SDK decodes the intent through this api and calls
        // back into this activity.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return this newer callback instead
        // of the intent that first launched the activity.
        setIntent(intent);

        gDebug.d("WeChat WXPayEntryActivity onNewIntent");

        api.handleIntent(intent, this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        gDebug.d("WeChat WXPayEntryActivity onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();

        gDebug.d("WeChat WXPayEntryActivity onResume");
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Only logs pay requests; other request types are ignored.
        if (baseReq.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            gDebug.e("on WeChatPay request");
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        // The result is keyed by getLastPayOrderId; if that is empty, nothing is recorded, but
        // notifyPayUpdate still runs.
        WeChatPayClient payClient = WeChatPayClient.getInstance(this);

        gDebug.d(" onResp");
        gDebug.d("resp type = " + resp.getType());
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Only errCode 0 counts as success; any other code is stored as "failure".
            if (resp.errCode == 0) {
                gDebug.w("WeChat pay successfully, onResp: " + resp.errCode);
                gDebug.w("transaction: " + resp.transaction);

                String orderId = payClient.getLastPayOrderId();
                if (!TextUtils.isEmpty(orderId)) {
                    payClient.setPayResult(orderId, "success");
                }
            } else {
                gDebug.e("onResp: " + resp.errCode);
                gDebug.e("Error Message: " + resp.errStr);

                String orderId = payClient.getLastPayOrderId();
                if (!TextUtils.isEmpty(orderId)) {
                    payClient.setPayResult(orderId, "failure");
                }
            }

            // Runs after the result is stored, for both outcomes, and passes the raw errCode. Only
            // this branch finishes the activity.
            WeChatPayClient.getInstance(this).notifyPayUpdate(resp.errCode);
            finish();
        } else if (resp.getType() == 6) { // 微信登录
            if (resp.errCode == 0) {
                gDebug.w("WeChat Login successfully");
                gDebug.w("transaction: " + resp.transaction);
            } else {
                gDebug.e("onResp: " + resp.errCode);
                gDebug.e("Error Message: " + resp.errStr);
            }
        }
    }
}
