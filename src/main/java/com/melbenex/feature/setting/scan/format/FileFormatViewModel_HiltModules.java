/*
 * Registers FileFormatViewModel with Hilt's ViewModel lookup. BindsModule binds the instance into
 * the ViewModel map under its fully qualified class name, and KeyModule adds that same name to the
 * key set. The two strings must match, so a rename has to update both.
 */
package com.melbenex.feature.setting.scan.format;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class FileFormatViewModel_HiltModules {
  private FileFormatViewModel_HiltModules() {}

  @Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @StringKey("com.melbenex.feature.setting.scan.format.FileFormatViewModel")
    @HiltViewModelMap
    @IntoMap
    public abstract ViewModel binds(FileFormatViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoSet
    @HiltViewModelMap.KeySet
    public static String provide() {
      return "com.melbenex.feature.setting.scan.format.FileFormatViewModel";
    }
  }
}
