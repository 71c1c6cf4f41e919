/*
 * Exposes the six views of the dialog_rate layout as typed final fields, among them a
 * MaterialRatingBar, two buttons and two text views. inflate builds the layout and delegates to
 * bind, which checks each view in declaration order and constructs the binding only when all are
 * found. A missing view stops the lookups at the first gap and is reported by its resource name.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public final class DialogRateBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final TextView rateGuideTextView;

  @NonNull
  public final ImageView rateImageView;

  /**
   * Typed as MaterialRatingBar, so the rating_bar element must be that class or a subclass, or the
   * cast in bind fails.
   */
  @NonNull
  public final MaterialRatingBar ratingBar;

  @NonNull
  public final Button submitButton;

  @NonNull
  public final TextView titleTextView;

  private DialogRateBinding(@NonNull ConstraintLayout rootView, @NonNull Button cancelButton,
      @NonNull TextView rateGuideTextView, @NonNull ImageView rateImageView,
      @NonNull MaterialRatingBar ratingBar, @NonNull Button submitButton,
      @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.rateGuideTextView = rateGuideTextView;
    this.rateImageView = rateImageView;
    this.ratingBar = ratingBar;
    this.submitButton = submitButton;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflation so the returned root is always the layout's own
    // root; LayoutInflater would return the parent instead if attachToRoot were true. A non-null
    // parent is required when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_rate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRateBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.cancel_button;
      Button cancelButton = (Button) rootView.findViewById(id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.rate_guide_text_view;
      TextView rateGuideTextView = (TextView) rootView.findViewById(id);
      if (rateGuideTextView == null) {
        break missingId;
      }

      id = R.id.rate_image_view;
      ImageView rateImageView = (ImageView) rootView.findViewById(id);
      if (rateImageView == null) {
        break missingId;
      }

      id = R.id.rating_bar;
      // findViewById searches rootView and its descendants. A view of another class under this id
      // throws ClassCastException here instead of taking the break.
      MaterialRatingBar ratingBar = (MaterialRatingBar) rootView.findViewById(id);
      if (ratingBar == null) {
        break missingId;
      }

      id = R.id.submit_button;
      Button submitButton = (Button) rootView.findViewById(id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.title_text_view;
      TextView titleTextView = (TextView) rootView.findViewById(id);
      if (titleTextView == null) {
        break missingId;
      }

      // rootView itself must be a ConstraintLayout for this cast to succeed.
      return new DialogRateBinding((ConstraintLayout) rootView, cancelButton, rateGuideTextView,
          rateImageView, ratingBar, submitButton, titleTextView);
    }
    // If rate_image_view is absent, for example, id still holds that id when the block exits. The
    // message therefore names it, and the rating_bar, submit_button and title_text_view lookups
    // never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
