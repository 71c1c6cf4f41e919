/*
 * Holds the common-problem screen's views in final fields that the constructor sets once; the
 * toolbar and the title and answer text views are public for direct use, while the root
 * LinearLayout is private and reached only through getRoot.
 */
package com.melbenex.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

/**
 * Binding for activity_common_problem. The activity looks its views up itself and hands them to
 * the public constructor.
 */
public final class CommonProblemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar tbCommonProblemBar;

  @NonNull
  public final AppCompatTextView answer;

  @NonNull
  public final AppCompatTextView title;

  public CommonProblemBinding(@NonNull LinearLayout rootView, @NonNull Toolbar tbCommonProblemBar,
      @NonNull AppCompatTextView answer, @NonNull AppCompatTextView title) {
    this.rootView = rootView;
    this.tbCommonProblemBar = tbCommonProblemBar;
    this.answer = answer;
    this.title = title;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
