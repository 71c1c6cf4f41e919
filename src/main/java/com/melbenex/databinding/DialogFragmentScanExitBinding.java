/*
 * Wraps the dialog_fragment_scan_exit layout, whose root is a ConstraintLayout, in a holder
 * exposing four text views and two dividers as final fields. inflate creates the tree and hands it
 * to bind. bind searches the six IDs one by one and builds the holder only when every lookup
 * succeeds; otherwise it throws with the resource name of the first one that failed. getRoot
 * returns the ConstraintLayout type itself, so callers can use constraint-specific methods without
 * casting.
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

import com.melbenex.R;

public final class DialogFragmentScanExitBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView tvScanExitExit;

  @NonNull
  public final AppCompatTextView tvScanExitHint;

  @NonNull
  public final AppCompatTextView tvScanExitStaying;

  @NonNull
  public final AppCompatTextView tvScanExitTitle;

  /**
   * The horizontal and vertical dividers are plain Views, so only their presence at the ID is
   * required, not a particular widget class.
   */
  @NonNull
  public final View vScanExitHorizontalDivider;

  @NonNull
  public final View vScanExitVerticalDivider;

  private DialogFragmentScanExitBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView tvScanExitExit, @NonNull AppCompatTextView tvScanExitHint,
      @NonNull AppCompatTextView tvScanExitStaying, @NonNull AppCompatTextView tvScanExitTitle,
      @NonNull View vScanExitHorizontalDivider, @NonNull View vScanExitVerticalDivider) {
    this.rootView = rootView;
    this.tvScanExitExit = tvScanExitExit;
    this.tvScanExitHint = tvScanExitHint;
    this.tvScanExitStaying = tvScanExitStaying;
    this.tvScanExitTitle = tvScanExitTitle;
    this.vScanExitHorizontalDivider = vScanExitHorizontalDivider;
    this.vScanExitVerticalDivider = vScanExitVerticalDivider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Narrows the ViewBinding return type to ConstraintLayout, matching the cast done in bind.
    return rootView;
  }

  @NonNull
  public static DialogFragmentScanExitBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, leaving the caller to add the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFragmentScanExitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used here only for layout params; the explicit addView below runs only when
    // attachToParent is true and then requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_fragment_scan_exit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFragmentScanExitBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found.
    int id;
    // Checks run exit, hint, staying, title, horizontal divider, vertical divider. For example, if
    // only the vertical divider is missing, five lookups pass and the error names
    // v_scan_exit_vertical_divider.
    missingId: {
      id = R.id.tv_scan_exit_exit;
      AppCompatTextView tvScanExitExit = rootView.findViewById(id);
      if (tvScanExitExit == null) {
        break missingId;
      }

      id = R.id.tv_scan_exit_hint;
      AppCompatTextView tvScanExitHint = rootView.findViewById(id);
      if (tvScanExitHint == null) {
        break missingId;
      }

      id = R.id.tv_scan_exit_staying;
      AppCompatTextView tvScanExitStaying = rootView.findViewById(id);
      if (tvScanExitStaying == null) {
        break missingId;
      }

      id = R.id.tv_scan_exit_title;
      AppCompatTextView tvScanExitTitle = rootView.findViewById(id);
      if (tvScanExitTitle == null) {
        break missingId;
      }

      id = R.id.v_scan_exit_horizontal_divider;
      View vScanExitHorizontalDivider = rootView.findViewById(id);
      if (vScanExitHorizontalDivider == null) {
        break missingId;
      }

      id = R.id.v_scan_exit_vertical_divider;
      View vScanExitVerticalDivider = rootView.findViewById(id);
      if (vScanExitVerticalDivider == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout here; a LinearLayout root, as the other dialog holders
      // use, would throw ClassCastException.
      return new DialogFragmentScanExitBinding((ConstraintLayout) rootView, tvScanExitExit,
          tvScanExitHint, tvScanExitStaying, tvScanExitTitle, vScanExitHorizontalDivider,
          vScanExitVerticalDivider);
    }
    // id still holds the ID whose lookup returned null when control reaches this point.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
