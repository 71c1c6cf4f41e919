/*
 * Bundles SKUs, the recommended SKU's index, countdown time left and the promotion's id, title,
 * text and image URL.
 */
package com.melbenex.feature.license.bean;

import com.melbenex.data.bean.ThinkSku;

import java.util.List;

public class ThinkSkuData {
    public List<ThinkSku> skuList;
    public int recommendSkuIndex;
    public long countDownLeftTime;
    public String promotionId;
    public String promotionTitle;
    public String promotionText;
    public String promotionImgUrl;
}
