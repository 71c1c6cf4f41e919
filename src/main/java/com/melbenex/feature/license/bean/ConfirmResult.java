/*
 * Mutable result of a purchase confirmation: a retry flag and error code, plus an optional email
 * and Google sign-in flag that the two-argument constructor leaves null and false.
 */
package com.melbenex.feature.license.bean;

public class ConfirmResult {
    public boolean shouldRetry;
    public int errorCode;
    public String email;
    public boolean isGoogleAuth;

    public ConfirmResult() {
    }

    public ConfirmResult(boolean shouldRetry, int errorCode) {
        this(shouldRetry, errorCode, null, false);
    }

    public ConfirmResult(boolean shouldRetry, int errorCode, String email, boolean isGoogleAuth) {
        this.shouldRetry = shouldRetry;
        this.errorCode = errorCode;
        this.email = email;
        this.isGoogleAuth = isGoogleAuth;
    }
}
