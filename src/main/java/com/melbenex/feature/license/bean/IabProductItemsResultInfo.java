/*
 * Plain result bundle of product infos, the recommended item index and promotion data.
 */
package com.melbenex.feature.license.bean;

import java.util.List;

public class IabProductItemsResultInfo {

    public List<IabItemInfos.IabProductInfo> iabProductItemInfos;

    public int recommendedItemIndex;

    public PromotionData promotionData;
}
