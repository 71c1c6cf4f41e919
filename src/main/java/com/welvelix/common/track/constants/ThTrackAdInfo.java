/*
 * Holds the details of one ad show or click and flattens them into the string map that tracking
 * events carry. Callers fill the public fields directly or through the nested Builder, then call
 * buildEventParameters. That method adds only text fields that are set and numbers above zero,
 * each under a snake_case key, and then lets the extra map overwrite any of them. toString prints
 * every field, nulls included.
 */
package com.welvelix.common.track.constants;

import android.text.TextUtils;

import com.welvelix.common.track.EasyTracker;

import java.util.Map;

/**
 * 广告信息
 */
public class ThTrackAdInfo {
    public String adType;                 // 广告类型
    public String adNetwork;              // 广告平台名称
    public String adNetworkUnitId;        // 广告平台单元Id
    public String adMediation;            // 广告聚合名称
    public String adMediationUnitId;      // 广告聚合单元Id
    public String adPresenterStr;         // 广告 presenter 字符串
    public String ecpmPrecision;          // eCpm 精度
    public double ecpm;                   // eCpm 实体值
    public double revenue;                // 广告收益
    public String scene;                  // 广告展示场景
    public Map<String, String> extra;     // 额外的键值对

    /**
     * Null or empty strings are skipped by TextUtils.isEmpty. ecpm and revenue are added only when
     * greater than zero, so the default 0.0 or a negative value never appears. For example, ecpm
     * 1.5 becomes the string "1.5".
     */
    public Map<String, String> buildEventParameters() {
        final EasyTracker.EventParamBuilder builder = new EasyTracker.EventParamBuilder();

        if (!TextUtils.isEmpty(adType)) {
            builder.add("ad_type", adType);
        }
        if (!TextUtils.isEmpty(adNetwork)) {
            builder.add("ad_network", adNetwork);
        }
        if (!TextUtils.isEmpty(adNetworkUnitId)) {
            builder.add("ad_network_unit_id", adNetworkUnitId);
        }
        if (!TextUtils.isEmpty(adMediation)) {
            builder.add("ad_mediation", adMediation);
        }
        if (!TextUtils.isEmpty(adMediationUnitId)) {
            builder.add("ad_mediation_unit_id", adMediationUnitId);
        }
        if (!TextUtils.isEmpty(adPresenterStr)) {
            builder.add("ad_presenter_str", adPresenterStr);
        }
        if (!TextUtils.isEmpty(ecpmPrecision)) {
            builder.add("ecpm_precision", ecpmPrecision);
        }
        if (ecpm > 0) {
            builder.add("ecpm", String.valueOf(ecpm));
        }
        if (revenue > 0) {
            builder.add("revenue", String.valueOf(revenue));
        }
        if (!TextUtils.isEmpty(scene)) {
            builder.add("scene", scene);
        }

        // extra is merged after the fixed keys, so an extra entry such as "scene" replaces the
        // value set above. A null extra adds nothing.
        final Map<String, String> eventParameters = builder.build();
        if (extra != null) {
            eventParameters.putAll(extra);
        }

        return eventParameters;
    }

    @Override
    public String toString() {
        return "ThTrackAdInfo{" +
                "adType='" + adType + '\'' +
                ", adNetwork='" + adNetwork + '\'' +
                ", adNetworkUnitId='" + adNetworkUnitId + '\'' +
                ", adMediation='" + adMediation + '\'' +
                ", adMediationUnitId='" + adMediationUnitId + '\'' +
                ", adPresenterStr='" + adPresenterStr + '\'' +
                ", ecpmPrecision='" + ecpmPrecision + '\'' +
                ", ecpm=" + ecpm +
                ", revenue=" + revenue +
                ", scene='" + scene + '\'' +
                ", extra=" + extra +
                '}';
    }

    /**
     * Writes straight into the single ThTrackAdInfo created in the constructor. build returns that
     * same object, so setters called after build still change it, and every build call returns the
     * same instance.
     */
    public static class Builder {
        private final ThTrackAdInfo mAdInfo;

        public Builder() {
            mAdInfo = new ThTrackAdInfo();
        }

        /**
         * Stores adNetwork.getName(), so a null argument throws NullPointerException, while the
         * String overload simply stores null.
         */
        public Builder adNetwork(ThTrackAdNetwork adNetwork) {
            mAdInfo.adNetwork = adNetwork.getName();
            return this;
        }

        public Builder adNetwork(String adNetwork) {
            mAdInfo.adNetwork = adNetwork;
            return this;
        }

        public Builder adNetworkUnitId(String adNetworkUnitId) {
            mAdInfo.adNetworkUnitId = adNetworkUnitId;
            return this;
        }

        public Builder adType(ThTrackAdType adType) {
            mAdInfo.adType = adType.getName();
            return this;
        }

        public Builder adType(String adType) {
            mAdInfo.adType = adType;
            return this;
        }

        /**
         * Fills the adMediation field, which buildEventParameters emits under "ad_mediation".
         */
        public Builder adMediationName(String adMediationName) {
            mAdInfo.adMediation = adMediationName;
            return this;
        }

        public Builder adMediationUnitId(String adMediationUnitId) {
            mAdInfo.adMediationUnitId = adMediationUnitId;
            return this;
        }

        public Builder adPresenterStr(String adPresenterStr) {
            mAdInfo.adPresenterStr = adPresenterStr;
            return this;
        }

        public Builder ecpmPrecision(String ecpmPrecision) {
            mAdInfo.ecpmPrecision = ecpmPrecision;
            return this;
        }

        public Builder ecpm(double ecpm){
            mAdInfo.ecpm = ecpm;
            return this;
        }

        public Builder revenue(double revenue) {
            mAdInfo.revenue = revenue;
            return this;
        }

        public Builder scene(String scene) {
            mAdInfo.scene = scene;
            return this;
        }

        /**
         * The map is kept by reference, so changes made to it later show up in parameters built
         * afterwards.
         */
        public Builder extra(Map<String, String> extra) {
            mAdInfo.extra = extra;
            return this;
        }

        public ThTrackAdInfo build() {
            return mAdInfo;
        }
    }
}
