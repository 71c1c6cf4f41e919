// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), which no registry serves.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * There is no Alipay here, so no payment is ever made: every payment answers unpaid, with the
 * SDK's status "6001" (the user did not pay), and never a paid status.
 */
public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Answers at once with "resultStatus" = "6001".
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        return result;
    }
}
