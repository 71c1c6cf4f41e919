/*
 * Binds the section indicator layout, a FrameLayout root containing one text view. bind looks up
 * only the text view by ID. The popup field is the root view itself, so that field can never cause
 * a lookup failure. The inflate overloads inflate the layout and route its root through bind.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;

@SuppressWarnings("AnyInspection")
public final class ThSectionIndicatorWithTitleBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView sectionIndicatorText;

  @NonNull
  public final FrameLayout sectionTitlePopup;

  private ThSectionIndicatorWithTitleBinding(@NonNull FrameLayout rootView,
      @NonNull TextView sectionIndicatorText, @NonNull FrameLayout sectionTitlePopup) {
    this.rootView = rootView;
    this.sectionIndicatorText = sectionIndicatorText;
    this.sectionTitlePopup = sectionTitlePopup;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ThSectionIndicatorWithTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ThSectionIndicatorWithTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflation so the returned root is the layout's own
    // FrameLayout. attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.th_section_indicator_with_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ThSectionIndicatorWithTitleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.section_indicator_text;
      TextView sectionIndicatorText = rootView.findViewById(id);
      if (sectionIndicatorText == null) {
        break missingId;
      }

      // No lookup is needed because the popup is the root. sectionTitlePopup and rootView
      // therefore refer to the same FrameLayout, and getRoot returns that same view.
      FrameLayout sectionTitlePopup = (FrameLayout) rootView;

      return new ThSectionIndicatorWithTitleBinding((FrameLayout) rootView, sectionIndicatorText,
          sectionTitlePopup);
    }
    // id can only be R.id.section_indicator_text here, since the text view is the only view looked
    // up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
