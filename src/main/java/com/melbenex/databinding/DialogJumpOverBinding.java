/*
 * Wraps the dialog_jump_over layout in a holder: a LinearLayout root with a MaterialEditText input
 * and two TextViews. inflate creates the tree and hands its root to bind. bind finds the input,
 * then the error-tips text, then the no-email text. It returns the holder when all three exist and
 * otherwise throws naming the first missing ID. The fields are final, so a holder always refers to
 * the views found when it was built.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;
import com.rengwuxian.materialedittext.MaterialEditText;

public final class DialogJumpOverBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Must be a MaterialEditText in the layout; a different widget at this ID fails with
   * ClassCastException on assignment in bind, not with the missing-view error.
   */
  @NonNull
  public final MaterialEditText etEmailOrPhoneNumber;

  @NonNull
  public final TextView tvErrorTips;

  @NonNull
  public final TextView tvNoEmail;

  private DialogJumpOverBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialEditText etEmailOrPhoneNumber, @NonNull TextView tvErrorTips,
      @NonNull TextView tvNoEmail) {
    this.rootView = rootView;
    this.etEmailOrPhoneNumber = etEmailOrPhoneNumber;
    this.tvErrorTips = tvErrorTips;
    this.tvNoEmail = tvNoEmail;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogJumpOverBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, without a parent to supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogJumpOverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true the parent must be non-null, because the add is done by the
    // explicit addView below.
    View root = inflater.inflate(R.layout.dialog_jump_over, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogJumpOverBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found.
    int id;
    // Order is input, error tips, no-email text. If the input is missing, the error names
    // et_email_or_phone_number even if the text views are also absent.
    missingId: {
      id = R.id.et_email_or_phone_number;
      MaterialEditText etEmailOrPhoneNumber = rootView.findViewById(id);
      if (etEmailOrPhoneNumber == null) {
        break missingId;
      }

      id = R.id.tv_error_tips;
      TextView tvErrorTips = rootView.findViewById(id);
      if (tvErrorTips == null) {
        break missingId;
      }

      id = R.id.tv_no_email;
      TextView tvNoEmail = rootView.findViewById(id);
      if (tvNoEmail == null) {
        break missingId;
      }

      // Only reached with all three views non-null. The root must be a LinearLayout for the cast.
      return new DialogJumpOverBinding((LinearLayout) rootView, etEmailOrPhoneNumber, tvErrorTips,
          tvNoEmail);
    }
    // id still holds the ID whose lookup came back null, turned into a readable name here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
