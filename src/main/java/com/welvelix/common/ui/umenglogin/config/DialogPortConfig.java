/*
 * Builds the one-click login page as a portrait dialog. configAuthPage first clears earlier custom
 * registrations, then measures the screen in dp and picks one of two size tiers from it. The tier
 * sets the dialog size, the checkbox position and the vertical offsets of the logo, number, slogan
 * and button. It then registers the checkbox row and a close-button layout, fills the UI builder
 * with the privacy link, carrier slogan and styling, and hands the built config to the helper.
 */
package com.welvelix.common.ui.umenglogin.config;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

import com.welvelix.common.ui.umenglogin.R;
import com.umeng.umverify.UMVerifyHelper;
import com.umeng.umverify.view.UMAbstractPnsViewDelegate;
import com.umeng.umverify.view.UMAuthRegisterViewConfig;
import com.umeng.umverify.view.UMAuthRegisterXmlConfig;
import com.umeng.umverify.view.UMAuthUIConfig;

/**
 * 弹窗自定义授权页UI
 */
public class DialogPortConfig extends BaseUIConfig {


    public DialogPortConfig(Activity activity, UMVerifyHelper umVerifyHelper) {
        super(activity, umVerifyHelper);
    }

    @Override
    public void configAuthPage() {
        UMAuthUIConfig.Builder builder = new UMAuthUIConfig.Builder();

        /**
         * 一键登录UI配置
         */

        mAuthHelper.removeAuthRegisterXmlConfig();
        // Removes the views and layouts registered by any earlier call before the new ones are
        // added below.
        mAuthHelper.removeAuthRegisterViewConfig();
        int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        // On API level 26 exactly, BEHIND is used instead. updateScreenSize then reads the
        // activity's requested orientation, and the builder receives BEHIND.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
        }
        updateScreenSize(screenOrientation);
        // The width tier splits at 380 dp and the height tier at 700 dp. A 393 x 851 dp screen
        // gets a 320 x 480 dialog, and a 360 x 640 screen gets 288 x 360.
        final int dialogWidth = mScreenWidthDp >= 380 ? 320 : 288;

        // The checkbox row's top margin follows the same 700 dp tier: 328 dp on tall screens and
        // 187 dp otherwise.
        final int dialogHeight = mScreenHeightDp >= 700 ? 480 : 360;


        // 0: 添加到授权页主体区域
        mAuthHelper.addAuthRegistViewConfig("switch_msg", new UMAuthRegisterViewConfig.Builder()
                .setView(initSwitchView(mScreenHeightDp >= 700 ? 328 : 187)).setRootViewId(0).build());

        // Adds the custom action bar layout, whose close button dismisses the login page through
        // the helper.
        mAuthHelper.addAuthRegisterXmlConfig(new UMAuthRegisterXmlConfig.Builder()
                .setLayout(R.layout.custom_port_dialog_action_bar, new UMAbstractPnsViewDelegate() {
                    @Override
                    public void onViewCreated(View view) {

                        //点击事件
                        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mAuthHelper.quitLoginPage();
                            }
                        });
                    }
                })
                .build());

        // Maps the helper's carrier code to a localized name for the slogan. A null or
        // unrecognized code falls back to the generic string resource.
        String curCarrierName = mAuthHelper.getCurrentCarrierName();
        String carrierName = "CMCC".equals(curCarrierName) ? mContext.getString(R.string.china_cmcc)
                : "CUCC".equals(curCarrierName) ? mContext.getString(R.string.china_cucc)
                : "CTCC".equals(curCarrierName) ? mContext.getString(R.string.china_ctcc)
                : mContext.getString(R.string.umeng_plus);

        // mPrivacyPolicyUrl is read here, so a URL set after this call is not applied. The login
        // button is 30 dp narrower than the dialog, for example 290 dp in a 320 dp dialog.
        builder.setAppPrivacyOne(mContext.getString(R.string.gallery_vault_privacy_policy), mPrivacyPolicyUrl)
                .setAppPrivacyColor(Color.parseColor("#8D8D8D"), Color.parseColor("#57A3FF"))
                //隐私条款复选框默认不勾选
                .setPrivacyState(false)
                .setCheckboxHidden(false)
                //隐藏导航栏
                .setNavHidden(true)
                //一键login页面全局隐藏切换其他账号
                .setSwitchAccHidden(true)
                //授权页面左上角返回是否隐藏
                .setNavReturnHidden(true)
                //弹窗不置于底部
                .setDialogBottom(false)
                //顶部导航栏背景色
                .setNavColor(0)
                //协议页面导航栏背景色
                .setWebNavColor(Color.BLUE)
                //授权页面logo图片
                .setLogoImgPath("icon_big")
                //号码字体大小
                .setNumberSize(17)
                .setSloganText(mContext.getString(R.string.service_provider, carrierName))
                .setSloganTextSize(11)
                //登录按钮宽度
                .setLogBtnWidth(dialogWidth - 30)
                //设置一键登录按钮的左右边距
                .setLogBtnMarginLeftAndRight(24)
                //设置一键登录按钮的文字大小
                .setLogBtnTextSize(16)
                //设置一键登录按钮的文字
                .setLogBtnText(mContext.getString(R.string.phone_number_one_click_login))
                //一键登录按钮图片
                .setLogBtnBackgroundPath("login_btn_bg")
                //不隐藏一键登录按钮的提示
                .setLogBtnToastHidden(false)
                //授权页背景图
                .setPageBackgroundPath("dialog_page_background")
                //授权页弹出方式
                .setAuthPageActIn("in_activity", "out_activity")
                .setAuthPageActOut("in_activity", "out_activity")
                //隐私条款其他运营商协议名称的左侧符号
                .setVendorPrivacyPrefix("\u300A")
                //隐私条款其他运营商协议名称的右侧符号
                .setVendorPrivacySuffix("\u300B")
                //Set dialog layout width，Unit dp.
                .setDialogWidth(dialogWidth)
                //Set dialog layout Height，Unit dp.
                .setDialogHeight(dialogHeight)
                .setScreenOrientation(screenOrientation);
        // Short screens get a compact stack: the 56 dp logo at 14 ends at 70, then come the number
        // at 84, the slogan at 112 and a 30 dp button at 140. Tall screens use a logo ending at 40
        // + 80 = 120, then 136, 175 and a 40 dp button at 214.
        if (mScreenHeightDp < 700) {
            builder.setLogoOffsetY(14)
                    .setLogoWidth(56)
                    .setLogoHeight(56)
                    .setNumFieldOffsetY(84)
                    .setSloganOffsetY(112)
                    .setLogBtnOffsetY(140)
                    .setLogBtnHeight(30)
                    .setPrivacyOffsetY_B(6);
        } else {
            builder.setLogoOffsetY(40)
                    .setLogoWidth(80)
                    .setLogoHeight(80)
                    .setNumFieldOffsetY(136)
                    .setSloganOffsetY(175)
                    .setLogBtnOffsetY(214)
                    .setLogBtnHeight(40)
                    .setPrivacyOffsetY_B(20);
        }
        // The builder settings take effect only once the created config is passed to the helper
        // here.
        mAuthHelper.setAuthUIConfig(builder.create());
    }
}
