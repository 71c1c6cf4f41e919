/*
 * Holds the shared values for calls to the account API: request header names, JSON response keys,
 * the API version and product id, two signing keys decrypted when the class is initialised, and a
 * base-URL lookup that defers to remote config.
 */
package com.melbenex.constants;

import com.melbenex.data.remote.sp.RemoteConfigController;
import com.welvelix.common.security.ThinkSecurity;

public class ThinkApiConstants {

    public static final String THINK_API_HEADER_API_VERSION = "X-Think-API-Version";

    public static final String THINK_API_HEADER_USER_ID = "X-Think-User-Id";

    public static final String THINK_API_HEADER_USER_TOKEN = "X-Think-User-Token";

    // 错误码
    // Error codes
    public static final String JSON_KEY_ERROR_CODE = "error_code";

    // 错误信息
    // Error message
    public static final String JSON_KEY_ERROR_MSG = "error";

    // 返回的数据
    // Data returned
    public static final String JSON_KEY_DATA = "data";

    /**
     * This is not a compile-time constant, so the decryption call runs when the class is
     * initialised rather than the value being inlined into callers.
     */
    public static final String SECURITY_REQUEST_SIGN_KEY = ThinkSecurity.decryptWithDefaultKey("FF9AC340C8B5388A3EB3EE98E533CE80");

    public static final String LICENSE_RESULT_SIGN_KEY = ThinkSecurity.decryptWithDefaultKey("7865CDE4AE6CD59D62B7D9A5FA23F55D");

    public static final String THINK_ACCOUNT_SERVICE_URL_STAGING = "https://account.vendor.example/api";

    // Account API base URL, overridable by remote config
    public static String getThinkAccountBaseUrl() {
        // Passes the staging URL to the remote-config lookup and reads it again on every call
        // instead of caching it in a field.
        return RemoteConfigController.INSTANCE.getAccountApiBaseUrl(THINK_ACCOUNT_SERVICE_URL_STAGING);
    }

    // 请求头API VERSION
    public static final String THINK_API_VERSION = "1.1";

    public static final String THINK_PRODUCT_ID = "4";

}
