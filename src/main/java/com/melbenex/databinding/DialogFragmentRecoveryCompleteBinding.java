/*
 * Wraps the dialog_fragment_recovery_complete layout in a holder: a LinearLayout root with
 * confirm, hint and title text views and a horizontal divider. inflate creates the tree and hands
 * the root to bind. bind looks up each child by ID in a fixed order. Once all four are found it
 * stores them in final fields; if any is absent it throws a NullPointerException carrying that
 * view's resource name. getRoot returns the same LinearLayout that was passed in, so callers can
 * place it in a dialog.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;

public final class DialogFragmentRecoveryCompleteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView tvRecoveryCompleteConfirm;

  @NonNull
  public final AppCompatTextView tvRecoveryCompleteHint;

  @NonNull
  public final AppCompatTextView tvRecoveryCompleteTitle;

  /**
   * Typed as a plain View, so whatever widget class sits at that ID in the layout is accepted
   * without a type check.
   */
  @NonNull
  public final View vRecoveryCompleteHorizontalDivider;

  private DialogFragmentRecoveryCompleteBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView tvRecoveryCompleteConfirm,
      @NonNull AppCompatTextView tvRecoveryCompleteHint,
      @NonNull AppCompatTextView tvRecoveryCompleteTitle,
      @NonNull View vRecoveryCompleteHorizontalDivider) {
    this.rootView = rootView;
    this.tvRecoveryCompleteConfirm = tvRecoveryCompleteConfirm;
    this.tvRecoveryCompleteHint = tvRecoveryCompleteHint;
    this.tvRecoveryCompleteTitle = tvRecoveryCompleteTitle;
    this.vRecoveryCompleteHorizontalDivider = vRecoveryCompleteHorizontalDivider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFragmentRecoveryCompleteBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating without a parent container and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFragmentRecoveryCompleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent only for layout params; attaching is done separately so the same
    // bind path runs whether or not the view is added.
    View root = inflater.inflate(R.layout.dialog_fragment_recovery_complete, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFragmentRecoveryCompleteBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found.
    int id;
    // Checks run confirm, hint, title, divider. A layout missing only the divider would get past
    // the three text views and fail with id set to R.id.v_recovery_complete_horizontal_divider.
    missingId: {
      id = R.id.tv_recovery_complete_confirm;
      AppCompatTextView tvRecoveryCompleteConfirm = rootView.findViewById(id);
      if (tvRecoveryCompleteConfirm == null) {
        break missingId;
      }

      id = R.id.tv_recovery_complete_hint;
      AppCompatTextView tvRecoveryCompleteHint = rootView.findViewById(id);
      if (tvRecoveryCompleteHint == null) {
        break missingId;
      }

      id = R.id.tv_recovery_complete_title;
      AppCompatTextView tvRecoveryCompleteTitle = rootView.findViewById(id);
      if (tvRecoveryCompleteTitle == null) {
        break missingId;
      }

      id = R.id.v_recovery_complete_horizontal_divider;
      // Unlike the text views, this lookup needs no cast beyond View, so it fails only when the ID
      // is absent from the tree.
      View vRecoveryCompleteHorizontalDivider = rootView.findViewById(id);
      if (vRecoveryCompleteHorizontalDivider == null) {
        break missingId;
      }

      // The root cast to LinearLayout must hold, or a ClassCastException replaces the missing-view
      // error.
      return new DialogFragmentRecoveryCompleteBinding((LinearLayout) rootView,
          tvRecoveryCompleteConfirm, tvRecoveryCompleteHint, tvRecoveryCompleteTitle,
          vRecoveryCompleteHorizontalDivider);
    }
    // id still holds the last ID tried, which is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
