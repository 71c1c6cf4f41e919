/*
 * Interface Hilt's generated component implements to inject ScanSettingActivity fields.
 */
package com.melbenex.feature.setting.scan.main;

public interface ScanSettingActivity_GeneratedInjector {
  void injectScanSettingActivity(ScanSettingActivity scanSettingActivity);
}
