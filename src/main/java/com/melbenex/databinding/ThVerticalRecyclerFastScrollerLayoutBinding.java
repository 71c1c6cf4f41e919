/*
 * Binds the vertical fast scroller layout: a FrameLayout root holding a scroll bar, typed only as
 * View, and an ImageView handle. The inflate overloads inflate the layout and pass its root to
 * bind. bind resolves both children by ID and either returns the binding or throws with the name
 * of the missing ID.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;

@SuppressWarnings("AnyInspection")
public final class ThVerticalRecyclerFastScrollerLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as plain View, so callers get only View methods unless they cast.
   */
  @NonNull
  public final View scrollBar;

  @NonNull
  public final ImageView scrollHandle;

  private ThVerticalRecyclerFastScrollerLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull View scrollBar, @NonNull ImageView scrollHandle) {
    this.rootView = rootView;
    this.scrollBar = scrollBar;
    this.scrollHandle = scrollHandle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ThVerticalRecyclerFastScrollerLayoutBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ThVerticalRecyclerFastScrollerLayoutBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies layout parameters only. addView below attaches the root and requires a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.th_vertical_recycler_fast_scroller_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ThVerticalRecyclerFastScrollerLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The bar is checked before the handle, so a layout missing both reports scroll_bar.
    missingId: {
      id = R.id.scroll_bar;
      View scrollBar = rootView.findViewById(id);
      if (scrollBar == null) {
        break missingId;
      }

      id = R.id.scroll_handle;
      ImageView scrollHandle = rootView.findViewById(id);
      if (scrollHandle == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails this cast with ClassCastException.
      return new ThVerticalRecyclerFastScrollerLayoutBinding((FrameLayout) rootView, scrollBar,
          scrollHandle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
