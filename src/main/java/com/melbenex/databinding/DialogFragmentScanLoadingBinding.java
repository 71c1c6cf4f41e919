/*
 * Wraps the dialog_fragment_scan_loading layout, a ConstraintLayout with a Lottie animation view,
 * cancel and title text views and a divider, in a holder with one final field per child. inflate
 * builds the tree and passes it to bind. bind resolves the four children by ID in a fixed order
 * and returns the holder only when all are found. Otherwise it throws naming the first missing ID.
 * Callers reach the animation through lavScanLoadingAnimation to control playback.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.melbenex.R;

public final class DialogFragmentScanLoadingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Must be a LottieAnimationView in the layout. findViewById's generic result is cast on
   * assignment in bind, so another view type at this ID throws ClassCastException there.
   */
  @NonNull
  public final LottieAnimationView lavScanLoadingAnimation;

  @NonNull
  public final AppCompatTextView tvScanLoadingCancel;

  @NonNull
  public final AppCompatTextView tvScanLoadingTitle;

  @NonNull
  public final View vScanLoadingDivider;

  private DialogFragmentScanLoadingBinding(@NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView lavScanLoadingAnimation,
      @NonNull AppCompatTextView tvScanLoadingCancel, @NonNull AppCompatTextView tvScanLoadingTitle,
      @NonNull View vScanLoadingDivider) {
    this.rootView = rootView;
    this.lavScanLoadingAnimation = lavScanLoadingAnimation;
    this.tvScanLoadingCancel = tvScanLoadingCancel;
    this.tvScanLoadingTitle = tvScanLoadingTitle;
    this.vScanLoadingDivider = vScanLoadingDivider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the ConstraintLayout root that bind cast and stored.
    return rootView;
  }

  @NonNull
  public static DialogFragmentScanLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached inflate with no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFragmentScanLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never added by the inflater itself; the addView below is the only attach, and it
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_fragment_scan_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFragmentScanLoadingBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found.
    int id;
    // The animation is checked first, then cancel, title and divider. A layout lacking the
    // animation fails before any text view is searched.
    missingId: {
      id = R.id.lav_scan_loading_animation;
      LottieAnimationView lavScanLoadingAnimation = rootView.findViewById(id);
      if (lavScanLoadingAnimation == null) {
        break missingId;
      }

      id = R.id.tv_scan_loading_cancel;
      AppCompatTextView tvScanLoadingCancel = rootView.findViewById(id);
      if (tvScanLoadingCancel == null) {
        break missingId;
      }

      id = R.id.tv_scan_loading_title;
      AppCompatTextView tvScanLoadingTitle = rootView.findViewById(id);
      if (tvScanLoadingTitle == null) {
        break missingId;
      }

      id = R.id.v_scan_loading_divider;
      View vScanLoadingDivider = rootView.findViewById(id);
      if (vScanLoadingDivider == null) {
        break missingId;
      }

      // Reached only when all four children exist. The root must be a ConstraintLayout for this
      // cast.
      return new DialogFragmentScanLoadingBinding((ConstraintLayout) rootView,
          lavScanLoadingAnimation, tvScanLoadingCancel, tvScanLoadingTitle, vScanLoadingDivider);
    }
    // Resolves the failing ID to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
