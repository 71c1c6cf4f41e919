/*
 * Binds the file delete confirmation dialog layout: a title, a hint, cancel and confirm texts, and
 * two divider views under a ConstraintLayout root. Each inflate overload passes its inflated root
 * to bind. bind searches the six ids in declaration order and constructs the instance only when
 * every one is present. The first missing id ends binding with a NullPointerException carrying its
 * resource name.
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

public final class DialogFragmentFileDeleteBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is cast to ConstraintLayout in bind after every child has been found.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView tvFileDeleteCancel;

  @NonNull
  public final AppCompatTextView tvFileDeleteConfirm;

  @NonNull
  public final AppCompatTextView tvFileDeleteHint;

  @NonNull
  public final AppCompatTextView tvFileDeleteTitle;

  /**
   * Typed as a plain View, so the layout may use any view class for this divider and binding still
   * succeeds.
   */
  @NonNull
  public final View vFileDeleteHorizontalDivider;

  @NonNull
  public final View vFileDeleteVerticalDivider;

  /**
   * Private so that instances come only from bind, after each view has been checked for null.
   */
  private DialogFragmentFileDeleteBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView tvFileDeleteCancel,
      @NonNull AppCompatTextView tvFileDeleteConfirm, @NonNull AppCompatTextView tvFileDeleteHint,
      @NonNull AppCompatTextView tvFileDeleteTitle, @NonNull View vFileDeleteHorizontalDivider,
      @NonNull View vFileDeleteVerticalDivider) {
    this.rootView = rootView;
    this.tvFileDeleteCancel = tvFileDeleteCancel;
    this.tvFileDeleteConfirm = tvFileDeleteConfirm;
    this.tvFileDeleteHint = tvFileDeleteHint;
    this.tvFileDeleteTitle = tvFileDeleteTitle;
    this.vFileDeleteHorizontalDivider = vFileDeleteHorizontalDivider;
    this.vFileDeleteVerticalDivider = vFileDeleteVerticalDivider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFragmentFileDeleteBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves attaching to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFragmentFileDeleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached, so a given parent only supplies layout params. If attachToParent
    // is true, parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.dialog_fragment_file_delete, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFragmentFileDeleteBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Only the first missing id in this order is reported. If tv_file_delete_hint and both
    // dividers are absent, the message names the hint.
    missingId: {
      id = R.id.tv_file_delete_cancel;
      // findViewById is generic, so this assignment casts its result; a view of an unrelated class
      // under this id throws ClassCastException rather than breaking out.
      AppCompatTextView tvFileDeleteCancel = rootView.findViewById(id);
      if (tvFileDeleteCancel == null) {
        break missingId;
      }

      id = R.id.tv_file_delete_confirm;
      AppCompatTextView tvFileDeleteConfirm = rootView.findViewById(id);
      if (tvFileDeleteConfirm == null) {
        break missingId;
      }

      id = R.id.tv_file_delete_hint;
      AppCompatTextView tvFileDeleteHint = rootView.findViewById(id);
      if (tvFileDeleteHint == null) {
        break missingId;
      }

      id = R.id.tv_file_delete_title;
      AppCompatTextView tvFileDeleteTitle = rootView.findViewById(id);
      if (tvFileDeleteTitle == null) {
        break missingId;
      }

      id = R.id.v_file_delete_horizontal_divider;
      // Unlike the text lookups, this assignment to View never fails on class, so only a missing
      // id stops binding here.
      View vFileDeleteHorizontalDivider = rootView.findViewById(id);
      if (vFileDeleteHorizontalDivider == null) {
        break missingId;
      }

      id = R.id.v_file_delete_vertical_divider;
      View vFileDeleteVerticalDivider = rootView.findViewById(id);
      if (vFileDeleteVerticalDivider == null) {
        break missingId;
      }

      // Runs only after all six lookups succeed. A root that is not a ConstraintLayout throws
      // ClassCastException here.
      return new DialogFragmentFileDeleteBinding((ConstraintLayout) rootView, tvFileDeleteCancel,
          tvFileDeleteConfirm, tvFileDeleteHint, tvFileDeleteTitle, vFileDeleteHorizontalDivider,
          vFileDeleteVerticalDivider);
    }
    // Converts the id where the search stopped into package:type/entry form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
