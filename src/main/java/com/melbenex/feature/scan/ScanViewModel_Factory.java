/*
 * Dagger factory that builds a ScanViewModel with no dependencies; create() returns one shared
 * factory, held lazily by a nested holder class, and get() delegates to newInstance().
 */
package com.melbenex.feature.scan;

import dagger.internal.Factory;

public final class ScanViewModel_Factory implements Factory<ScanViewModel> {
  @Override
  public ScanViewModel get() {
    return newInstance();
  }

  public static ScanViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ScanViewModel newInstance() {
    return new ScanViewModel();
  }

  private static final class InstanceHolder {
    private static final ScanViewModel_Factory INSTANCE = new ScanViewModel_Factory();
  }
}
