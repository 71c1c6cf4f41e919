/*
 * Wraps the inflated media controller layout, a LinearLayout root holding a fullscreen image, a
 * progress seek bar and two text views, so callers reach those views through final fields instead
 * of repeated lookups. Either inflate overload inflates the layout and hands its root to bind,
 * which finds every child by ID and builds the object. bind can also be called directly on a view
 * that was inflated elsewhere.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;

@SuppressWarnings("AnyInspection")
public final class LayoutMediaControllerBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot, which returns it typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView ivMediaControllerFullscreen;

  @NonNull
  public final AppCompatSeekBar sbMediaControllerProgress;

  @NonNull
  public final AppCompatTextView tvMediaControllerDuration;

  @NonNull
  public final AppCompatTextView tvMediaControllerProgress;

  private LayoutMediaControllerBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView ivMediaControllerFullscreen,
      @NonNull AppCompatSeekBar sbMediaControllerProgress,
      @NonNull AppCompatTextView tvMediaControllerDuration,
      @NonNull AppCompatTextView tvMediaControllerProgress) {
    this.rootView = rootView;
    this.ivMediaControllerFullscreen = ivMediaControllerFullscreen;
    this.sbMediaControllerProgress = sbMediaControllerProgress;
    this.tvMediaControllerDuration = tvMediaControllerDuration;
    this.tvMediaControllerProgress = tvMediaControllerProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMediaControllerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMediaControllerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attach false lets the inflater build the root's layout
    // parameters from parent, yet still returns the layout's own root rather than parent.
    // Attaching is done by hand below, so attachToParent true needs a non-null parent or addView
    // throws.
    View root = inflater.inflate(R.layout.layout_media_controller, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMediaControllerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup first stores its ID in id, so a break leaves id naming the first view that was
    // not found, and later views are not checked. For example, if the seek bar is absent, id holds
    // R.id.sb_media_controller_progress when the block exits.
    missingId: {
      id = R.id.iv_media_controller_fullscreen;
      AppCompatImageView ivMediaControllerFullscreen = rootView.findViewById(id);
      if (ivMediaControllerFullscreen == null) {
        break missingId;
      }

      id = R.id.sb_media_controller_progress;
      AppCompatSeekBar sbMediaControllerProgress = rootView.findViewById(id);
      if (sbMediaControllerProgress == null) {
        break missingId;
      }

      id = R.id.tv_media_controller_duration;
      AppCompatTextView tvMediaControllerDuration = rootView.findViewById(id);
      if (tvMediaControllerDuration == null) {
        break missingId;
      }

      id = R.id.tv_media_controller_progress;
      AppCompatTextView tvMediaControllerProgress = rootView.findViewById(id);
      if (tvMediaControllerProgress == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout. Any other root type throws ClassCastException
      // here, even after all four children were found.
      return new LayoutMediaControllerBinding((LinearLayout) rootView, ivMediaControllerFullscreen,
          sbMediaControllerProgress, tvMediaControllerDuration, tvMediaControllerProgress);
    }
    // Reached only through a break. The resource name of the missing ID goes into the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
