/*
 * Binds the nine views of the layout_limited_time layout to typed final fields: two
 * AppCompatImageViews, six AppCompatTextViews and a GradientTextView. The text views hold hour,
 * minute and second values, with separate divider views between them. inflate creates the layout
 * and passes its root to bind, or bind takes a root inflated elsewhere. bind checks the views in
 * declaration order and returns a binding only when all nine are present, so every public field is
 * non-null.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;
import com.melbenex.ui.widget.GradientTextView;

public final class LayoutLimitedTimeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed AppCompatImageView, so the iv_limited_time_bg element must be that class or a subclass.
   */
  @NonNull
  public final AppCompatImageView ivLimitedTimeBg;

  @NonNull
  public final AppCompatImageView ivLimitedTimeTextBg;

  @NonNull
  public final AppCompatTextView tvLimitedTimeHour;

  @NonNull
  public final AppCompatTextView tvLimitedTimeHourDivider;

  @NonNull
  public final AppCompatTextView tvLimitedTimeMinute;

  @NonNull
  public final AppCompatTextView tvLimitedTimeMinuteDivider;

  @NonNull
  public final AppCompatTextView tvLimitedTimeOffer;

  @NonNull
  public final AppCompatTextView tvLimitedTimeSecond;

  /**
   * GradientTextView is a widget class in com.melbenex.ui.widget; the tv_limited_time_title
   * element must be that class or a subclass.
   */
  @NonNull
  public final GradientTextView tvLimitedTimeTitle;

  private LayoutLimitedTimeBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView ivLimitedTimeBg, @NonNull AppCompatImageView ivLimitedTimeTextBg,
      @NonNull AppCompatTextView tvLimitedTimeHour,
      @NonNull AppCompatTextView tvLimitedTimeHourDivider,
      @NonNull AppCompatTextView tvLimitedTimeMinute,
      @NonNull AppCompatTextView tvLimitedTimeMinuteDivider,
      @NonNull AppCompatTextView tvLimitedTimeOffer,
      @NonNull AppCompatTextView tvLimitedTimeSecond,
      @NonNull GradientTextView tvLimitedTimeTitle) {
    this.rootView = rootView;
    this.ivLimitedTimeBg = ivLimitedTimeBg;
    this.ivLimitedTimeTextBg = ivLimitedTimeTextBg;
    this.tvLimitedTimeHour = tvLimitedTimeHour;
    this.tvLimitedTimeHourDivider = tvLimitedTimeHourDivider;
    this.tvLimitedTimeMinute = tvLimitedTimeMinute;
    this.tvLimitedTimeMinuteDivider = tvLimitedTimeMinuteDivider;
    this.tvLimitedTimeOffer = tvLimitedTimeOffer;
    this.tvLimitedTimeSecond = tvLimitedTimeSecond;
    this.tvLimitedTimeTitle = tvLimitedTimeTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLimitedTimeBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and nothing attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLimitedTimeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view as the layout root that bind
    // expects. The parent still supplies layout params, and attachToParent true with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.layout_limited_time, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLimitedTimeBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.iv_limited_time_bg;
      AppCompatImageView ivLimitedTimeBg = (AppCompatImageView) rootView.findViewById(id);
      if (ivLimitedTimeBg == null) {
        break missingId;
      }

      id = R.id.iv_limited_time_text_bg;
      AppCompatImageView ivLimitedTimeTextBg = (AppCompatImageView) rootView.findViewById(id);
      if (ivLimitedTimeTextBg == null) {
        break missingId;
      }

      id = R.id.tv_limited_time_hour;
      // Each field is cast to its AppCompat class, so a view of an unrelated class under this id
      // throws ClassCastException instead of taking the missing-view path.
      AppCompatTextView tvLimitedTimeHour = (AppCompatTextView) rootView.findViewById(id);
      if (tvLimitedTimeHour == null) {
        break missingId;
      }

      id = R.id.tv_limited_time_hour_divider;
      AppCompatTextView tvLimitedTimeHourDivider = (AppCompatTextView) rootView.findViewById(id);
      if (tvLimitedTimeHourDivider == null) {
        break missingId;
      }

      id = R.id.tv_limited_time_minute;
      AppCompatTextView tvLimitedTimeMinute = (AppCompatTextView) rootView.findViewById(id);
      if (tvLimitedTimeMinute == null) {
        break missingId;
      }

      id = R.id.tv_limited_time_minute_divider;
      AppCompatTextView tvLimitedTimeMinuteDivider = (AppCompatTextView) rootView.findViewById(id);
      if (tvLimitedTimeMinuteDivider == null) {
        break missingId;
      }

      id = R.id.tv_limited_time_offer;
      AppCompatTextView tvLimitedTimeOffer = (AppCompatTextView) rootView.findViewById(id);
      if (tvLimitedTimeOffer == null) {
        break missingId;
      }

      id = R.id.tv_limited_time_second;
      AppCompatTextView tvLimitedTimeSecond = (AppCompatTextView) rootView.findViewById(id);
      if (tvLimitedTimeSecond == null) {
        break missingId;
      }

      id = R.id.tv_limited_time_title;
      GradientTextView tvLimitedTimeTitle = (GradientTextView) rootView.findViewById(id);
      if (tvLimitedTimeTitle == null) {
        break missingId;
      }

      // All nine lookups passed; the root must be a ConstraintLayout for this cast to succeed.
      return new LayoutLimitedTimeBinding((ConstraintLayout) rootView, ivLimitedTimeBg,
          ivLimitedTimeTextBg, tvLimitedTimeHour, tvLimitedTimeHourDivider, tvLimitedTimeMinute,
          tvLimitedTimeMinuteDivider, tvLimitedTimeOffer, tvLimitedTimeSecond, tvLimitedTimeTitle);
    }
    // If tv_limited_time_minute is absent, for example, id holds that id at the break. The message
    // ends in :id/tv_limited_time_minute, and the five later lookups, starting with the minute
    // divider, never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
