/*
 * Wraps the dialog_no_email_address layout, a LinearLayout with a MaterialEditText and an error
 * TextView, in a holder with final fields. inflate builds the tree and hands it to bind. bind
 * looks up the input first and the error text second, returning the holder when both exist. If
 * either is missing it throws naming the first one not found.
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

public final class DialogNoEmailAddressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Needs a MaterialEditText at et_qq_number; another widget type there throws ClassCastException
   * when bind assigns it.
   */
  @NonNull
  public final MaterialEditText etQqNumber;

  @NonNull
  public final TextView tvErrorMessage;

  private DialogNoEmailAddressBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialEditText etQqNumber, @NonNull TextView tvErrorMessage) {
    this.rootView = rootView;
    this.etQqNumber = etQqNumber;
    this.tvErrorMessage = tvErrorMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNoEmailAddressBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflate with no parent container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNoEmailAddressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The addView below is the only attach step and needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.dialog_no_email_address, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNoEmailAddressBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found.
    int id;
    // The input is checked before the error text, so a layout missing both reports et_qq_number.
    missingId: {
      id = R.id.et_qq_number;
      MaterialEditText etQqNumber = rootView.findViewById(id);
      if (etQqNumber == null) {
        break missingId;
      }

      id = R.id.tv_error_message;
      TextView tvErrorMessage = rootView.findViewById(id);
      if (tvErrorMessage == null) {
        break missingId;
      }

      // Reached only when both views are found. The root must be a LinearLayout for this cast.
      return new DialogNoEmailAddressBinding((LinearLayout) rootView, etQqNumber, tvErrorMessage);
    }
    // Converts the ID of the failed lookup into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
