/*
 * Shared base for auth page configs. It holds the activity, its application context and the
 * helper, and stores the listener and privacy URL that subclasses read when they build the page.
 * It also supplies two steps that subclasses call from configAuthPage: updateScreenSize fills the
 * dp screen fields that size choices depend on, and initSwitchView builds the cloud-backup
 * checkbox row that is then registered with the helper. release clears what was registered.
 */
package com.welvelix.common.ui.umenglogin.config;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.welvelix.common.ui.umenglogin.AppUtils;
import com.welvelix.common.ui.umenglogin.Constant;
import com.welvelix.common.ui.umenglogin.R;
import com.welvelix.common.ui.umenglogin.callback.OnCloudEnabledListener;
import com.umeng.umverify.UMVerifyHelper;

/**
 * 统一配置抽象类，方法、变量、常量
 * 可根据需求修改此类
 */
public abstract class BaseUIConfig implements AuthPageConfig {

    /**
     * Factory keyed on UI type. Only DIALOG_PORT yields a config and every other type returns
     * null, so callers must check the result.
     */
    public static AuthPageConfig init(Constant.UI_TYPE type, final Activity activity, UMVerifyHelper umVerifyHelper) {
        AuthPageConfig result = null;
        if (type == Constant.UI_TYPE.DIALOG_PORT) {
            result = new DialogPortConfig(activity, umVerifyHelper);
        }
        return result;
    }

    protected OnCloudEnabledListener mOnCloudEnabledListener;

    protected String mPrivacyPolicyUrl;

    @Override
    public void setOnCloudEnabledListener(OnCloudEnabledListener onCloudEnabledListener) {
        mOnCloudEnabledListener = onCloudEnabledListener;
    }

    @Override
    public void setPrivacyPolicyUrl(String url) {
        mPrivacyPolicyUrl = url;
    }


    /**
     * Application context from the constructor, used for inflation, resources and window metrics.
     * mActivity is kept for its display rotation and its requested orientation.
     */
    public Context mContext;
    public Activity mActivity;
    public UMVerifyHelper mAuthHelper;
    /**
     * Screen size in dp, which stays zero until updateScreenSize runs. Width and height are
     * swapped for rotations of 90 and 270.
     */
    public int mScreenWidthDp;
    public int mScreenHeightDp;

    /**
     * Inflates the checkbox row and keeps it for getCloudCheckBoxLayout. Every check change is
     * forwarded to the listener set through setOnCloudEnabledListener. marginTop is in dp and is
     * converted to pixels, and the row is centred horizontally.
     */
    protected View initSwitchView(int marginTop) {
        mCloudCheckBoxLayout = LayoutInflater.from(mContext).inflate(R.layout.view_checkbox_container, null);
        CheckBox checkBox = mCloudCheckBoxLayout.findViewById(R.id.cb_enable_cloud);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mOnCloudEnabledListener.onCloudEnabled(isChecked);
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, AppUtils.dp2px(mContext, marginTop), 0, 0);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        mCloudCheckBoxLayout.setLayoutParams(params);
        return mCloudCheckBoxLayout;
    }

    private View mCloudCheckBoxLayout;

    @Override
    public View getCloudCheckBoxLayout() {
        return mCloudCheckBoxLayout;
    }


    /**
     * An explicit landscape or portrait request overrides the display's real rotation. BEHIND is
     * first replaced by the activity's requested orientation, and any other value keeps the real
     * rotation. For example, a 393 x 851 dp reading with SENSOR_LANDSCAPE maps to ROTATION_90,
     * which gives width 851 and height 393.
     */
    protected void updateScreenSize(int screenOrientation) {
        int heightDp = AppUtils.px2dp(mContext, AppUtils.getPhoneHeightPixels(mContext));
        int widthDp = AppUtils.px2dp(mContext, AppUtils.getPhoneWidthPixels(mContext));
        int orientation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_BEHIND) {
            screenOrientation = mActivity.getRequestedOrientation();
        }
        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
            orientation = Surface.ROTATION_90;
        } else if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT) {
            orientation = Surface.ROTATION_0;
        }
        switch (orientation) {
            case Surface.ROTATION_0:
                //竖屏，不用调整高宽
                mScreenWidthDp = widthDp;
                mScreenHeightDp = heightDp;
                break;
            case Surface.ROTATION_90:
                mScreenWidthDp = heightDp;
                mScreenHeightDp = widthDp;
                break;
            case Surface.ROTATION_180:
                mScreenWidthDp = widthDp;
                mScreenHeightDp = heightDp;
                break;
            case Surface.ROTATION_270:
                mScreenWidthDp = heightDp;
                mScreenHeightDp = widthDp;
                break;
            // An unexpected rotation leaves the earlier values in place.
            default:
                break;

        }
    }

    public BaseUIConfig(Activity activity, UMVerifyHelper umVerifyHelper) {
        this.mActivity = activity;
        this.mContext = activity.getApplicationContext();
        mAuthHelper = umVerifyHelper;
    }

    /**
     * Clears both helper listeners and the custom view and XML layouts that configAuthPage
     * registers.
     */
    @Override
    public void release() {
        //销毁监听
        mAuthHelper.setAuthListener(null);
        //销毁点击事件
        mAuthHelper.setUIClickListener(null);
        //弹窗销毁自定义view布局
        mAuthHelper.removeAuthRegisterViewConfig();
        //弹窗销毁自定义xml布局
        mAuthHelper.removeAuthRegisterXmlConfig();
    }

    @Override
    public void onResume() {

    }
}
