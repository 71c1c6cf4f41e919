/*
 * Registers SplashViewModel with Hilt's ViewModel lookup. BindsModule binds the instance into the
 * ViewModel map keyed by its fully qualified class name, and KeyModule adds that same name to the
 * key set. Both strings must be changed together.
 */
package com.melbenex.feature.splash;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class SplashViewModel_HiltModules {
  private SplashViewModel_HiltModules() {}

  @Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @StringKey("com.melbenex.feature.splash.SplashViewModel")
    @HiltViewModelMap
    @IntoMap
    public abstract ViewModel binds(SplashViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoSet
    @HiltViewModelMap.KeySet
    public static String provide() {
      return "com.melbenex.feature.splash.SplashViewModel";
    }
  }
}
