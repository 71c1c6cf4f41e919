/*
 * Provides a shared one-minute countdown that, when it runs out, marks the stored WeChat contract
 * payment record as timed out.
 */
package com.melbenex.util;

import android.os.CountDownTimer;
import android.text.TextUtils;

import com.melbenex.data.local.sp.GlobalConfigController;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatContractPayTimer extends CountDownTimer {

    private static WeChatContractPayTimer sWeChatContractPayTimer;

    public WeChatContractPayTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    /**
     * Lazily creates one shared timer of 60,000 ms with 10,000 ms ticks and returns it on every
     * later call. Creating it does not start it.
     */
    public static WeChatContractPayTimer newInstance() {
        if (sWeChatContractPayTimer == null) {
            sWeChatContractPayTimer = new WeChatContractPayTimer(60 * 1000,10*1000);
        }
        return sWeChatContractPayTimer;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        // Only when the stored JSON has a non-empty orderId is isTimeout set to true. The JSON is
        // written back either way, and malformed JSON is printed and left untouched.
        String weChatContractPayTimeoutJson = GlobalConfigController.INSTANCE.getWeChatContractPayTimeoutJson();
        if(weChatContractPayTimeoutJson!=null){
            try {
                JSONObject jsonObject = new JSONObject(weChatContractPayTimeoutJson);
                String orderId = jsonObject.optString("orderId");
                if(!TextUtils.isEmpty(orderId)){
                    jsonObject.put("isTimeout",true);
                }
                GlobalConfigController.INSTANCE.setWeChatContractPayTimeoutJson(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
