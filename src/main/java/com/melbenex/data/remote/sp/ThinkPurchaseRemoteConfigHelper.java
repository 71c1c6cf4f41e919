/*
 * Works out which pricing plan the app currently offers and what products and promotion it shows
 * for it, from a "gv_SkuData" JSON object in remote config keyed by plan name. The name of the
 * running plan and the promotion end time live in gConfigProxy, which every plan switch clears
 * before writing the new plan. startSkuPlan records a plan and its end time. refreshSkuPlan checks
 * whether the stored plan is still configured and unexpired, and otherwise falls through
 * startNextSkuPlan to the Event plan or the Default plan. getIabProductItemsInfo and
 * getPromotionData turn one plan's JSON into product and promotion objects.
 */
package com.melbenex.data.remote.sp;

import android.content.Context;
import android.text.TextUtils;

import com.melbenex.R;
import com.melbenex.data.bean.BillingPeriod;
import com.melbenex.feature.license.bean.IabItemInfos;
import com.melbenex.feature.license.bean.IabProductItemsResultInfo;
import com.melbenex.feature.license.bean.PromotionData;
import com.welvelix.common.ConfigProxy;
import com.welvelix.common.ThLog;
import com.welvelix.common.remoteconfig.AppRemoteConfigController;
import com.welvelix.common.remoteconfig.ThJSONArray;
import com.welvelix.common.remoteconfig.ThJSONObject;
import com.welvelix.common.util.CustomLocaleUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 *
 * 不同的活动期间所展示的价格，折扣和文字，可以通过 RemoteConfig 控制。
 *
 * SkuPlan 即定义每一个活动所需的数据。
 */
public class ThinkPurchaseRemoteConfigHelper {

    private static final ThLog gDebug = ThLog.createCommonLogger("ThinkPurchaseRemoteConfigHelper");

    /**
     * Holds KEY_CURRENT_SKU_PLAN, KEY_PROMOTION_ID and KEY_PROMOTION_END_TIME; resetSkuPlan clears
     * it as a whole, so these keys are dropped together.
     */
    private static ConfigProxy gConfigProxy = new ConfigProxy("SkuPlan");

    /**
     * 默认 Plan。
     */
    public static final String SKU_PLAN_DEFAULT = "Default";
    /**
     * License 降级用户的 Plan。
     */
    public static final String SKU_PLAN_LICENSE_DEGRADE = "LicenseDegrade";
    /**
     * 新用户 Plan。
     */
    public static final String SKU_PLAN_FRESH_USER = "FreshUser";
    /**
     * 限时活动 Plan。
     */
    public static final String SKU_PLAN_EVENT = "Event";

    private static final String KEY_CURRENT_SKU_PLAN = "CurrentSkuPlan";
    private static final String KEY_PROMOTION_ID = "PromotionId";
    private static final String KEY_PROMOTION_END_TIME = "PromotionEndTime";

    /**
     * Top-level remote config key; its value maps each plan name, such as "Default" or "Event", to
     * an object read with the RM_KEY_* names below.
     */
    private static final String RM_KEY_SKU_DATA = "gv_SkuData";
    // 1. Sku Data
    private static final String RM_KEY_ENABLED = "Enabled";
    private static final String RM_KEY_SKU_LIST = "SkuList";
    private static final String RM_KEY_RECOMMEND = "Recommend";
    private static final String RM_KEY_SKU_TYPE = "SkuType";
    private static final String RM_KEY_SKU_ID = "SkuId";
    private static final String RM_KEY_BILLING_PERIOD = "BillingPeriod";
    private static final String RM_KEY_DISCOUNT = "Discount";
    private static final String RM_KEY_FREE_TRIAL_DAYS = "FreeTrialDays";
    private static final String RM_VALUE_SKU_TYPE_SUBS = "Subs";
    private static final String RM_VALUE_SKU_TYPE_IAP = "Iap";
    // 2. Promotion Data
    private static final String RM_KEY_PROMOTION = "Promotion";
    private static final String RM_KEY_PROMOTION_ID = "Id";
    private static final String RM_KEY_PROMOTION_PERIOD = "Period";
    private static final String RM_KEY_PROMOTION_END_TIME = "EndTime";
    private static final String RM_KEY_PROMOTION_CONTENT = "Content";
    private static final String RM_KEY_PROMOTION_BANNER = "Banner";
    private static final String RM_KEY_PROMOTION_POPUP = "Popup";
    // 2.1 Content
    private static final String RM_KEY_PROMOTION_TITLE = "Title";
    private static final String RM_KEY_PROMOTION_TEXT = "Text";
    private static final String RM_KEY_PROMOTION_IMG_URL = "ImgUrl";
    // 2.2 Banner
    private static final String RM_KEY_PROMOTION_BANNER_ENABLED = "Enabled";
    private static final String RM_KEY_PROMOTION_BANNER_TEXT = "Text";
    private static final String RM_KEY_PROMOTION_BANNER_IMG_URL = "ImgUrl";
    // 2.3 Popup
    private static final String RM_KEY_PROMOTION_POPUP_ENABLED = "Enabled";
    private static final String RM_KEY_PROMOTION_POPUP_TITLE = "Title";
    private static final String RM_KEY_PROMOTION_POPUP_TEXT = "Text";
    private static final String RM_KEY_PROMOTION_POPUP_IMG_URL = "ImgUrl";

    /**
     * 启动一个 Sku Plan。
     *
     * 会记录一些必要的信息：
     * 1. 记录当前处于哪个 Plan
     * 2. 记录限时优惠的结束时间（如果有限时的话）
     */
    public static void startSkuPlan(Context context, String skuPlan) {
        // Starting the plan that is already running returns before the reset, so its recorded end
        // time is kept and its countdown does not restart.
        String curSkuPlan = getCurrentSkuPlan(context);
        if (curSkuPlan.equals(skuPlan)) {
            gDebug.d("Current Sku plan is already the one. " +
                    "SkuPlan: " + skuPlan);
            return;
        }

        // Clearing first means no end time from the previous plan carries over; if the new plan
        // sets none, getCountDownLeftTime will return 0.
        resetSkuPlan(context);
        gConfigProxy.setValue(context, KEY_CURRENT_SKU_PLAN, skuPlan);

        // record PromotionId and PromotionEndTime
        PromotionData promotionData = getPromotionData(context, skuPlan);
        // Null only when SkuData or this plan has no entry in remote config; the plan name stays
        // recorded anyway.
        if (promotionData == null) {
            return;
        }

        String curPromotionId = gConfigProxy.getValue(context, KEY_PROMOTION_ID, null);
        // 只有在开启一个新的促销活动时，才开始计算促销期时长
        if (!TextUtils.isEmpty(promotionData.id)) {
            if (!promotionData.id.equals(curPromotionId)) {
                // An absolute EndTime wins over a relative Period. For example, if only Period is
                // set and equals 86400000, the stored end is now plus one day; if both are set,
                // Period is ignored.
                if (promotionData.endTime > 0) { // EndTime first
                    gConfigProxy.setValue(context, KEY_PROMOTION_END_TIME, promotionData.endTime);
                } else if (promotionData.period > 0) {
                    gConfigProxy.setValue(context,
                            KEY_PROMOTION_END_TIME, System.currentTimeMillis() + promotionData.period);
                }
            }
        }

        gDebug.d("Start Sku Plan successfully. " +
                "Sku Plan: " + skuPlan);
    }

    public static boolean startEventPromotionIfNeeded(Context context) {
        // A non-null result means the Event plan exists, is enabled and has a usable sku list.
        // This is true even when Event is already running, in which case startSkuPlan returns
        // early.
        if (getIabProductItemsInfo(context, SKU_PLAN_EVENT) != null) {
            startSkuPlan(context, SKU_PLAN_EVENT);
            return true;
        }
        return false;
    }

    public static void resetSkuPlan(Context context) {
        gConfigProxy.clearData(context);
    }

    public static String getCurrentSkuPlan(Context context) {
        // Falls back to "Default" when no plan is recorded, which is also the state right after
        // resetSkuPlan.
        return gConfigProxy.getValue(context, KEY_CURRENT_SKU_PLAN, SKU_PLAN_DEFAULT);
    }

    /**
     * 刷新 SkuPlan，判断是否需要继续 SkuPlan
     */
    public static void refreshSkuPlan(Context context) {
        String curSkuPlan = getCurrentSkuPlan(context);
        // Null when the plan has since been removed, disabled, emptied or given an unknown SkuType
        // in remote config.
        IabProductItemsResultInfo iabProductItemsResultInfo = getIabProductItemsInfo(context, curSkuPlan);
        if (iabProductItemsResultInfo == null) {
            // 该 Plan 已经不可用，故重置相关记录并开启下一个 Plan
            resetSkuPlan(context);
            startNextSkuPlan(context);
            return;
        }

        // Not null here, because getIabProductItemsInfo only returns a result after finding the
        // same plan entry that getPromotionData needs.
        PromotionData promotionData = iabProductItemsResultInfo.promotionData;
        boolean hasPeriod = promotionData.period > 0 || promotionData.endTime > 0;
        // When the plan declares a period or end time but nothing is stored for it,
        // getCountDownLeftTime returns 0, so such a plan is treated as expired too.
        if (hasPeriod && getCountDownLeftTime(context) <= 0) {
            // 若该 SkuPlan 限定了促销期，且促销期已经结束，则重置该 Plan，并开启下一个
            gDebug.d("Promotion already timeout. Stop Sku Plan. " +
                    "SkuPlan: " + curSkuPlan);
            resetSkuPlan(context);
            startNextSkuPlan(context);
            return;
        }

        // 检查是否需要开启限时活动
        startEventPromotionIfNeeded(context);
    }

    public static void startNextSkuPlan(Context context) {
        if (startEventPromotionIfNeeded(context)) {
            gDebug.d("Event Promotion started.");
        } else {
            // Default is only started when the Event plan is not available.
            startSkuPlan(context, SKU_PLAN_DEFAULT);
        }
    }

    /**
     * 获取某个 SkuPlan 下的 IabItemInfo 及其相关 PromotionData 数据。
     *
     * @return 该 SkuPlan 下的 IabItemInfo 和 PromotionData 的集合类，
     *        若该 Plan 还没有配置、未启用、没有 Sku 列表或者含有未知的 SkuType，则为 null。
     */
    public static IabProductItemsResultInfo getIabProductItemsInfo(Context context, String skuPlan) {
        ThJSONObject jsonObject;

        // The same lookup is repeated in getPromotionData; both read the remote value fresh on
        // each call.
        jsonObject = AppRemoteConfigController.getInstance().getJsonObject(RM_KEY_SKU_DATA, null);
        if (jsonObject == null) {
            gDebug.d("SkuData is null");
            return null;
        }

        jsonObject = jsonObject.getJSONObject(skuPlan);
        if (jsonObject == null) {
            gDebug.d("SkuPlan is null. SkuPlan: " + skuPlan);
            return null;
        }

        // Both a missing Enabled field and a false one disable the plan.
        boolean enabled = jsonObject.getBooleanWithYesOrNo(RM_KEY_ENABLED, false);
        if (!enabled) {
            gDebug.d("Not enabled. SkuPlan: " + skuPlan);
            return null;
        }

        ThJSONArray jsonSkuListArray = jsonObject.getJSONArray(RM_KEY_SKU_LIST);
        if (jsonSkuListArray == null || jsonSkuListArray.length() <= 0) {
            gDebug.d("No sku list. SkuPlan: " + skuPlan);
            return null;
        }

        List<IabItemInfos.IabProductInfo> productList = new ArrayList<>();
        ThJSONObject jsonProduct;
        IabItemInfos.IabProductInfo product;
        String skuId, skuType;
        double discountPercent;
        // Stays 0 when no item is marked Recommend. When several items are marked, the last one
        // wins.
        int lastRecommendedItemIndex = 0;
        // i counts every array entry, including skipped ones, so the recommended index is a
        // position in the JSON array. For example, with the entries [null, A, B with Recommend],
        // productList is [A, B] but the index is 2.
        for (int i = 0; i < jsonSkuListArray.length(); i++) {
            jsonProduct = jsonSkuListArray.getJSONObject(i);
            if (jsonProduct == null) {
                continue;
            }

            skuType = jsonProduct.getString(RM_KEY_SKU_TYPE, null);
            if (TextUtils.isEmpty(skuType)) {
                gDebug.e("SkuType is null");
                continue;
            }

            skuId = jsonProduct.getString(RM_KEY_SKU_ID, null);
            // Missing Discount gives 0.
            discountPercent = jsonProduct.getPercentage(RM_KEY_DISCOUNT, 0.0F);

            if (skuType.equals(RM_VALUE_SKU_TYPE_SUBS)) {
                BillingPeriod billingPeriod = BillingPeriod.parseBillingPeriod(
                        jsonProduct.getString(RM_KEY_BILLING_PERIOD, null));
                IabItemInfos.SubsProductInfo subsProductInfo = new IabItemInfos.SubsProductInfo(skuId, billingPeriod);

                // Only a positive day count turns the free trial on; 0 or a negative value leaves
                // the product's defaults as they are.
                int freeTrialDays = jsonProduct.getInt(RM_KEY_FREE_TRIAL_DAYS, 0);
                if (freeTrialDays > 0) {
                    subsProductInfo.freeTrialDays = freeTrialDays;
                    subsProductInfo.supportFreeTrial = true;
                }

                product = subsProductInfo;
            } else if (skuType.equals(RM_VALUE_SKU_TYPE_IAP)) {
                product = new IabItemInfos.InappProProductInfo(skuId);
            } else {
                gDebug.e("Unknown SkuType. " +
                        "Type: " + skuType);
                // One unrecognized type discards the whole plan, including items already built,
                // rather than just skipping the item.
                return null;
            }
            product.discountPercent = discountPercent;
            if (jsonProduct.getBooleanWithYesOrNo(RM_KEY_RECOMMEND, false)) {
                lastRecommendedItemIndex = i;
            }

            productList.add(product);
        }

        IabProductItemsResultInfo resultInfo = new IabProductItemsResultInfo();
        resultInfo.iabProductItemInfos = productList;
        resultInfo.recommendedItemIndex = lastRecommendedItemIndex;
        // Read again from remote config rather than passed in; it is non-null whenever this point
        // is reached.
        resultInfo.promotionData = getPromotionData(context, skuPlan);

        return resultInfo;
    }

    /**
     * 获取某个 Sku Plan 所拥有的促销信息。
     *
     * @return 某个 SkuPlan 所拥有的促销信息，如果 SkuData 或该 SkuPlan 没有配置，则返回 null。
     */
    public static PromotionData getPromotionData(Context context, String skuPlan) {
        ThJSONObject jsonObject, promotionDataJson, contentJson;

        jsonObject = AppRemoteConfigController.getInstance().getJsonObject(RM_KEY_SKU_DATA, null);
        if (jsonObject == null) {
            gDebug.d("SkuData is null");
            return null;
        }

        jsonObject = jsonObject.getJSONObject(skuPlan);
        if (jsonObject == null) {
            gDebug.d("SkuPlan is null. SkuPlan: " + skuPlan);
            return null;
        }

        // Always returns a PromotionData with a non-null content, even when the plan has no
        // Promotion block. In that case id stays null and period and endTime keep their defaults,
        // so startSkuPlan records no end time.
        PromotionData promotionData = new PromotionData();
        PromotionData.Content content = new PromotionData.Content();
        promotionData.content = content;

        promotionDataJson = jsonObject.getJSONObject(RM_KEY_PROMOTION);
        if (promotionDataJson != null) {
            gDebug.d("promotionDataJson: " + promotionDataJson.toString());

            promotionData.id = promotionDataJson.getString(RM_KEY_PROMOTION_ID, null);
            // Used as milliseconds, since startSkuPlan adds it directly to
            // System.currentTimeMillis().
            promotionData.period = promotionDataJson.getTimePeriod(RM_KEY_PROMOTION_PERIOD, 0L);

            String endTime;
            endTime = promotionDataJson.getString(RM_KEY_PROMOTION_END_TIME, null);
            if (endTime != null) {
                try {
                    // The date is parsed in the device's default time zone and moved to 23:59:59
                    // of that day, so the promotion lasts through the whole named day.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", CustomLocaleUtils.getLocale());
                    Date date = sdf.parse(endTime);
                    if (date != null) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        cal.set(Calendar.HOUR_OF_DAY, 23);
                        cal.set(Calendar.MINUTE, 59);
                        cal.set(Calendar.SECOND, 59);
                        promotionData.endTime = cal.getTimeInMillis();
                    }
                } catch (Exception e) {
                    gDebug.e("Failed to parse promotion end time: " + promotionDataJson, e);
                }
            }

            contentJson = promotionDataJson.getJSONObject(RM_KEY_PROMOTION_CONTENT);
            if (contentJson != null) {
                content.title = contentJson.getString(RM_KEY_PROMOTION_TITLE, null);
                content.text = contentJson.getString(RM_KEY_PROMOTION_TEXT, null);
                content.imgUrl = contentJson.getString(RM_KEY_PROMOTION_IMG_URL, null);
            }

            // Banner
            contentJson = promotionDataJson.getJSONObject(RM_KEY_PROMOTION_BANNER);
            if (contentJson != null) {
                PromotionData.Banner banner = new PromotionData.Banner();
                banner.enabled = contentJson.getBooleanWithYesOrNo(RM_KEY_PROMOTION_BANNER_ENABLED, false);
                banner.text = contentJson.getString(RM_KEY_PROMOTION_BANNER_TEXT, null);
                banner.imgUrl = contentJson.getString(RM_KEY_PROMOTION_BANNER_IMG_URL, null);
                // Banner and popup fall back to the plan's default text, but their title, imgUrl
                // and enabled fields get no fallback.
                if (TextUtils.isEmpty(banner.text)) {
                    banner.text = getDefaultPromotionText(context, skuPlan);
                }

                promotionData.banner = banner;
            }

            // Popup
            contentJson = promotionDataJson.getJSONObject(RM_KEY_PROMOTION_POPUP);
            if (contentJson != null) {
                PromotionData.Popup popup = new PromotionData.Popup();
                popup.enabled = contentJson.getBooleanWithYesOrNo(RM_KEY_PROMOTION_POPUP_ENABLED, false);
                popup.title = contentJson.getString(RM_KEY_PROMOTION_POPUP_TITLE, null);
                popup.text = contentJson.getString(RM_KEY_PROMOTION_POPUP_TEXT, null);
                popup.imgUrl = contentJson.getString(RM_KEY_PROMOTION_POPUP_IMG_URL, null);
                if (TextUtils.isEmpty(popup.text)) {
                    popup.text = getDefaultPromotionText(context, skuPlan);
                }

                promotionData.popup = popup;
            }
        }

        // Done outside the Promotion check, so content text is filled even for plans with no
        // Promotion block.
        if (TextUtils.isEmpty(promotionData.content.text)) {
            promotionData.content.text = getDefaultPromotionText(context, skuPlan);
        }

        return promotionData;
    }

    private static String getDefaultPromotionText(Context context, String skuPlan) {
        // Plans other than the three named ones, Default included, get the generic pro-version
        // description.
        String defaultContent = context.getString(R.string.pro_version_description);
        switch (skuPlan) {
            case SKU_PLAN_LICENSE_DEGRADE:
                defaultContent = (context.getString(R.string.lucky_user_discount_description));
                break;
            case SKU_PLAN_FRESH_USER:
                defaultContent = (context.getString(R.string.new_user_discount_description));
                break;
            case SKU_PLAN_EVENT:
                defaultContent = (context.getString(R.string.limited_time_discount_offer));
                break;
            default:
                break;
        }
        return defaultContent;
    }

    public static long getCountDownLeftTime(Context context) {
        // 0 means no end time is recorded, which happens after a reset or for a plan without
        // Period or EndTime.
        long endTime = gConfigProxy.getValue(context, KEY_PROMOTION_END_TIME, 0L);
        if (endTime > 0) {
            long delta = endTime - System.currentTimeMillis();
            // Clamped so an expired promotion reads as 0 rather than negative. For example, an end
            // of now + 5000 gives 5000, and an end of now − 5000 gives 0.
            return delta >= 0 ? delta : 0;
        }
        return 0;
    }

}
