/*
 * Checked exception for account API failures that can carry a numeric error code and a JSON extra
 * payload along with the message or cause. Server codes are six-digit values grouped by their
 * leading digits. Client-side codes are five-digit 101xx values. isUserTokenInvalidErrro groups
 * the three codes that mean the stored session can no longer be used.
 */
package com.melbenex.exception;

import org.json.JSONObject;

public class ThinkAccountApiException extends Exception {

    /**
     * Server error codes: 4001xx covers user credentials and verification, 4005xx covers orders
     * and payment, and 4008xx and 4009xx cover payment-order, license and purchase checks.
     */
    public static final int ERROR_USER_KEY_INVALID = 400100;

    /**
     * User key was rejected.
     */
    public static final int ERROR_USER_KEY_REJECTED = 400101;

    /**
     * Current user token invalid.
     */
    public static final int ERROR_USER_TOKEN_INVALID = 400102;

    /**
     * User password was invalid.
     */
    public static final int ERROR_USER_PASSWD_INVALID = 400103;

    public static final int ERROR_EMAIL_BIND_TOO_MUCH = 400108;

    public static final int ERROR_EMAIL_VERIFY_CODE_INVALID = 400109;

    public static final int ERROR_PHONE_VERIFY_CODE_INVALID = 400110;

    public static final int ERROR_ORDER_CREATE_ALREADY_PURCHASED = 400507;

    public static final int ERROR_PAY_ORDER_PRICE_INVALID = 400505;

    public static final int ERROR_PAY_STATUS_NOT_COMPLETED = 400506;
    public static final int ERROR_ALIPAY_PAY_ORDER_ID_INVALID = 400803;

    public static final int ERROR_LICENSE_PLAY_PRO_KEY_BIND_ACCOUNT_EXIST = 400903;
    public static final int ERROR_LICENSE_PLAY_PRO_KEY_NOT_BIND = 400904;

    public static final int ERROR_LICENSE_TRIAL_ALREADY_CREATED = 400905;
    public static final int ERROR_PLAY_PURCHASE_TOKEN_INVALID = 400906;

    public static final int ERROR_PLAY_PURCHASE_TOKEN_BIND_WITH_OTHER_ACCOUNT = 400907;
    public static final int ERROR_PLAY_PURCHASE_SUBSCRIPTION_EXPIRE = 400908;



    /* Client error */
    /**
     * License key format is invalid.
     */
    public static final int CLIENT_ERROR_LICENSE_FORMAT_INVALID = 10102;
    /**
     * License key signature is invalid.
     */
    public static final int CLIENT_ERROR_LICENSE_SIGNATURE_INVALID = 10101;

    /**
     * The email has not been verified.
     */
    public static final int CLIENT_ERROR_EMALIL_NOT_VERIFIED = 10103;

    private static final long serialVersionUID = 475022994858770424L;

    /**
     * Stays -1 when a constructor without a code is used, so -1 means no server code. getErrorCode
     * returns it unchanged.
     */
    private int mErrorCode = -1;

    /**
     * Only the three-argument constructor sets this, so getExtra returns null for every other
     * construction path.
     */
    private JSONObject mExtra;

    public ThinkAccountApiException(Exception e) {
        super(e);
    }

    public ThinkAccountApiException(String msg) {
        super(msg);
    }


    public ThinkAccountApiException(String msg, int errorCode, JSONObject extra) {
        super(msg);
        this.mErrorCode = errorCode;
        this.mExtra = extra;
    }

    public ThinkAccountApiException(String msg, Exception e) {
        super(msg, e);
    }

    /**
     * Keeps both the cause and the code but no extra payload.
     */
    public ThinkAccountApiException(String msg, Exception e, int errorCode) {
        super(msg, e);
        this.mErrorCode = errorCode;
    }

    /**
     * Delegates with a null extra, so getExtra returns null for exceptions built this way.
     */
    public ThinkAccountApiException(String msg, int errorCode) {
        this(msg, errorCode, null);
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public JSONObject getExtra() {
        return mExtra;
    }

    //
    // Utilities
    //

    public static boolean isUserTokenInvalidErrro(int errorCode) {
        // Matches exactly 400100, 400101 and 400102. The controller's logout checks only 400102,
        // directly.
        return errorCode == ERROR_USER_KEY_INVALID
                || errorCode == ERROR_USER_KEY_REJECTED
                || errorCode == ERROR_USER_TOKEN_INVALID;
    }

}
