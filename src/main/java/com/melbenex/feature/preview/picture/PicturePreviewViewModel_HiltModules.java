/*
 * Two Dagger modules register PicturePreviewViewModel with Hilt under one string key, its fully
 * qualified class name. BindsModule puts the instance into the HiltViewModelMap map, and KeyModule
 * adds the same key to the key set.
 */
package com.melbenex.feature.preview.picture;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class PicturePreviewViewModel_HiltModules {
  private PicturePreviewViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.melbenex.feature.preview.picture.PicturePreviewViewModel")
    @HiltViewModelMap
    public abstract ViewModel binds(PicturePreviewViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    @HiltViewModelMap.KeySet
    @SuppressWarnings("unchecked")
    public static String provide() {
      // Must match the StringKey on binds exactly, so that the key set and the map agree.
      return "com.melbenex.feature.preview.picture.PicturePreviewViewModel";
    }
  }
}
