/*
 * Binds the picture preview screen's layout, rooted in a ConstraintLayout, to twelve typed fields,
 * one of which is itself a binding for an included bottom bar. inflate builds the view tree from
 * the layout resource, attaches it only on request, and passes it to bind. bind looks up each view
 * by id in field order and hands the bottom bar's view to LayoutPreviewBottomBarBinding.bind. It
 * constructs this binding only after every lookup succeeds, and the first missing view stops it
 * with a NullPointerException naming that view's resource id.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;
import com.melbenex.ui.widget.WatermarkView;

public final class ActivityPicturePreviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds the binding built by LayoutPreviewBottomBarBinding.bind from the view with id
   * i_picture_preview_bottom_bar, not that view itself.
   */
  @NonNull
  public final LayoutPreviewBottomBarBinding iPicturePreviewBottomBar;

  @NonNull
  public final AppCompatImageView ivPicturePreviewContent;

  @NonNull
  public final LinearLayout llPicturePreviewSummaryContainer;

  @NonNull
  public final ProgressBar pbPicturePreviewLoading;

  @NonNull
  public final Toolbar tbPicturePreviewBar;

  @NonNull
  public final AppCompatTextView tvPicturePreviewDimen;

  /**
   * Both divider fields are plain View, so bind casts neither of them and accepts any view type
   * under their ids.
   */
  @NonNull
  public final View tvPicturePreviewDivider1;

  @NonNull
  public final View tvPicturePreviewDivider2;

  @NonNull
  public final AppCompatTextView tvPicturePreviewHint;

  @NonNull
  public final AppCompatTextView tvPicturePreviewSize;

  @NonNull
  public final AppCompatTextView tvPicturePreviewTime;

  /**
   * A WatermarkView from the app's own widget package; bind casts to it, so the layout must use
   * that class for this id.
   */
  @NonNull
  public final WatermarkView wvPicturePreviewMask;

  private ActivityPicturePreviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull LayoutPreviewBottomBarBinding iPicturePreviewBottomBar,
      @NonNull AppCompatImageView ivPicturePreviewContent,
      @NonNull LinearLayout llPicturePreviewSummaryContainer,
      @NonNull ProgressBar pbPicturePreviewLoading, @NonNull Toolbar tbPicturePreviewBar,
      @NonNull AppCompatTextView tvPicturePreviewDimen, @NonNull View tvPicturePreviewDivider1,
      @NonNull View tvPicturePreviewDivider2, @NonNull AppCompatTextView tvPicturePreviewHint,
      @NonNull AppCompatTextView tvPicturePreviewSize, @NonNull AppCompatTextView tvPicturePreviewTime,
      @NonNull WatermarkView wvPicturePreviewMask) {
    this.rootView = rootView;
    this.iPicturePreviewBottomBar = iPicturePreviewBottomBar;
    this.ivPicturePreviewContent = ivPicturePreviewContent;
    this.llPicturePreviewSummaryContainer = llPicturePreviewSummaryContainer;
    this.pbPicturePreviewLoading = pbPicturePreviewLoading;
    this.tbPicturePreviewBar = tbPicturePreviewBar;
    this.tvPicturePreviewDimen = tvPicturePreviewDimen;
    this.tvPicturePreviewDivider1 = tvPicturePreviewDivider1;
    this.tvPicturePreviewDivider2 = tvPicturePreviewDivider2;
    this.tvPicturePreviewHint = tvPicturePreviewHint;
    this.tvPicturePreviewSize = tvPicturePreviewSize;
    this.tvPicturePreviewTime = tvPicturePreviewTime;
    this.wvPicturePreviewMask = wvPicturePreviewMask;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPicturePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the root is neither attached nor given a container's layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPicturePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; a given parent only supplies layout params. Attaching is left to
    // addView below, which requires a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_picture_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPicturePreviewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Any failed lookup breaks out of this block, skipping the constructor, with id still holding
    // the last attempted id. For example, if the bottom bar, content image and summary container
    // are found but the progress bar is absent, id is R.id.pb_picture_preview_loading at the
    // break.
    missingId: {
      id = R.id.i_picture_preview_bottom_bar;
      View iPicturePreviewBottomBar = rootView.findViewById(id);
      if (iPicturePreviewBottomBar == null) {
        break missingId;
      }
      // The bottom bar's view goes to the nested binding before the remaining lookups run. Any
      // exception from that call is not caught here, so a fault in the included layout surfaces
      // ahead of a missing view later in this list.
      LayoutPreviewBottomBarBinding binding_iPicturePreviewBottomBar = LayoutPreviewBottomBarBinding.bind(iPicturePreviewBottomBar);

      id = R.id.iv_picture_preview_content;
      AppCompatImageView ivPicturePreviewContent = (AppCompatImageView) rootView.findViewById(id);
      if (ivPicturePreviewContent == null) {
        break missingId;
      }

      id = R.id.ll_picture_preview_summary_container;
      LinearLayout llPicturePreviewSummaryContainer = (LinearLayout) rootView.findViewById(id);
      if (llPicturePreviewSummaryContainer == null) {
        break missingId;
      }

      id = R.id.pb_picture_preview_loading;
      ProgressBar pbPicturePreviewLoading = (ProgressBar) rootView.findViewById(id);
      if (pbPicturePreviewLoading == null) {
        break missingId;
      }

      id = R.id.tb_picture_preview_bar;
      Toolbar tbPicturePreviewBar = (Toolbar) rootView.findViewById(id);
      if (tbPicturePreviewBar == null) {
        break missingId;
      }

      id = R.id.tv_picture_preview_dimen;
      AppCompatTextView tvPicturePreviewDimen = (AppCompatTextView) rootView.findViewById(id);
      if (tvPicturePreviewDimen == null) {
        break missingId;
      }

      id = R.id.tv_picture_preview_divider_1;
      View tvPicturePreviewDivider1 = rootView.findViewById(id);
      if (tvPicturePreviewDivider1 == null) {
        break missingId;
      }

      id = R.id.tv_picture_preview_divider_2;
      View tvPicturePreviewDivider2 = rootView.findViewById(id);
      if (tvPicturePreviewDivider2 == null) {
        break missingId;
      }

      id = R.id.tv_picture_preview_hint;
      AppCompatTextView tvPicturePreviewHint = (AppCompatTextView) rootView.findViewById(id);
      if (tvPicturePreviewHint == null) {
        break missingId;
      }

      id = R.id.tv_picture_preview_size;
      AppCompatTextView tvPicturePreviewSize = (AppCompatTextView) rootView.findViewById(id);
      if (tvPicturePreviewSize == null) {
        break missingId;
      }

      id = R.id.tv_picture_preview_time;
      AppCompatTextView tvPicturePreviewTime = (AppCompatTextView) rootView.findViewById(id);
      if (tvPicturePreviewTime == null) {
        break missingId;
      }

      id = R.id.wv_picture_preview_mask;
      WatermarkView wvPicturePreviewMask = (WatermarkView) rootView.findViewById(id);
      if (wvPicturePreviewMask == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeed; the root cast needs the layout's top element
      // to be a ConstraintLayout.
      return new ActivityPicturePreviewBinding((ConstraintLayout) rootView,
          binding_iPicturePreviewBottomBar, ivPicturePreviewContent, llPicturePreviewSummaryContainer,
          pbPicturePreviewLoading, tbPicturePreviewBar, tvPicturePreviewDimen, tvPicturePreviewDivider1,
          tvPicturePreviewDivider2, tvPicturePreviewHint, tvPicturePreviewSize, tvPicturePreviewTime,
          wvPicturePreviewMask);
    }
    // The last attempted id is turned into its full resource name with getResourceName and
    // appended to the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
