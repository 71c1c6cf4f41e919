/*
 * Dagger factory for the FileFormatViewModel key string. get() and the static provide() both
 * return KeyModule.provide() wrapped in checkNotNullFromProvides, which fails if that method
 * returns null. create() returns one shared instance from a lazily initialized holder class.
 */
package com.melbenex.feature.setting.scan.format;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class FileFormatViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static FileFormatViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(FileFormatViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final FileFormatViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FileFormatViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
