/*
 * Read-only pairing of an in-app product list with the index of its recommended item. Both values
 * are stored exactly as passed, so the index is never checked against the list's size and the
 * caller's list is kept by reference.
 */
package com.melbenex.feature.license.bean;

import java.util.List;

public class IabItemInfoListSummary {
    private List<IabItemInfos.IabProductInfo> mIabProductItemInfoList;

    private int mRecommendItemProductIndex;

    public IabItemInfoListSummary(List<IabItemInfos.IabProductInfo> iabProductItemInfoList, int recommendItemIndex) {
        mIabProductItemInfoList = iabProductItemInfoList;
        mRecommendItemProductIndex = recommendItemIndex;
    }

    public List<IabItemInfos.IabProductInfo> getIabProductItemInfoList() {
        return mIabProductItemInfoList;
    }

    public int getRecommendItemProductIndex() {
        return mRecommendItemProductIndex;
    }
}
