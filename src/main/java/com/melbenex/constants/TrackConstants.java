/*
 * Groups analytics names into four nested interfaces, each extending the matching tracking-library
 * interface, so callers reach both inherited and app-specific keys through one type. Event ids
 * cover purchase flows, license changes, login and UI actions. Parameter keys and values describe
 * those events, and a user property marks pro status.
 */
package com.melbenex.constants;

import com.welvelix.common.track.constants.ThTrackEventId;
import com.welvelix.common.track.constants.ThTrackEventParamKey;
import com.welvelix.common.track.constants.ThTrackEventParamValue;
import com.welvelix.common.track.constants.ThTrackUserPropertyKey;

public interface TrackConstants {

    /**
     * Extends the library's user-property keys, and is_pro is the only key added here.
     */
    interface UserPropertyKey extends ThTrackUserPropertyKey {
        // 高级版
        String IS_PRO = "is_pro";
    }

    /**
     * Keys attached to events, such as where a pro upgrade was started from and which payment
     * method was used.
     */
    interface EventParamKey extends ThTrackEventParamKey {
        // 获取升级源的参数
        String PRO_FEATURE_FROM = "pro_feature_from";

        // 获取支付方式的 key
        String PAY_METHOD = "pay_method";
    }

    /**
     * The subscription and one-time purchase ids come in start, complete and result triples, so a
     * single flow can be followed from launch to outcome.
     */
    interface EventId extends ThTrackEventId {

        // iab 订阅支付
        String IAB_SUBS_PAY_START = "iab_subs_pay_start";
        String IAB_SUBS_PAY_COMPLETE = "iab_subs_pay_complete";
        String IAB_SUBS_PAY_RESULT = "iab_subs_pay_result";

        // 一次性高级版购买
        String IAB_INAPP_PAY_START = "iab_inapp_pay_start";
        String IAB_INAPP_PAY_COMPLETE = "iab_inapp_pay_complete";
        String IAB_INAPP_PAY_RESULT = "iab_inapp_pay_result";

        String PRO_PAY_RESULT = "pro_pay_result";

        /**
         * The string values differ from the constant names: they read license_not_allow and
         * license_allow without the word check, so search by the value rather than the name.
         */
        String PRO_KEY_LICENSE_CHECK_NOT_ALLOW = "pro_key_license_not_allow";
        String PRO_KEY_LICENSE_CHECK_ALLOW = "pro_key_license_allow";

        String IAB_PAY_COMPLETE = "iab_pay_complete";

        // 高级版变更
        String LICENSE_CHANGE = "license_changed";

        String LICENSE_DOWNGRADE_REPURCHASED = "license_downgrade_repurchased";

        // 显示 Pro 购买页面
        String UPGRADE_VIEW = "UpgradeView2";

        // 激活成功
        String UPGRADE_SUCCESS = "UpgradeSuccess2";

        /**
         * Values mix snake_case with CamelCase such as UpgradeView2 and DowngradeDirect, so a
         * value cannot be derived from its constant name.
         */
        String DECRYPT_FILE_FAILED = "decrypt_file_failed";

        String NAVIGATION_ACTION = "navigation_action";

        // 显示协议确认对话框
        String AGREEMENT_DIALOG_SHOW = "agreement_dialog_show";

        // 发送邮箱错误
        String SEND_EMAIL_ERROR = "send_email_error";

        String PHONE_DIRECT_LOGIN_ERROR = "phone_direct_login_error";

        String PHONE_DIRECT_LOGIN_SUCCESS = "phone_direct_login_success";

        String PHONE_DIRECT_LOGIN_SHOW = "phone_direct_login_show";

        // Pro升级 dialog 中的 支付
        String UPGRADE_PRO_PAY_CLICK = "upgrade_pro_pay_click";

        // 邮箱登录的埋点
        String EMAIL_CODE_LOGIN_SUCCESS = "email_code_login_success";

        // Phone Code 登录成功的埋点
        String PHONE_CODE_LOGIN_SUCCESS = "phone_code_login_success";

        String WECHAT_PAY_RESULT = "wechat_pay_result";
        String ALIPAY_PAY_RESULT = "alipay_pay_result";

        // fresh user 设置 email 弹窗埋点
        String FRESH_USER_SET_EMAIL = "fresh_user_set_email_v3";


        String WECHAT_CONTRACT_PAY_RESULT = "wechat_contract_pay_result";


        /**
         * 从Downgrade直接到购买页
         */
        String UPGRADE_SOURCE_DOWNGRADE_DIRECT = "DowngradeDirect";

        String LOGIN_ACCOUNT = "login_account";

        String CLICK_LOGIN_ACCOUNT = "click_login_account";
    }

    /**
     * These are fixed parameter values, and the PURCHASE_FAILED_REASON_ group gives three distinct
     * strings for an already owned item, a cancel and an error.
     */
    interface EventParamValue extends ThTrackEventParamValue {

        // Upgrade
        String PURCHASE_VIEW_UPGRADE_PRO = "from_upgrade_pro";

        // 支付失败理由
        String PURCHASE_FAILED_REASON_ALREADY_OWNED = "already_owned";
        String PURCHASE_FAILED_REASON_CANCEL = "cancel";
        String PURCHASE_FAILED_REASON_ERROR = "error";
    }

}
