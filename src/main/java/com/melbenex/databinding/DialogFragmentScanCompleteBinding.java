/*
 * Wraps the dialog_fragment_scan_complete layout, a LinearLayout with a confirm text, a title text
 * and a horizontal divider, in a holder with one final field per view. inflate builds the tree and
 * passes it to bind. bind finds the three views in a fixed order and throws, naming the first
 * absent ID, if any is missing. The divider is found by the ID
 * v_recovery_complete_horizontal_divider, the same one the recovery-complete holder uses. Because
 * findViewById searches only within the given root, each layout resolves its own view under that
 * ID.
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

public final class DialogFragmentScanCompleteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView tvScanCompleteConfirm;

  @NonNull
  public final AppCompatTextView tvScanCompleteTitle;

  /**
   * Named and looked up with the recovery-complete divider ID; renaming that ID in one layout
   * means updating both holders.
   */
  @NonNull
  public final View vRecoveryCompleteHorizontalDivider;

  private DialogFragmentScanCompleteBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView tvScanCompleteConfirm,
      @NonNull AppCompatTextView tvScanCompleteTitle,
      @NonNull View vRecoveryCompleteHorizontalDivider) {
    this.rootView = rootView;
    this.tvScanCompleteConfirm = tvScanCompleteConfirm;
    this.tvScanCompleteTitle = tvScanCompleteTitle;
    this.vRecoveryCompleteHorizontalDivider = vRecoveryCompleteHorizontalDivider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFragmentScanCompleteBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to take layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFragmentScanCompleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null, since addView is called on it directly.
    View root = inflater.inflate(R.layout.dialog_fragment_scan_complete, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFragmentScanCompleteBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found.
    int id;
    // Order is confirm, title, divider. A missing title stops the search, so the divider is never
    // checked in that case.
    missingId: {
      id = R.id.tv_scan_complete_confirm;
      AppCompatTextView tvScanCompleteConfirm = rootView.findViewById(id);
      if (tvScanCompleteConfirm == null) {
        break missingId;
      }

      id = R.id.tv_scan_complete_title;
      AppCompatTextView tvScanCompleteTitle = rootView.findViewById(id);
      if (tvScanCompleteTitle == null) {
        break missingId;
      }

      id = R.id.v_recovery_complete_horizontal_divider;
      View vRecoveryCompleteHorizontalDivider = rootView.findViewById(id);
      if (vRecoveryCompleteHorizontalDivider == null) {
        break missingId;
      }

      // Only reached with all three views non-null. The root must be a LinearLayout for the cast.
      return new DialogFragmentScanCompleteBinding((LinearLayout) rootView, tvScanCompleteConfirm,
          tvScanCompleteTitle, vRecoveryCompleteHorizontalDivider);
    }
    // Converts the stored ID to its resource name so the thrown message identifies the view in the
    // layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
