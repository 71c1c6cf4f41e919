/*
 * Wires the TRC source into the generic provider interface. The constructor keeps the TRC-specific
 * Params, setCommonParams supplies the region and random number, and init gives TrcHelper an inner
 * callback that reads both. It then forwards onReady with a new TrcRemoteConfigFetcher, and
 * onRefresh, to the host. setCommonParams must be called before init, because init can build a
 * request at once and the region getter dereferences mCommonParams.
 */
package com.welvelix.common.remoteconfig;

import android.content.Context;

import com.welvelix.common.ThLog;
import com.welvelix.common.util.AndroidUtils;
import com.welvelix.common.util.CustomLocaleUtils;

public class TrcRemoteConfigProvider implements AppRemoteConfigProvider {
    private static final ThLog gDebug = ThLog.createCommonLogger("TrcRemoveConfigProvider");
    private RemoteConfigParams mCommonParams;
    private Params mTrcParams;

    public static class Params {
        public String trcId;
        public String internalAppName;
        public int defaultConfigResId;
        public String firstOpenChannel;

        /**
         * internalProductCode is stored as internalAppName, which is later sent as the
         * product_code query value.
         */
        public Params(String trcId, String internalProductCode, int defaultConfigResId, String firstOpenChannel) {
            this.trcId = trcId;
            this.internalAppName = internalProductCode;
            this.defaultConfigResId = defaultConfigResId;
            this.firstOpenChannel = firstOpenChannel;
        }
    }

    public TrcRemoteConfigProvider(Params trcParams) {
        mTrcParams = trcParams;
    }

    @Override
    public void setCommonParams(RemoteConfigParams commonParams) {
        mCommonParams = commonParams;
    }

    @Override
    public void init(Context context, final RemoteConfigProviderInitCallback callback) {
        ThinkRemoteConfigParamCallback paramCallback = new ThinkRemoteConfigParamCallback(context);
        TrcHelper.init(context, paramCallback, new TrcHelper.ThinkRemoteConfigCallback() {
            @Override
            public void onReady() {
                gDebug.d("TRC onReady");
                // A new fetcher is created on each onReady. It holds no state, so every instance
                // reads the same TrcHelper data.
                callback.onReady(new TrcRemoteConfigFetcher());
            }

            @Override
            public void onRefresh() {
                gDebug.d("TRC onRefresh");
                callback.onRefresh();
            }
        });
    }

    /**
     * A non-static inner class, so each getter reads the provider's current mTrcParams and
     * mCommonParams when a request is built.
     */
    private class ThinkRemoteConfigParamCallback implements TrcHelper.InitParamsCallback {

        private Context mAppContext;

        ThinkRemoteConfigParamCallback(Context context) {
            // Only the application context is kept, so this long-lived callback does not hold on
            // to an activity.
            mAppContext = context.getApplicationContext();
        }

        @Override
        public String getProductCode() {
            return mTrcParams.internalAppName;
        }

        @Override
        public String getTrcId() {
            return mTrcParams.trcId;
        }

        @Override
        public int getDefaultConfigResId() {
            return mTrcParams.defaultConfigResId;
        }

        @Override
        public String getInstallChannel() {
            return mTrcParams.firstOpenChannel;
        }

        @Override
        public String getRegion() {
            return mCommonParams.region;
        }

        @Override
        public int getUserRandomNumber() {
            return mCommonParams.randomNumber;
        }

        @Override
        public int getAppVersionCode() {
            AndroidUtils.VersionInfo versionInfo = AndroidUtils.getVersionCode(mAppContext, mAppContext.getPackageName());
            // Falls back to 0 when the package's version info cannot be read.
            return versionInfo != null ? versionInfo.versionCode : 0;
        }

        @Override
        public String getLanguage() {
            return CustomLocaleUtils.getLocale().getLanguage();
        }
    }
}
