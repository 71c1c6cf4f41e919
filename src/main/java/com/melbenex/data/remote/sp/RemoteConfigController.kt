/*
 * Reads feature flags, payment settings and preview durations from a shared remote-config
 * controller, and starts that controller with app, region, channel and install details. refresh
 * sets things up: it picks an app name and an optional bundled debug resource, switches the API to
 * its China endpoint, then initializes the controller, whose ready and refresh callbacks both
 * report true to the caller. The getters all read through mRemoteConfig. Most read the "app"
 * namespace and, when the remote-config debug flag is set, put "test_" in front of the key.
 * Missing values fall back to false, 0 or an empty string unless a getter passes its own default.
 */
package com.melbenex.data.remote.sp

import android.util.Log
import com.melbenex.MainApplication
import com.melbenex.R
import com.melbenex.data.local.sp.GlobalConfigController
import com.melbenex.util.ChannelController
import com.melbenex.util.CommonUtils
import com.welvelix.common.remoteconfig.AppRemoteConfigController
import com.welvelix.common.remoteconfig.AppRemoteConfigInitCallback
import com.welvelix.common.remoteconfig.RemoteConfigParams
import com.welvelix.common.remoteconfig.TrcApi
import com.welvelix.common.remoteconfig.TrcRemoteConfigProvider
import org.json.JSONObject

object RemoteConfigController {
    /**
     * Fetched once, when the object is first used. Every getter reads through this reference,
     * while refresh calls getInstance() again for init.
     */
    private val mRemoteConfig =
        AppRemoteConfigController.getInstance()

    /**
     * block may run more than once, because onReady and onRefresh both call it with true. No shown
     * path calls it with false, so callers should treat each call as "values available or
     * updated", not as a single completion signal.
     */
    fun refresh(block: (Boolean) -> Unit) {
        // 本地调试时使用 debug 配置
        var app = "melbenex"
        // Local debug wins over the test flag. With neither flag set, the app name stays
        // "melbenex".
        if (GlobalConfigController.isTrcLocalDebugEnabled) {
            app = "melbenex_debug";
        } else if (GlobalConfigController.isTrcTestEnabled) {
            app = "melbenex";
        }
        // The params are, in order: app name, "GalleryVault", a raw resource id and the first-open
        // channel name. The bundled china_trc_debug resource is passed only under local debug;
        // otherwise the id is 0.
        val trcRemoteConfigProvider = TrcRemoteConfigProvider(
            TrcRemoteConfigProvider.Params(
                app, "GalleryVault",
                if (GlobalConfigController.isTrcLocalDebugEnabled) R.raw.china_trc_debug else 0,
                ChannelController.getFirstOpenChannel(MainApplication.application).name)
        )

        // Called before init, so the URL choice is already in place when init runs.
        TrcApi.setUseChinaUrl(true)

        // These targeting values go to init: user random number, region, build channel, first-open
        // channel, install time and fresh-install version code. All are read at call time from the
        // global config and channel helpers.
        val params = RemoteConfigParams(
            GlobalConfigController.userRandomNumber,
            CommonUtils.getRegion(MainApplication.application),
            ChannelController.getBuildChannel().name,
            ChannelController.getFirstOpenChannel(MainApplication.application).name,
            GlobalConfigController.installTime,
            GlobalConfigController.freshInstallVersionCode
        )

        AppRemoteConfigController.getInstance()
            .init(MainApplication.application, trcRemoteConfigProvider, params, object :
                AppRemoteConfigInitCallback {
                override fun onReady() {
                    Log.d("RemoteConfigController", "Remote Config onReady")
                    block(true)
                }

                override fun onRefresh() {
                    Log.d("RemoteConfigController", "Remote Config onRefresh")
                    block(true)
                }
            })
    }

    /**
     * Reads the "com" namespace, not "app", under key com_FrcVersion. In debug mode the key
     * becomes test_com_FrcVersion. Returns 0 when the key is absent.
     */
    fun getFrcVersion(): Long {
        return if (GlobalConfigController.isRemoteConfigDebug) {
            mRemoteConfig.getLong("com", TEST_KEY_PREFIX + KEY_FRC_VERSION, 0L)
        } else {
            mRemoteConfig.getLong("com", KEY_FRC_VERSION, 0L)
        }
    }

    fun getSubscriptionProducts(): String {
        return getString(KEY_SUBSCRIPTION_PRODUCTS)
    }

    fun getPlayIabProductItems(): String {
        return getString(KEY_PLAY_IAB_PRODUCT_ITEMS)
    }

    /**
     * @return 3rdPartyPayNotLoginEnabled，默认：false
     * true，表示支持非登录状态下支持第三方支付（支付宝、微信支付）
     * false，表示不支持非登录状态下支持第三方支付（支付宝、微信支付）
     */
    fun is3rdPartyPayNotLoginEnabled(): Boolean {
        return getBoolean(KEY_3RD_PARTY_PAY_NOT_LOGIN_ENABLED)
    }

    /**
     * TRC的PlaySubsNotLoginEnabled，默认：false
     * true，表示支持非登录状态下使用Google Play Billing订阅
     * false，表示不支持非登录状态下的Google Play Billing订阅
     */
    fun isPlaySubsNotLoginEnabled(): Boolean {
        return getBoolean(KEY_PLAY_SUBS_NOT_LOGIN_ENABLED)
    }

    /**
     * TRC的PlayInappNotLoginEnabled，默认：false，
     * true，表示支持非登录状态下使用Google Play Billing支持应用内支付，
     * false，表示不支持非登录状态下的Google Play Billing应用内支付 。
     */
    fun isPlayInAppNotLoginEnabled(): Boolean {
        return getBoolean(KEY_PLAY_INAPP_NOT_LOGIN_ENABLED)
    }

    /**
     * TRC的ShouldDisableFreeTrialIfEverDowngraded，默认：false, true，表示一旦降级，后续均不可以使用免费试用功能
     */
    fun isShouldDisableFreeTrialIfEverDowngraded(): Boolean {
        return getBoolean(KEY_SHOULD_DISABLE_FREE_TRIAL_IF_EVER_DOWNGRADED)
    }

    /**
     * TRC的FreeTrialEnabled，默认：false
     */
    fun isFreeTrialEnabled(): Boolean {
        return getBoolean(KEY_FREE_TRIAL_ENABLED)
    }

    /**
     * TRC是PlayIabFreeTrialEnabled，默认：false，
     * true，表示主要控制Google Play Billing支持免费试用，用于免费试用信息显示。
     * false，表示不支持Google Play Billing免费试用。
     */
    fun isPlayIabFreeTrialEnabled(): Boolean {
        return getBoolean(KEY_PLAY_IAB_FREE_TRIAL_ENABLED)
    }

    /**
     * TRC是ShowPlayIabTrialTipEnabled，默认：false，
     * true，,表示是否需要对用户显示GooglePlay渠道用户的免费试用开通优惠活动
     * false，表示不需要
     */
    fun isShowPlayIabFreeTrialTipEnabled(): Boolean {
        return getBoolean(KEY_SHOW_PLAY_IAB_FREE_TRIAL_TIP_ENABLED)
    }

    /**
     * 最小打开应用多少次才可以弹出付费页面，默认：0
     */
    fun getShowPlayIabTrialTipMinOpenCount(): Long {
        return getLong(KEY_SHOW_PLAY_IAB_TRIAL_TIP_MIN_OPEN_COUNT)
    }

    /**
     * 给用户弹去广免费试用的最大次数，默认：0
     */
    fun getShowPlayIabTrialTipMaxShowTimes(): Long {
        return getLong(KEY_SHOW_PLAY_IAB_TRIAL_TIP_MAX_SHOW_TIMES)
    }

    /**
     * 最小间隔打开几次应用才可以弹出付费页面，默认：0
     */
    fun getShowPlayIabTrialPageOpenCountInterval(): Long {
        return getLong(KEY_SHOW_PLAY_IAB_TRIAL_OPEN_COUNT_INTERVAL)
    }

    /**
     * TRC的FreshDeskFeedbackEnabled，默认：false
     */
    fun isFreshdeskFeedbackEnabled(): Boolean {
        return getBoolean(KEY_FRESHDESK_FEEDBACK_ENABLED)
    }

    /**
     * TRC的basicOperationWithoutPro，默认：false
     */
    fun getBasicOperationWithoutFree(): Boolean = getBoolean(KEY_BASIC_OPERATION_WITHOUT_PRO)


    /**
     * Reads supportFreeTrial, a different key from the FreeTrialEnabled key read by
     * isFreeTrialEnabled, so the two flags can hold different values.
     */
    fun getSupportFreeTrial(): Boolean {
        return getBoolean(KEY_SUPPORT_FREE_TRIAL)
    }

    fun isGetIabProductItemsFromRemoteConfigEnabled(): Boolean {
        return getBoolean(KEY_IS_GET_IAB_PRODUCT_ITEMS_FROM_REMOTE_CONFIG_ENABLED)
    }

    fun getCampaignName(): String {
        return getString(KEY_CAMPAIGN_NAME)
    }

    fun isEnableWechatContractPay(): Boolean {
        return getBoolean(KEY_ENABLE_WECHAT_CONTRACT_PAY)
    }

    fun isPreviewFileWithoutProEnabled(): Boolean {
        return getBoolean(KEY_PREVIEW_FILE_WITHOUT_PRO_ENABLED)
    }

    /**
     * Unlike the getBoolean helper, this never adds the debug "test_" prefix and defaults to true,
     * so force_pro_enabled counts as on when the key is not set.
     */
    fun isForceProEnabled(): Boolean {
        return mRemoteConfig.getBooleanWithYesOrNo(PREFIX_APP, KEY_FORCE_PRO_ENABLED, true);
    }

    /**
     * Passes the caller's default through instead of the empty string used by getString. In debug
     * mode the "test_" prefix applies here too.
     */
    fun getAccountApiBaseUrl(defaultValue: String): String {
        return getString(KEY_ACCOUNT_API_BASE_URL, defaultValue)
    }

    /**
     * Reads the "gv" namespace without the debug prefix. Returns null when no JSON object comes
     * back; otherwise it unwraps the org.json object.
     */
    fun getWeChatContractPayProductInfoJson(): JSONObject? {
        return AppRemoteConfigController.getInstance().getJsonObject(PREFIX_FR, KEY_WECHAT_CONTRACT_PAY_PRODUCT_INFO_JSON, null)?.rawJSONObject
    }

    /**
     * 视频试看时长，额外加 200
     */
    fun getVideoPreviewDuration() : Long{
        // 200 is added after the lookup, so an unset key yields 200 and a configured period of
        // 3000 yields 3200. The unit is whatever getTimePeriod returns.
        return getTimePeriod(KEY_VIDEO_PREVIEW_DURATION) + 200
    }

    /**
     * 音频试看时长，额外加 200
     */
    fun getAudioPreviewDuration() : Long{
        // Follows the same rule as the video duration, under its own key audioPreviewDuration.
        return getTimePeriod(KEY_AUDIO_PREVIEW_DURATION) + 200
    }

    /**
     * Serves both preview durations. Reads the "app" namespace with a default of 0 and adds
     * "test_" in debug mode.
     */
    private fun getTimePeriod(key: String): Long {
        return if (GlobalConfigController.isRemoteConfigDebug) {
            mRemoteConfig.getTimePeriod(PREFIX_APP, TEST_KEY_PREFIX + key, 0)
        } else {
            mRemoteConfig.getTimePeriod(PREFIX_APP, key, 0)
        }
    }

    private fun getLong(key: String): Long {
        return if (GlobalConfigController.isRemoteConfigDebug) {
            // The literal "test_" equals TEST_KEY_PREFIX, so this follows the same debug naming as
            // the other getters.
            mRemoteConfig.getLong(PREFIX_APP, "test_$key", 0L)
        } else {
            mRemoteConfig.getLong(PREFIX_APP, key, 0L)
        }
    }

    /**
     * Every Boolean getter except isForceProEnabled goes through this helper, so an unset or
     * missing flag reads as false.
     */
    private fun getBoolean(key: String): Boolean {
        return if (GlobalConfigController.isRemoteConfigDebug) {
            mRemoteConfig.getBooleanWithYesOrNo(PREFIX_APP, TEST_KEY_PREFIX + key, false)
        } else {
            mRemoteConfig.getBooleanWithYesOrNo(PREFIX_APP, key, false)
        }
    }

    /**
     * The empty string is the default unless the caller passes one; only getAccountApiBaseUrl
     * does.
     */
    private fun getString(key: String, defaultValue: String = ""): String {
        return if (GlobalConfigController.isRemoteConfigDebug) {
            mRemoteConfig.getString(PREFIX_APP, TEST_KEY_PREFIX + key, defaultValue)
        } else {
            mRemoteConfig.getString(PREFIX_APP, key, defaultValue)
        }
    }

    /**
     * These namespace names are the first argument of each lookup. PREFIX_FR is used only for the
     * WeChat product JSON, and PREFIX_APP by every other getter except getFrcVersion.
     */
    private const val PREFIX_FR = "gv"
    private const val PREFIX_COM = "com"
    private const val PREFIX_APP = "app"

    /**
     * Keys are passed exactly as written. In debug mode, keys read through the private helpers or
     * getFrcVersion get "test_" in front, so FreeTrialEnabled becomes test_FreeTrialEnabled. Keys
     * read directly, such as force_pro_enabled and WeChatContractPayProductInfoJson, never get the
     * prefix.
     */
    private const val KEY_FRC_VERSION = "com_FrcVersion"
    private const val KEY_SUBSCRIPTION_PRODUCTS = "subscriptionProducts"
    private const val KEY_PLAY_IAB_PRODUCT_ITEMS = "playIabProductItems"
    private const val KEY_AUDIO_PREVIEW_DURATION = "audioPreviewDuration"
    private const val KEY_VIDEO_PREVIEW_DURATION = "videoPreviewDuration"
    private const val KEY_BASIC_OPERATION_WITHOUT_PRO = "basicOperationWithoutPro"
    private const val KEY_SUPPORT_FREE_TRIAL = "supportFreeTrial"
    private const val KEY_IS_GET_IAB_PRODUCT_ITEMS_FROM_REMOTE_CONFIG_ENABLED =
        "IsGetIabProductItemsFromRemoteConfigEnabled"
    private const val KEY_CAMPAIGN_NAME = "campaignName"
    private const val KEY_ENABLE_WECHAT_CONTRACT_PAY = "EnableWechatContractPay"
    private const val KEY_3RD_PARTY_PAY_NOT_LOGIN_ENABLED = "3rdPartyPayNotLoginEnabled"
    private const val KEY_PLAY_SUBS_NOT_LOGIN_ENABLED = "PlaySubsNotLoginEnabled"
    private const val KEY_PLAY_INAPP_NOT_LOGIN_ENABLED = "PlayInappNotLoginEnabled"
    private const val KEY_SHOULD_DISABLE_FREE_TRIAL_IF_EVER_DOWNGRADED =
        "ShouldDisableFreeTrialIfEverDowngraded"
    private const val KEY_FREE_TRIAL_ENABLED = "FreeTrialEnabled"
    private const val KEY_PLAY_IAB_FREE_TRIAL_ENABLED = "PlayIabFreeTrialEnabled"
    private const val KEY_SHOW_PLAY_IAB_FREE_TRIAL_TIP_ENABLED = "ShowPlayIabTrialTipEnabled"
    private const val KEY_SHOW_PLAY_IAB_TRIAL_TIP_MIN_OPEN_COUNT = "ShowPlayIabTrialTipMinOpenCount"
    private const val KEY_SHOW_PLAY_IAB_TRIAL_TIP_MAX_SHOW_TIMES =
        "ShowPlayIabTrialTipMinMaxShowTimes"
    private const val KEY_SHOW_PLAY_IAB_TRIAL_OPEN_COUNT_INTERVAL =
        "ShowPlayIabTrialTipOpenCountInterval"
    private const val KEY_FRESHDESK_FEEDBACK_ENABLED = "FreshDeskFeedbackEnabled"
    private const val KEY_ACCOUNT_API_BASE_URL = "CampaignName"
    private const val KEY_PREVIEW_FILE_WITHOUT_PRO_ENABLED = "preview_file_without_pro_enabled"
    private const val KEY_FORCE_PRO_ENABLED = "force_pro_enabled"
    private const val KEY_WECHAT_CONTRACT_PAY_PRODUCT_INFO_JSON = "WeChatContractPayProductInfoJson"
    /**
     * getLong also writes this prefix as the literal "test_", so changing the value here alone
     * leaves getLong on the old prefix.
     */
    private const val TEST_KEY_PREFIX = "test_"
}
