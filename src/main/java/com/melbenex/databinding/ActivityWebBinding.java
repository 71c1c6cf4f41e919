/*
 * Binds the web screen, whose layout root is itself the single bound view, a SwipeRefreshLayout.
 * inflate passes the root to bind, which does no child lookups and only checks and casts the root.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;

public final class ActivityWebBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final SwipeRefreshLayout srlWebContainer;

  private ActivityWebBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull SwipeRefreshLayout srlWebContainer) {
    this.rootView = rootView;
    this.srlWebContainer = srlWebContainer;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached. A parent, if given, only supplies layout params, and addView
    // runs only when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebBinding bind(@NonNull View rootView) {
    // With no lookups, the failures here are this null test, which throws with the parameter name,
    // and the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root doubles as srlWebContainer, so both fields refer to the same object; a root of any
    // other type throws ClassCastException here.
    SwipeRefreshLayout srlWebContainer = (SwipeRefreshLayout) rootView;

    return new ActivityWebBinding((SwipeRefreshLayout) rootView, srlWebContainer);
  }
}
