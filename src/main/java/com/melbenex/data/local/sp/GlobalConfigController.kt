/*
 * Keeps app-wide settings and counters in one private SharedPreferences file and exposes each one
 * as a Kotlin property: the getter reads a key with a fixed default, and the setter writes it back
 * with an asynchronous apply. The object opens the file lazily from MainApplication.application on
 * the first property access, so that application instance must exist before any read or write.
 * Most properties map one key to one value. isFreshInstall is derived from versionCode, channelId
 * takes its default from the build channel, and isPro reads remote config while its setter also
 * updates isDowngrade. Related values are written one edit at a time, never in a shared
 * transaction.
 */
package com.melbenex.data.local.sp

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.melbenex.MainApplication
import com.melbenex.data.remote.sp.RemoteConfigController
import com.melbenex.feature.purchase.payment.ThinkLicenseController
import com.melbenex.util.ChannelController

/**
 * A Kotlin object, so there is one instance per process and every caller shares the same
 * preference file and lazy fields.
 */
object GlobalConfigController {
    /**
     * This file name and every key string below are what is stored on disk, so renaming one makes
     * earlier stored values unreachable and the property falls back to its default.
     */
    private const val SP_NAME = "global_config"
    private const val KEY_BEGIN_TO_USE = "began_to_us"
    private const val KEY_ALLOW_TO_COLLECT_DATA = "allow_to_collect_data"
    private const val KEY_SEND_CAMPAIGN = "send_campaign"

    private const val KEY_HAS_SHOWN_LICENSE_UPGRADE = "has_shown_license_upgrade"
    private const val KEY_IS_PRO = "is_pro"
    private const val KEY_IS_DOWNGRADE = "is_downgrade"
    private const val KEY_IS_START_PRO_UPGRADE_FIRSTLY = "is_start_pro_upgrade_firstly"
    private const val KEY_IS_TRC_LOCAL_DEBUG_ENABLED = "is_trc_local_debug_enabled"
    private const val KEY_IS_TRC_TEST_ENABLED = "is_trc_test_enabled"
    private const val KEY_REMOTE_CONFIG_DEBUG = "remote_config_debug"

    private const val KEY_ACTIVE_TIME_MS = "ActiveTimeMS"
    private const val KEY_HIDE_ICON = "HideIcon"

    private const val KEY_VERSION_CODE = "version_code"
    private const val KEY_LAST_VERSION_CODE = "last_version_code"
    private const val KEY_FRESH_INSTALL_VERSION_CODE = "fresh_install_version_code"
    private const val KEY_INSTALL_TIME = "install_time"
    private const val KEY_FAKE_REGION = "fake_region"

    private const val KEY_CHANNEL_ID = "channel_id"

    private const val KEY_IS_USE_STAGING_SERVER = "is_use_staging_server"
    private const val KEY_IS_FORCE_3RD_PARTY_PAY_NOT_LOGIN_ENABLED = "force_3rd_party_pay_not_login_enabled"
    private const val KEY_IS_FORCE_PLAY_SUBS_NOT_LOGIN_ENABLED = "force_play_subs_not_login_enabled"
    private const val KEY_IS_FORCE_PLAY_INAPP_NOT_LOGIN_ENABLED = "force_play_inapp_not_login_enabled"

    private const val KEY_SETTING_CHANGED = "setting_changed"

    private const val KEY_LATEST_PUSH_MESSAGE = "latest_push_message"

    private const val KEY_SHOULD_QUERY_EMAIL_LICENSE_STATUS = "should_query_email_license_status"
    private const val KEY_SHOULD_QUERY_PHONE_LICENSE_STATUS = "should_query_phone_license_status"
    private const val KEY_REFRESH_LICENSE_TIMESTAMP = "refresh_license_timestamp"

    private const val KEY_PREFER_GOOGLE_LOGIN = "prefer_google_login"

    private const val KEY_DEBUG_ENABLED = "debug_enabled"

    private const val KEY_PURCHASED_PRODUCT_IDS = "purchased_product_ids"

    private const val KEY_USER_RANDOM_NUMBER = "user_random_number"

    private const val KEY_USING_PHONE_FOR_RECOVERY = "key_using_phone_for_recovery"

    private const val KEY_ENABLE_CLOUD_SYNC_TIP_NEVER_SHOW = "enable_cloud_sync_tip_never_show"

    private const val KEY_ENABLE_DISCOVERY_GAME = "enable_discovery_game"

    private const val KEY_ENABLE_NEWS_TAB = "enable_news_tab"

    private const val KEY_LAUNCH_TIMES = "launch_times"

    private const val KEY_NAVIGATION_FINISH_TIME = "navigation_finish_time"

    private const val KEY_IS_COLLECT_LOG_ENABLED = "is_collect_log_enabled"

    private const val KEY_FILE_RECOVERY_FOLDER = "file_recovery_folder"

    private const val KEY_FORCE_SDCARD_FILE_FOLDER_NOT_WRITABLE = "force_sdcard_file_folder_not_writable"

    private const val KEY_IS_PERIOD_ANALYZE_LOG_ENABLED = "period_analyze_log_enabled"

    private const val KEY_TIMES_OF_SHOW_FREE_IAB_TRIAL_PAGE = "times_of_show_free_iab_trial_page"
    private const val KEY_OPEN_COUNT_OF_LAST_NEGATIVE_CHOICE_OF_FREE_IAB_TRIAL_PAGE = "open_count_of_last_negative_choice_of_free_iab_trial_page"

    private const val KEY_WECHAT_CONTRACT_PAY_TIMEOUT = "wechat_contract_pay_timeout"

    private const val KEY_IS_AGREE_PRIVACY_POLICY = "is_agree_privacy_policy"
    private const val KEY_AGREE_CHINA_PRIVACY_POLICY = "agree_china_policy"

    private const val KEY_RATE_NEVER_SHOW = "rate_never_show"
    private const val KEY_START_USE_TIME = "start_use_time"

    /**
     * Opened on first access rather than when the object loads. The default synchronized mode of
     * lazy makes concurrent first callers get the same instance, and MODE_PRIVATE keeps the file
     * private to this app.
     */
    private val mSp: SharedPreferences by lazy {
        MainApplication.application.getSharedPreferences(
            SP_NAME,
            Context.MODE_PRIVATE
        )
    }

    private val mThinkLicenseController: ThinkLicenseController by lazy {
        ThinkLicenseController.getInstance(
            MainApplication.application
        )
    }

    /**
     * Defaults to false, so an install that has never written this key reports no agreement until
     * the setter stores true.
     */
    var isAgreePrivacyPolicy:Boolean
        get() = mSp.getBoolean(KEY_IS_AGREE_PRIVACY_POLICY, false)
        set(value) {
            // The androidx edit block creates an editor, runs the lambda and calls apply(). The
            // in-memory value changes at once and the disk write happens in the background without
            // reporting errors, and every setter below works the same way.
            mSp.edit {
                putBoolean(KEY_IS_AGREE_PRIVACY_POLICY, value)
            }
        }

    /**
     * Defaults to true, unlike most flags here, so an unwritten value reads as true until
     * something stores false.
     */
    var isStartProUpgradeFirstly: Boolean
        get() = mSp.getBoolean(KEY_IS_START_PRO_UPGRADE_FIRSTLY, true)
        set(value) {
            mSp.edit {
                putBoolean(KEY_IS_START_PRO_UPGRADE_FIRSTLY, value)
            }
        }

    var isRemoteConfigDebug: Boolean
        get() = mSp.getBoolean(KEY_REMOTE_CONFIG_DEBUG, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_REMOTE_CONFIG_DEBUG, value)
            }
        }
    /**
     * -1 marks a value that was never set, so an absent time can be told apart from a stored 0.
     */
    var startUseTime: Long
        get() = mSp.getLong(KEY_START_USE_TIME, -1L)
        set(value) {
            mSp.edit {
                putLong(KEY_START_USE_TIME, value)
            }
        }

    /**
     * Also defaults to true when the key is absent, so it reads true until a caller writes false.
     */
    var isRateNeverShow: Boolean
        get() = mSp.getBoolean(KEY_RATE_NEVER_SHOW, true)
        set(value) {
            mSp.edit {
                putBoolean(KEY_RATE_NEVER_SHOW, value)
            }
        }

    /**
     * Besides direct writes, the isPro setter changes this flag: it clears the flag when pro is
     * set true and may set it when pro is set false.
     */
    var isDowngrade: Boolean
        get() = mSp.getBoolean(KEY_IS_DOWNGRADE, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_IS_DOWNGRADE, value)
            }
        }

    var isBeginToUse: Boolean
        get() = mSp.getBoolean(KEY_BEGIN_TO_USE, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_BEGIN_TO_USE, value)
            }
        }

    var isAllowToCollectData: Boolean
        get() = mSp.getBoolean(KEY_ALLOW_TO_COLLECT_DATA, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_ALLOW_TO_COLLECT_DATA, value)
            }
        }

    var isSendCampaign: Boolean
        get() = mSp.getBoolean(KEY_SEND_CAMPAIGN, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_SEND_CAMPAIGN, value)
            }

        }

    var isHasShownLicenseUpgrade: Boolean
        get() = mSp.getBoolean(KEY_HAS_SHOWN_LICENSE_UPGRADE, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_HAS_SHOWN_LICENSE_UPGRADE, value)
            }
        }

    /**
     * Reads come from RemoteConfigController.isForceProEnabled() on every access, not from the
     * preference file.
     */
    var isPro: Boolean = false
        get() = RemoteConfigController.isForceProEnabled()
        set(value) {
            // isDowngrade is written first and KEY_IS_PRO second, as two separate edits rather
            // than one atomic write.
            if (value) {
                //if upgrade pro, should reset the flag
                isDowngrade = false
            } else if (isPro && !value) {
                // Reached only when value is false. Here isPro calls the getter, so a downgrade is
                // recorded only while remote config forces pro. Example: force-pro true, then set
                // isPro = false, and isDowngrade becomes true. With force-pro false, isDowngrade
                // keeps its previous value.
                isDowngrade = true
            }
            // An explicit edit().apply(), which behaves like the edit blocks used by the other
            // setters.
            mSp.edit().putBoolean(KEY_IS_PRO, value).apply()
            field = value
        }

    var isTrcLocalDebugEnabled: Boolean
        get() = mSp.getBoolean(KEY_IS_TRC_LOCAL_DEBUG_ENABLED, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_IS_TRC_LOCAL_DEBUG_ENABLED, value)
            }
        }

    var isTrcTestEnabled: Boolean
        get() = mSp.getBoolean(KEY_IS_TRC_TEST_ENABLED, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_IS_TRC_TEST_ENABLED, value)
            }
        }

    /**
     * Reads 0 when never written, and callers cannot tell that apart from a stored 0.
     */
    var installTime: Long
        get() = mSp.getLong(KEY_INSTALL_TIME, 0)
        set(value) {
            mSp.edit {
                putLong(KEY_INSTALL_TIME, value)
            }
        }

    /**
     * Stays 0 until a caller stores the version code seen at fresh install.
     */
    var freshInstallVersionCode: Int
        get() = mSp.getInt(KEY_FRESH_INSTALL_VERSION_CODE, 0)
        set(value) {
            mSp.edit {
                putInt(KEY_FRESH_INSTALL_VERSION_CODE, value)
            }
        }

    var versionCode: Int
        get() = mSp.getInt(KEY_VERSION_CODE, 0)
        set(value) {
            mSp.edit {
                putInt(KEY_VERSION_CODE, value)
            }
        }

    var lastVersionCode: Int
        get() = mSp.getInt(KEY_LAST_VERSION_CODE, 0)
        set(value) {
            mSp.edit {
                putInt(KEY_LAST_VERSION_CODE, value)
            }
        }

    /**
     * Derived, not stored: true whenever versionCode is 0 (its unwritten default) or negative.
     * Example: before anything writes versionCode this is true, and after versionCode is set to
     * 120 it is false.
     */
    val isFreshInstall: Boolean
        get() = versionCode <= 0

    /**
     * 0 also means nothing has been stored yet. Nothing in this object generates or bounds the
     * number.
     */
    var userRandomNumber: Int
        get() = mSp.getInt(KEY_USER_RANDOM_NUMBER, 0)
        set(value) {
            mSp.edit {
                putInt(KEY_USER_RANDOM_NUMBER, value)
            }
        }

    /**
     * Setting null passes null to putString, which SharedPreferences treats as removing the key,
     * so the next read returns null again.
     */
    var fakeRegion: String?
        get() = mSp.getString(KEY_FAKE_REGION, null)
        set(value) {
            mSp.edit {
                putString(KEY_FAKE_REGION, value)
            }
        }

    /**
     * With no stored id, the build channel id is looked up on every read and is not saved. Once a
     * value is written, that stored id is returned from then on instead.
     */
    var channelId: Int
        get() = mSp.getInt(KEY_CHANNEL_ID, ChannelController.getBuildChannel().id)
        set(value) {
            mSp.edit {
                putInt(KEY_CHANNEL_ID, value)
            }
        }

    /**
     * Defaults to false. A never-written install reports the staging server as not in use until
     * this is set true.
     */
    var isUseStagingServer: Boolean
        get() = mSp.getBoolean(KEY_IS_USE_STAGING_SERVER, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_IS_USE_STAGING_SERVER, value)
            }
        }

    var isForce3rdPartyPayNotLoginEnabled:Boolean
        get() = mSp.getBoolean(KEY_IS_FORCE_3RD_PARTY_PAY_NOT_LOGIN_ENABLED, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_IS_FORCE_3RD_PARTY_PAY_NOT_LOGIN_ENABLED, value)
            }
        }

    var isForcePlaySubsNotLoginEnabled:Boolean
        get() = mSp.getBoolean(KEY_IS_FORCE_PLAY_SUBS_NOT_LOGIN_ENABLED, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_IS_FORCE_PLAY_SUBS_NOT_LOGIN_ENABLED, value)
            }
        }

    var isForcePlayInappNotLoginEnabled:Boolean
        get() = mSp.getBoolean(KEY_IS_FORCE_PLAY_INAPP_NOT_LOGIN_ENABLED, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_IS_FORCE_PLAY_INAPP_NOT_LOGIN_ENABLED, value)
            }
        }

    var isSettingChanged: Boolean
        get() = mSp.getBoolean(KEY_SETTING_CHANGED, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_SETTING_CHANGED, value)
            }
        }

    var isHideIcon: Boolean
        get() = mSp.getBoolean(KEY_HIDE_ICON, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_HIDE_ICON, value)
            }
        }

    /**
     * A millisecond value that defaults to 0 when absent.
     */
    var activeTimeMS: Long
        get() = mSp.getLong(KEY_ACTIVE_TIME_MS, 0L)
        set(value) {
            mSp.edit {
                putLong(KEY_ACTIVE_TIME_MS, value)
            }
        }

    /**
     * Null when absent, and writing null clears the key, as with fakeRegion.
     */
    var latestPushMessage: String?
        get() = mSp.getString(KEY_LATEST_PUSH_MESSAGE, null)
        set(value) {
            mSp.edit {
                putString(KEY_LATEST_PUSH_MESSAGE, value)
            }
        }

    var isShouldQueryEmailLicenseStatus: Boolean
        get() = mSp.getBoolean(KEY_SHOULD_QUERY_EMAIL_LICENSE_STATUS, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_SHOULD_QUERY_EMAIL_LICENSE_STATUS, value)
            }
        }

    var isShouldQueryPhoneLicenseStatus: Boolean
        get() = mSp.getBoolean(KEY_SHOULD_QUERY_PHONE_LICENSE_STATUS, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_SHOULD_QUERY_PHONE_LICENSE_STATUS, value)
            }
        }

    var refreshLicenseTimestamp: Long
        get() = mSp.getLong(KEY_REFRESH_LICENSE_TIMESTAMP, 0L)
        set(value) {
            mSp.edit {
                putLong(KEY_REFRESH_LICENSE_TIMESTAMP, value)
            }
        }

    var isPreferGoogleLogin: Boolean
        get() = mSp.getBoolean(KEY_PREFER_GOOGLE_LOGIN, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_PREFER_GOOGLE_LOGIN, value)
            }
        }

    var isDebugEnabled: Boolean
        get() = mSp.getBoolean(KEY_DEBUG_ENABLED, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_DEBUG_ENABLED, value)
            }
        }

    /**
     * Held as one opaque String, so any list format is up to the caller, and null clears the key.
     */
    var purchasedProductIds: String?
        get() = mSp.getString(KEY_PURCHASED_PRODUCT_IDS, null)
        set(value) {
            mSp.edit {
                putString(KEY_PURCHASED_PRODUCT_IDS, value)
            }
        }

    var isUsingPhoneForRecovery:Boolean
        get() = mSp.getBoolean(KEY_USING_PHONE_FOR_RECOVERY,false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_USING_PHONE_FOR_RECOVERY,value)
            }
        }

    var isEnableCloudSyncTipNeverShow: Boolean
        get() = mSp.getBoolean(KEY_ENABLE_CLOUD_SYNC_TIP_NEVER_SHOW, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_ENABLE_CLOUD_SYNC_TIP_NEVER_SHOW, value)
            }
        }

    /**
     * Stored under the enable_discovery_game key, and the boolean is read and written unchanged,
     * with no inversion between the key and the property.
     */
    var isHiddenDiscoveryGame: Boolean
        get() = mSp.getBoolean(KEY_ENABLE_DISCOVERY_GAME, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_ENABLE_DISCOVERY_GAME, value)
            }
        }

    /**
     * Like isHiddenDiscoveryGame, the value under enable_news_tab is returned exactly as stored.
     */
    var isHiddenNewsTab: Boolean
        get() = mSp.getBoolean(KEY_ENABLE_NEWS_TAB, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_ENABLE_NEWS_TAB, value)
            }
        }

    /**
     * A counter with no increment helper, so callers read and then write. Two such sequences
     * running together can lose a count, because nothing here locks between the get and the set.
     */
    var launchTimes: Int
        get() = mSp.getInt(KEY_LAUNCH_TIMES, 0)
        set(value) {
            mSp.edit {
                putInt(KEY_LAUNCH_TIMES, value)
            }
        }

    /**
     * Defaults to 0 when no finish time has been stored.
     */
    var navigationFinishedTime: Long
        get() = mSp.getLong(KEY_NAVIGATION_FINISH_TIME, 0L)
        set(value) {
            mSp.edit {
                putLong(KEY_NAVIGATION_FINISH_TIME, value)
            }
        }

    var isCollectLogEnabled: Boolean
        get() = mSp.getBoolean(KEY_IS_COLLECT_LOG_ENABLED, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_IS_COLLECT_LOG_ENABLED, value)
            }
        }

    /**
     * Backed by KEY_FILE_RECOVERY_FOLDER. It stays null until a path is stored, and setting null
     * clears it again.
     */
    var melbeNexFolder: String?
        get() = mSp.getString(KEY_FILE_RECOVERY_FOLDER, null)
        set(value) {
            mSp.edit {
                putString(KEY_FILE_RECOVERY_FOLDER, value)
            }
        }

    var isForceSdcardFileFolderNotWritable: Boolean
        get() = mSp.getBoolean(KEY_FORCE_SDCARD_FILE_FOLDER_NOT_WRITABLE, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_FORCE_SDCARD_FILE_FOLDER_NOT_WRITABLE, value)
            }
        }

    var isPeriodAnalyzeLogEnabled:Boolean
        get() = mSp.getBoolean(KEY_IS_PERIOD_ANALYZE_LOG_ENABLED, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_IS_PERIOD_ANALYZE_LOG_ENABLED, value)
            }
        }

    var timesOfShowFreeIabTrialPage:Int
        get() = mSp.getInt(KEY_TIMES_OF_SHOW_FREE_IAB_TRIAL_PAGE, 0)
        set(value) {
            mSp.edit {
                putInt(KEY_TIMES_OF_SHOW_FREE_IAB_TRIAL_PAGE, value)
            }
        }

    /**
     * Kept independently of timesOfShowFreeIabTrialPage, and both default to 0, so any relation
     * between the two counts is maintained by callers.
     */
    var openCountOfLastNegativeChoiceOfFreeIabTrialPage:Int
        get() = mSp.getInt(KEY_OPEN_COUNT_OF_LAST_NEGATIVE_CHOICE_OF_FREE_IAB_TRIAL_PAGE,0)
        set(value) {
            mSp.edit {
                putInt(KEY_OPEN_COUNT_OF_LAST_NEGATIVE_CHOICE_OF_FREE_IAB_TRIAL_PAGE, value)
            }
        }

    /**
     * Raw JSON text that is neither parsed nor checked here, so malformed content is returned
     * exactly as it was stored.
     */
    var weChatContractPayTimeoutJson: String?
        get() = mSp.getString(KEY_WECHAT_CONTRACT_PAY_TIMEOUT, null)
        set(value) {
            mSp.edit {
                putString(KEY_WECHAT_CONTRACT_PAY_TIMEOUT, value)
            }
        }

    /**
     * Uses a separate key from isAgreePrivacyPolicy, so setting one never changes the other.
     */
    var isAgreeChinaPrivacyPolicy: Boolean
        get() = mSp.getBoolean(KEY_AGREE_CHINA_PRIVACY_POLICY, false)
        set(value) {
            mSp.edit {
                putBoolean(KEY_AGREE_CHINA_PRIVACY_POLICY,value)
            }
        }
}
