// Stand-in for the Umeng one-click login SDK's UMTokenResultListener (com.umeng.umverify.listener), which no registry serves.
package com.umeng.umverify.listener;

/**
 * Receives the results of {@link com.umeng.umverify.UMVerifyHelper}: a JSON text with "code" and
 * "msg". Here only failures come, as one-click login is not available.
 */
public interface UMTokenResultListener {

    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
