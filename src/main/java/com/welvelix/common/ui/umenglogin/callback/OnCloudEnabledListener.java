/*
 * Callback that receives the cloud-backup checkbox state each time it changes.
 */
package com.welvelix.common.ui.umenglogin.callback;

/**
 * 开启云端备份
 */
public interface OnCloudEnabledListener {

    void onCloudEnabled(boolean isChecked);
}
