/*
 * Wraps the dialog_fragment_file_recovery layout, a LinearLayout holding a close image and three
 * text views, in a holder with one final field per view. inflate creates the tree and forwards its
 * root to bind. bind finds the four views by ID in a fixed order, builds the holder only when all
 * are present, and otherwise throws naming the first missing ID. The field names differ from the
 * IDs they are found by: ivMelbeNexClose, for example, holds the view with ID
 * iv_file_recovery_close.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;

/**
 * Each instance is immutable once built, and the private constructor means the only way to get one
 * is through inflate or bind.
 */
public final class DialogFragmentMelbeNexBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView ivMelbeNexClose;

  @NonNull
  public final AppCompatTextView tvMelbeNexConfirm;

  @NonNull
  public final AppCompatTextView tvMelbeNexHint;

  @NonNull
  public final AppCompatTextView tvMelbeNexTitle;

  private DialogFragmentMelbeNexBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView ivMelbeNexClose,
      @NonNull AppCompatTextView tvMelbeNexConfirm,
      @NonNull AppCompatTextView tvMelbeNexHint,
      @NonNull AppCompatTextView tvMelbeNexTitle) {
    this.rootView = rootView;
    this.ivMelbeNexClose = ivMelbeNexClose;
    this.tvMelbeNexConfirm = tvMelbeNexConfirm;
    this.tvMelbeNexHint = tvMelbeNexHint;
    this.tvMelbeNexTitle = tvMelbeNexTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFragmentMelbeNexBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFragmentMelbeNexBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout inflated here is dialog_fragment_file_recovery; the attachToParent=true case
    // still needs a non-null parent for the addView call below.
    View root = inflater.inflate(R.layout.dialog_fragment_file_recovery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFragmentMelbeNexBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found.
    int id;
    // Views are checked close, confirm, hint, then title. If both the hint and the title are
    // absent, the error names only tv_file_recovery_hint, because the search stops at the first
    // gap.
    missingId: {
      id = R.id.iv_file_recovery_close;
      AppCompatImageView ivMelbeNexClose = rootView.findViewById(id);
      if (ivMelbeNexClose == null) {
        break missingId;
      }

      id = R.id.tv_file_recovery_confirm;
      AppCompatTextView tvMelbeNexConfirm = rootView.findViewById(id);
      if (tvMelbeNexConfirm == null) {
        break missingId;
      }

      id = R.id.tv_file_recovery_hint;
      AppCompatTextView tvMelbeNexHint = rootView.findViewById(id);
      if (tvMelbeNexHint == null) {
        break missingId;
      }

      id = R.id.tv_file_recovery_title;
      AppCompatTextView tvMelbeNexTitle = rootView.findViewById(id);
      if (tvMelbeNexTitle == null) {
        break missingId;
      }

      // Reached only after all four lookups succeed. The root must be a LinearLayout for the cast
      // to pass.
      return new DialogFragmentMelbeNexBinding((LinearLayout) rootView, ivMelbeNexClose,
          tvMelbeNexConfirm, tvMelbeNexHint, tvMelbeNexTitle);
    }
    // Builds the error from the ID left in id, turning it into a readable resource name first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
