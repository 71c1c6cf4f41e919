/*
 * Holds only the root LinearLayout of the dialog_invalid_pro_key layout; no child views are bound.
 * inflate builds the tree and bind wraps its root, so getRoot is the sole way to reach the
 * content.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;

public final class DialogInvalidProKeyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private DialogInvalidProKeyBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInvalidProKeyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInvalidProKeyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_invalid_pro_key, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInvalidProKeyBinding bind(@NonNull View rootView) {
    // @NonNull is not enforced at runtime, so this check makes a null root fail here with the
    // message "rootView" instead of somewhere later.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // With no children to find, the only requirement left is that the root be a LinearLayout; any
    // other type throws ClassCastException.
    return new DialogInvalidProKeyBinding((LinearLayout) rootView);
  }
}
