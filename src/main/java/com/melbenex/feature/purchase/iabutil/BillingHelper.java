/*
 * Holds the application context and a Base64 public key, and checks purchase signatures against
 * that key through Security.verifyPurchase.
 */
package com.melbenex.feature.purchase.iabutil;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

public class BillingHelper {

    private static final String TAG = "BillingManager";

    String mSignatureBase64 = null;

    private Context mContext;

    public BillingHelper(final Context ctx, String base64PublicKey) {
        // Keeps only the application context, so the helper never holds an activity passed in by
        // the caller.
        this.mContext = ctx.getApplicationContext();
        this.mSignatureBase64 = base64PublicKey;
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    public boolean verifyValidSignature(String signedData, String signature) {
        // Fail fast when no public key was configured
        if (TextUtils.isEmpty(mSignatureBase64)) {
            // Both null and empty keys end up here, because TextUtils.isEmpty covers both cases.
            throw new RuntimeException("Your app's public key is invalid");
        }

        try {
            return Security.verifyPurchase(mSignatureBase64, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

}
