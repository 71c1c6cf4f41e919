/*
 * Binds the scan screen's layout: inflate builds the view tree from the scan layout, and bind
 * resolves its fourteen id-bearing views into final fields. Lookups run in a fixed order and stop
 * at the first absent id. When that happens, the id's resource name is put into a
 * NullPointerException message. Only a complete set of views produces an instance, so code that
 * holds one can use every field without null checks.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;
import com.melbenex.ui.widget.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * Does not change after construction; instances come only from bind, either directly or through
 * one of the inflate overloads.
 */
public final class ActivityScanBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView ivScanCheckAll;

  @NonNull
  public final AppCompatImageView ivScanFilter;

  /**
   * Typed as ConstraintLayout, and bind's lookup casts to that type, so the view with this id must
   * be one.
   */
  @NonNull
  public final ConstraintLayout llScanButtonContainer;

  @NonNull
  public final LinearLayoutCompat llScanTotalContainer;

  @NonNull
  public final ProgressBar pbScanLoading;

  @NonNull
  public final RecyclerView rvScanFile;

  /**
   * Typed with the app's own fast-scroller widget class, so a view of any other class under this
   * id makes bind throw ClassCastException.
   */
  @NonNull
  public final VerticalRecyclerViewFastScroller rvsbScanFile;

  @NonNull
  public final Toolbar tbScanBar;

  @NonNull
  public final AppCompatTextView tvScanChoice;

  @NonNull
  public final AppCompatTextView tvScanDelete;

  @NonNull
  public final AppCompatTextView tvScanFormat;

  @NonNull
  public final AppCompatTextView tvScanRecover;

  @NonNull
  public final AppCompatTextView tvScanTitle;

  @NonNull
  public final AppCompatTextView tvScanTotal;

  private ActivityScanBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView ivScanCheckAll, @NonNull AppCompatImageView ivScanFilter,
      @NonNull ConstraintLayout llScanButtonContainer,
      @NonNull LinearLayoutCompat llScanTotalContainer, @NonNull ProgressBar pbScanLoading,
      @NonNull RecyclerView rvScanFile,
      @NonNull VerticalRecyclerViewFastScroller rvsbScanFile, @NonNull Toolbar tbScanBar,
      @NonNull AppCompatTextView tvScanChoice, @NonNull AppCompatTextView tvScanDelete,
      @NonNull AppCompatTextView tvScanFormat, @NonNull AppCompatTextView tvScanRecover,
      @NonNull AppCompatTextView tvScanTitle, @NonNull AppCompatTextView tvScanTotal) {
    this.rootView = rootView;
    this.ivScanCheckAll = ivScanCheckAll;
    this.ivScanFilter = ivScanFilter;
    this.llScanButtonContainer = llScanButtonContainer;
    this.llScanTotalContainer = llScanTotalContainer;
    this.pbScanLoading = pbScanLoading;
    this.rvScanFile = rvScanFile;
    this.rvsbScanFile = rvsbScanFile;
    this.tbScanBar = tbScanBar;
    this.tvScanChoice = tvScanChoice;
    this.tvScanDelete = tvScanDelete;
    this.tvScanFormat = tvScanFormat;
    this.tvScanRecover = tvScanRecover;
    this.tvScanTitle = tvScanTitle;
    this.tvScanTotal = tvScanTotal;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attach, so the root comes back detached and its XML layout
    // parameters are not resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but without attaching gives the root layout parameters based on
    // the parent; the add is left to the explicit addView below.
    View root = inflater.inflate(R.layout.activity_scan, parent, false);
    // If attachToParent is true and parent is null, addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported in the exception below.
    int id;
    missingId: {
      // Lookup order matches field order, so if several views are absent the error names the
      // earliest one, the check-all image.
      id = R.id.iv_scan_check_all;
      AppCompatImageView ivScanCheckAll = rootView.findViewById(id);
      if (ivScanCheckAll == null) {
        break missingId;
      }

      id = R.id.iv_scan_filter;
      AppCompatImageView ivScanFilter = rootView.findViewById(id);
      if (ivScanFilter == null) {
        break missingId;
      }

      id = R.id.ll_scan_button_container;
      ConstraintLayout llScanButtonContainer = rootView.findViewById(id);
      if (llScanButtonContainer == null) {
        break missingId;
      }

      id = R.id.ll_scan_total_container;
      LinearLayoutCompat llScanTotalContainer = rootView.findViewById(id);
      if (llScanTotalContainer == null) {
        break missingId;
      }

      id = R.id.pb_scan_loading;
      ProgressBar pbScanLoading = rootView.findViewById(id);
      if (pbScanLoading == null) {
        break missingId;
      }

      id = R.id.rv_scan_file;
      RecyclerView rvScanFile = rootView.findViewById(id);
      if (rvScanFile == null) {
        break missingId;
      }

      id = R.id.rvsb_scan_file;
      // The lookup is cast to the fast-scroller class, so a mismatched view type fails here with
      // ClassCastException rather than through the null check.
      VerticalRecyclerViewFastScroller rvsbScanFile = rootView.findViewById(id);
      if (rvsbScanFile == null) {
        break missingId;
      }

      id = R.id.tb_scan_bar;
      Toolbar tbScanBar = rootView.findViewById(id);
      if (tbScanBar == null) {
        break missingId;
      }

      id = R.id.tv_scan_choice;
      AppCompatTextView tvScanChoice = rootView.findViewById(id);
      if (tvScanChoice == null) {
        break missingId;
      }

      id = R.id.tv_scan_delete;
      AppCompatTextView tvScanDelete = rootView.findViewById(id);
      if (tvScanDelete == null) {
        break missingId;
      }

      id = R.id.tv_scan_format;
      AppCompatTextView tvScanFormat = rootView.findViewById(id);
      if (tvScanFormat == null) {
        break missingId;
      }

      id = R.id.tv_scan_recover;
      AppCompatTextView tvScanRecover = rootView.findViewById(id);
      if (tvScanRecover == null) {
        break missingId;
      }

      id = R.id.tv_scan_title;
      AppCompatTextView tvScanTitle = rootView.findViewById(id);
      if (tvScanTitle == null) {
        break missingId;
      }

      id = R.id.tv_scan_total;
      AppCompatTextView tvScanTotal = rootView.findViewById(id);
      if (tvScanTotal == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups found their view.
      return new ActivityScanBinding((ConstraintLayout) rootView, ivScanCheckAll, ivScanFilter,
          llScanButtonContainer, llScanTotalContainer, pbScanLoading, rvScanFile, rvsbScanFile,
          tbScanBar, tvScanChoice, tvScanDelete, tvScanFormat, tvScanRecover, tvScanTitle,
          tvScanTotal);
    }
    // Each break happens right after id is set, so getResourceName turns the failing view's
    // numeric id into its full package:type/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
