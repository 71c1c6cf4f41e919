/*
 * Declares the method that injects dependencies into a PicturePreviewActivity instance.
 */
package com.melbenex.feature.preview.picture;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public interface PicturePreviewActivity_GeneratedInjector {
  void injectPicturePreviewActivity(PicturePreviewActivity picturePreviewActivity);
}
