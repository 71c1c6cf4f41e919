/*
 * Registers ScanViewModel with Hilt's ViewModel lookup. BindsModule puts the instance into the
 * ViewModel map under its fully qualified class name, and KeyModule adds that same name to the key
 * set. The two strings must be kept identical.
 */
package com.melbenex.feature.scan;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ScanViewModel_HiltModules {
  private ScanViewModel_HiltModules() {}

  @Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @StringKey("com.melbenex.feature.scan.ScanViewModel")
    @HiltViewModelMap
    @IntoMap
    public abstract ViewModel binds(ScanViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoSet
    @HiltViewModelMap.KeySet
    public static String provide() {
      return "com.melbenex.feature.scan.ScanViewModel";
    }
  }
}
