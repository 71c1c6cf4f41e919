/*
 * Supplies PicturePreviewViewModel to Dagger. create returns one shared factory, while get and
 * newInstance each build a new view model that has no dependencies.
 */
package com.melbenex.feature.preview.picture;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class PicturePreviewViewModel_Factory implements Factory<PicturePreviewViewModel> {
  @Override
  public PicturePreviewViewModel get() {
    return newInstance();
  }

  public static PicturePreviewViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PicturePreviewViewModel newInstance() {
    return new PicturePreviewViewModel();
  }

  // The holder defers building the shared factory until create first touches INSTANCE, and Java
  // class initialization makes that thread safe.
  private static final class InstanceHolder {
    private static final PicturePreviewViewModel_Factory INSTANCE = new PicturePreviewViewModel_Factory();
  }
}
