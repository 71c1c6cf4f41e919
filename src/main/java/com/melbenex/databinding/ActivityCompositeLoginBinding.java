/*
 * Wraps a layout whose top element is itself a FragmentContainerView, so no child lookups are
 * needed: bind checks the view for null, casts it, and stores the same object as both root and
 * loginContent. inflate builds the tree from the layout resource and passes it to bind.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;

public final class ActivityCompositeLoginBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  @NonNull
  public final FragmentContainerView loginContent;

  private ActivityCompositeLoginBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView loginContent) {
    this.rootView = rootView;
    this.loginContent = loginContent;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCompositeLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCompositeLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; the parent only supplies layout params, and attachToParent true
    // requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.activity_composite_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCompositeLoginBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type fails this cast with ClassCastException instead of the null check
    // above.
    FragmentContainerView loginContent = (FragmentContainerView) rootView;

    return new ActivityCompositeLoginBinding((FragmentContainerView) rootView, loginContent);
  }
}
