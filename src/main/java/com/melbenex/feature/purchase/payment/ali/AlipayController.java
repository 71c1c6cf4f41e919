package com.melbenex.feature.purchase.payment.ali;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.alipay.sdk.app.PayTask;
import com.melbenex.feature.license.ThinkPurchaseApi;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

/**
 * Pays an order with Alipay. The payment call blocks until the user leaves the Alipay page, so it
 * runs on its own thread; the result is reported back on the main thread.
 */
public class AlipayController {

    /**
     * The resultStatus Alipay returns for a paid order.
     */
    private static final String RESULT_STATUS_PAID = "9000";

    private final FragmentActivity mActivity;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public AlipayController(FragmentActivity activity) {
        mActivity = activity;
    }

    /**
     * On success the callback gets Alipay's "result" text, which the app sends on to confirm the
     * order; on any other status it gets that status, e.g. "6001" when the user cancelled.
     */
    public void pay(double price, String orderId, String accountId, String email, AlipayCallback callback) {
        final String orderInfo = buildOrderInfo(price, orderId, accountId, email);
        new Thread(() -> {
            Map<String, String> result = new PayTask(mActivity).payV2(orderInfo, true);
            String resultStatus = result.get("resultStatus");
            mMainHandler.post(() -> {
                if (RESULT_STATUS_PAID.equals(resultStatus)) {
                    callback.onAlipaySucceeded(result.get("result"));
                } else {
                    callback.onAlipayFailed(resultStatus);
                }
            });
        }).start();
    }

    /**
     * Alipay's order string of URL-encoded key=value pairs, filled as far as the arguments go: the
     * server's Alipay notify URL for this account and order, and the order number, the amount
     * with two decimals (e.g. 12.00) and the email in biz_content.
     */
    private String buildOrderInfo(double price, String orderId, String accountId, String email) {
        String notifyUrl = ThinkPurchaseApi.getInstance(mActivity).getLicenseConfirmUrl(accountId, orderId);
        JSONObject bizContent = new JSONObject();
        try {
            bizContent.put("out_trade_no", orderId);
            bizContent.put("total_amount", String.format(Locale.US, "%.2f", price));
            bizContent.put("passback_params", email);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return "notify_url=" + urlEncode(notifyUrl) + "&biz_content=" + urlEncode(bizContent.toString());
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface AlipayCallback {
        void onAlipaySucceeded(String payOrderInfo);

        void onAlipayFailed(String errorCode);
    }
}
