/*
 * Callbacks the host receives when the user taps disagree or authorize.
 */
package com.melbenex.feature.policy;

public interface ChinaPrivacyDialogFragmentListener {
    /**
     * 不同意
     */
    void onDisagreePrivacyDialogClick();

    /**
     * 同意
     */
    void onAgreePrivacyDialogClick();
}
