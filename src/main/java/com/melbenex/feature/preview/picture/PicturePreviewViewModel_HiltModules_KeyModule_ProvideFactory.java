/*
 * Exposes KeyModule's view model key string as a Dagger factory, and create hands out a single
 * lazily built instance.
 */
package com.melbenex.feature.preview.picture;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class PicturePreviewViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static PicturePreviewViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // checkNotNullFromProvides throws if the module returns null, so callers never receive a null
    // key.
    return Preconditions.checkNotNullFromProvides(PicturePreviewViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final PicturePreviewViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PicturePreviewViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
