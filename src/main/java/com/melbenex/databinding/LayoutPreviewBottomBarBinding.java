/*
 * Binds the preview bottom bar layout, a ConstraintLayout root with delete and recover text views,
 * so callers get both views as final fields. The inflate overloads inflate the layout and pass its
 * root to bind, which looks up both views by ID and fails at once if either is absent. bind also
 * accepts a view inflated elsewhere.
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

@SuppressWarnings("AnyInspection")
public final class LayoutPreviewBottomBarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView tvPreviewDelete;

  @NonNull
  public final AppCompatTextView tvPreviewRecover;

  private LayoutPreviewBottomBarBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView tvPreviewDelete, @NonNull AppCompatTextView tvPreviewRecover) {
    this.rootView = rootView;
    this.tvPreviewDelete = tvPreviewDelete;
    this.tvPreviewRecover = tvPreviewRecover;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutPreviewBottomBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutPreviewBottomBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only feeds layout parameters here. The root is added to parent separately, and only
    // when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_preview_bottom_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutPreviewBottomBarBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Delete is looked up before recover, so when both are missing the error names
    // tv_preview_delete.
    missingId: {
      id = R.id.tv_preview_delete;
      AppCompatTextView tvPreviewDelete = rootView.findViewById(id);
      if (tvPreviewDelete == null) {
        break missingId;
      }

      id = R.id.tv_preview_recover;
      AppCompatTextView tvPreviewRecover = rootView.findViewById(id);
      if (tvPreviewRecover == null) {
        break missingId;
      }

      // Casting to ConstraintLayout fails with ClassCastException if bind gets a root of another
      // type.
      return new LayoutPreviewBottomBarBinding((ConstraintLayout) rootView, tvPreviewDelete,
          tvPreviewRecover);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
