/*
 * Lists the pro features that can be unlocked, each pairing a stable string name with a string
 * resource id for its display label; only FreeOfAds is defined.
 */
package com.melbenex.feature.purchase.profeature;

import com.melbenex.R;

public enum ProFeature {
    FreeOfAds("FreeOfAds", R.string.no_ads);

    private String mName;
    private int mHumanReadableNameResId;

    ProFeature(String name, int humanReadableNameResId) {
        mName = name;
        mHumanReadableNameResId = humanReadableNameResId;
    }

    public String getName() {
        return mName;
    }

    public int getHumanReadableNameResId() {
        return mHumanReadableNameResId;
    }
}
