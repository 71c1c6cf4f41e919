/*
 * Interface Hilt's generated component implements to inject fields into SettingActivity.
 */
package com.melbenex.feature.setting.main;

public interface SettingActivity_GeneratedInjector {
  void injectSettingActivity(SettingActivity settingActivity);
}
