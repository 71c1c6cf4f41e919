/*
 * Dagger factory that builds a ScanSettingViewModel with no dependencies. create() returns one
 * shared factory, held lazily by a nested holder, and get() simply delegates to newInstance().
 */
package com.melbenex.feature.setting.scan.main;

import dagger.internal.Factory;

public final class ScanSettingViewModel_Factory implements Factory<ScanSettingViewModel> {
  @Override
  public ScanSettingViewModel get() {
    return newInstance();
  }

  public static ScanSettingViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ScanSettingViewModel newInstance() {
    return new ScanSettingViewModel();
  }

  private static final class InstanceHolder {
    private static final ScanSettingViewModel_Factory INSTANCE = new ScanSettingViewModel_Factory();
  }
}
