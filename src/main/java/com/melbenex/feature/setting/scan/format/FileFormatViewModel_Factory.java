/*
 * Dagger factory that builds a FileFormatViewModel with no dependencies. create() returns one
 * shared factory, held lazily by a nested holder, and get() simply delegates to newInstance().
 */
package com.melbenex.feature.setting.scan.format;

import dagger.internal.Factory;

public final class FileFormatViewModel_Factory implements Factory<FileFormatViewModel> {
  @Override
  public FileFormatViewModel get() {
    return newInstance();
  }

  public static FileFormatViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static FileFormatViewModel newInstance() {
    return new FileFormatViewModel();
  }

  private static final class InstanceHolder {
    private static final FileFormatViewModel_Factory INSTANCE = new FileFormatViewModel_Factory();
  }
}
