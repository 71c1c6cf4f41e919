/*
 * Contract that login page configs follow. Callers set the listener and privacy URL, call
 * configAuthPage to apply the page, and call release on teardown; onResume is a hook.
 */
package com.welvelix.common.ui.umenglogin.config;

import android.view.View;

import com.welvelix.common.ui.umenglogin.callback.OnCloudEnabledListener;

/**
 * 授权页UI配置
 */

public interface AuthPageConfig {

    /**
     * 页面添加云端备份同时启用的View
     */
    View getCloudCheckBoxLayout();

    /**
     * 设置返回的时候会返回当前用户是否选择启用云端Vault
     */
    void setOnCloudEnabledListener(OnCloudEnabledListener onCloudEnabledListener);

    /**
     * 隐私政策地址
     */
    void setPrivacyPolicyUrl(String url);

    /**
     * 配置授权页面配置
     */
    void configAuthPage();

    /**
     * 页面销毁时需要执行的操作
     */
    void release();

    void onResume();

}
