/*
 * Holds typed references to every view with an id in the pro-upgrade layout, so a screen can use
 * them without repeating lookups. Callers get an instance from either inflate method, which
 * inflates the layout and hands its root to bind, or they call bind directly on a view tree they
 * already have. bind looks up each id in a fixed order and builds the object only once all
 * eighteen lookups succeed. The first absent view stops the lookups with a NullPointerException
 * that names its resource id. The limited-time section is held as a LayoutLimitedTimeBinding
 * object instead of a raw view.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;
import com.melbenex.ui.widget.GradientTextView;

/**
 * Instances never change: every field is final and is set once by the private constructor, which
 * only bind calls.
 */
public final class ActivityProUpgradeBinding implements ViewBinding {
  /**
   * Root of the bound tree. It is private and exposed through getRoot, and it is typed as
   * ConstraintLayout because bind casts the root to that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatCheckBox cbProUpgradeContractChecked;

  @NonNull
  public final ConstraintLayout clProUpgradePayContainer;

  /**
   * Nested binding built by LayoutLimitedTimeBinding.bind from the view found under this id, not
   * the raw view itself.
   */
  @NonNull
  public final LayoutLimitedTimeBinding iProUpgradeLimitedTime;

  @NonNull
  public final AppCompatImageView ivProUpgradeSummaryBg;

  @NonNull
  public final AppCompatImageView ivProUpgradeVip;

  @NonNull
  public final LinearLayout llProUpgradeBottomContainer;

  @NonNull
  public final LinearLayout llProUpgradeContractContainer;

  @NonNull
  public final ProgressBar pbProUpgradeLoading;

  @NonNull
  public final RecyclerView rvProUpgradeOption;

  @NonNull
  public final RecyclerView rvProUpgradePayment;

  @NonNull
  public final Toolbar tbProUpgradeBar;

  @NonNull
  public final AppCompatTextView tvProUpgradeContractPolicy;

  @NonNull
  public final AppCompatTextView tvProUpgradeDiscount;

  @NonNull
  public final AppCompatTextView tvProUpgradePay;

  @NonNull
  public final GradientTextView tvProUpgradeSubtitle;

  @NonNull
  public final AppCompatTextView tvProUpgradeSummary;

  @NonNull
  public final AppCompatTextView tvProUpgradeTitle;

  @NonNull
  public final AppCompatTextView tvProUpgradeTotalPayment;

  /**
   * Receives views that bind has already found and checked for null; it does no lookups or checks
   * of its own, so bind is the only place those guarantees come from.
   */
  private ActivityProUpgradeBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatCheckBox cbProUpgradeContractChecked,
      @NonNull ConstraintLayout clProUpgradePayContainer,
      @NonNull LayoutLimitedTimeBinding iProUpgradeLimitedTime,
      @NonNull AppCompatImageView ivProUpgradeSummaryBg,
      @NonNull AppCompatImageView ivProUpgradeVip,
      @NonNull LinearLayout llProUpgradeBottomContainer,
      @NonNull LinearLayout llProUpgradeContractContainer,
      @NonNull ProgressBar pbProUpgradeLoading, @NonNull RecyclerView rvProUpgradeOption,
      @NonNull RecyclerView rvProUpgradePayment, @NonNull Toolbar tbProUpgradeBar,
      @NonNull AppCompatTextView tvProUpgradeContractPolicy,
      @NonNull AppCompatTextView tvProUpgradeDiscount, @NonNull AppCompatTextView tvProUpgradePay,
      @NonNull GradientTextView tvProUpgradeSubtitle, @NonNull AppCompatTextView tvProUpgradeSummary,
      @NonNull AppCompatTextView tvProUpgradeTitle,
      @NonNull AppCompatTextView tvProUpgradeTotalPayment) {
    // Only the references are stored, so the views stay in the tree under rootView and these
    // fields point into it.
    this.rootView = rootView;
    this.cbProUpgradeContractChecked = cbProUpgradeContractChecked;
    this.clProUpgradePayContainer = clProUpgradePayContainer;
    this.iProUpgradeLimitedTime = iProUpgradeLimitedTime;
    this.ivProUpgradeSummaryBg = ivProUpgradeSummaryBg;
    this.ivProUpgradeVip = ivProUpgradeVip;
    this.llProUpgradeBottomContainer = llProUpgradeBottomContainer;
    this.llProUpgradeContractContainer = llProUpgradeContractContainer;
    this.pbProUpgradeLoading = pbProUpgradeLoading;
    this.rvProUpgradeOption = rvProUpgradeOption;
    this.rvProUpgradePayment = rvProUpgradePayment;
    this.tbProUpgradeBar = tbProUpgradeBar;
    this.tvProUpgradeContractPolicy = tvProUpgradeContractPolicy;
    this.tvProUpgradeDiscount = tvProUpgradeDiscount;
    this.tvProUpgradePay = tvProUpgradePay;
    this.tvProUpgradeSubtitle = tvProUpgradeSubtitle;
    this.tvProUpgradeSummary = tvProUpgradeSummary;
    this.tvProUpgradeTitle = tvProUpgradeTitle;
    this.tvProUpgradeTotalPayment = tvProUpgradeTotalPayment;
  }

  /**
   * Returns the same view that was passed to bind, so the tree it heads contains every view
   * referenced by the fields.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the root's layout parameters from the XML
   * are not resolved against any container.
   */
  @NonNull
  public static ActivityProUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout parameters suited to
    // the parent's type without adding the view yet; the attach is done explicitly below.
    View root = inflater.inflate(R.layout.activity_pro_upgrade, parent, false);
    // When attachToParent is true, parent must be non-null, or the addView call throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view still throws here even though the root has
    // already been added to parent.
    return bind(root);
  }

  /**
   * findViewById searches rootView and all of its descendants, so this works on any tree that
   * contains these ids, not only one built by inflate; the root itself must still be a
   * ConstraintLayout for the final cast.
   */
  @NonNull
  public static ActivityProUpgradeBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported in the exception below.
    int id;
    missingId: {
      // Lookups follow field order, so when several views are absent the exception names the first
      // one in this sequence, which is the checkbox.
      id = R.id.cb_pro_upgrade_contract_checked;
      AppCompatCheckBox cbProUpgradeContractChecked = rootView.findViewById(id);
      if (cbProUpgradeContractChecked == null) {
        // Breaking out skips every later lookup and the construction, and leaves id set to the
        // checkbox's id.
        break missingId;
      }

      id = R.id.cl_pro_upgrade_pay_container;
      ConstraintLayout clProUpgradePayContainer = rootView.findViewById(id);
      if (clProUpgradePayContainer == null) {
        break missingId;
      }

      id = R.id.i_pro_upgrade_limited_time;
      // Fetched as a plain View because only the nested binding needs its type; a null result
      // exits before that nested bind is tried.
      View iProUpgradeLimitedTime = rootView.findViewById(id);
      if (iProUpgradeLimitedTime == null) {
        break missingId;
      }
      // The nested bind runs before the remaining lookups, so any failure it raises comes before a
      // missing view later in this list.
      LayoutLimitedTimeBinding binditProUpgradeLimitedTime = LayoutLimitedTimeBinding.bind(iProUpgradeLimitedTime);

      id = R.id.iv_pro_upgrade_summary_bg;
      AppCompatImageView ivProUpgradeSummaryBg = rootView.findViewById(id);
      if (ivProUpgradeSummaryBg == null) {
        break missingId;
      }

      id = R.id.iv_pro_upgrade_vip;
      AppCompatImageView ivProUpgradeVip = rootView.findViewById(id);
      if (ivProUpgradeVip == null) {
        break missingId;
      }

      id = R.id.ll_pro_upgrade_bottom_container;
      LinearLayout llProUpgradeBottomContainer = rootView.findViewById(id);
      if (llProUpgradeBottomContainer == null) {
        break missingId;
      }

      id = R.id.ll_pro_upgrade_contract_container;
      LinearLayout llProUpgradeContractContainer = rootView.findViewById(id);
      if (llProUpgradeContractContainer == null) {
        break missingId;
      }

      id = R.id.pb_pro_upgrade_loading;
      ProgressBar pbProUpgradeLoading = rootView.findViewById(id);
      if (pbProUpgradeLoading == null) {
        break missingId;
      }

      id = R.id.rv_pro_upgrade_option;
      RecyclerView rvProUpgradeOption = rootView.findViewById(id);
      if (rvProUpgradeOption == null) {
        break missingId;
      }

      id = R.id.rv_pro_upgrade_payment;
      RecyclerView rvProUpgradePayment = rootView.findViewById(id);
      if (rvProUpgradePayment == null) {
        break missingId;
      }

      id = R.id.tb_pro_upgrade_bar;
      Toolbar tbProUpgradeBar = rootView.findViewById(id);
      if (tbProUpgradeBar == null) {
        break missingId;
      }

      id = R.id.tv_pro_upgrade_contract_policy;
      AppCompatTextView tvProUpgradeContractPolicy = rootView.findViewById(id);
      if (tvProUpgradeContractPolicy == null) {
        break missingId;
      }

      id = R.id.tv_pro_upgrade_discount;
      AppCompatTextView tvProUpgradeDiscount = rootView.findViewById(id);
      if (tvProUpgradeDiscount == null) {
        break missingId;
      }

      id = R.id.tv_pro_upgrade_pay;
      AppCompatTextView tvProUpgradePay = rootView.findViewById(id);
      if (tvProUpgradePay == null) {
        break missingId;
      }

      id = R.id.tv_pro_upgrade_subtitle;
      // findViewById infers GradientTextView here, so a view of another class under this id throws
      // ClassCastException instead of taking the break.
      GradientTextView tvProUpgradeSubtitle = rootView.findViewById(id);
      if (tvProUpgradeSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_pro_upgrade_summary;
      AppCompatTextView tvProUpgradeSummary = rootView.findViewById(id);
      if (tvProUpgradeSummary == null) {
        break missingId;
      }

      id = R.id.tv_pro_upgrade_title;
      AppCompatTextView tvProUpgradeTitle = rootView.findViewById(id);
      if (tvProUpgradeTitle == null) {
        break missingId;
      }

      id = R.id.tv_pro_upgrade_total_payment;
      AppCompatTextView tvProUpgradeTotalPayment = rootView.findViewById(id);
      if (tvProUpgradeTotalPayment == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups returned non-null; the cast throws
      // ClassCastException if the root is not a ConstraintLayout.
      return new ActivityProUpgradeBinding((ConstraintLayout) rootView, cbProUpgradeContractChecked,
          clProUpgradePayContainer, binditProUpgradeLimitedTime, ivProUpgradeSummaryBg,
          ivProUpgradeVip, llProUpgradeBottomContainer, llProUpgradeContractContainer,
          pbProUpgradeLoading, rvProUpgradeOption, rvProUpgradePayment, tbProUpgradeBar,
          tvProUpgradeContractPolicy, tvProUpgradeDiscount, tvProUpgradePay, tvProUpgradeSubtitle,
          tvProUpgradeSummary, tvProUpgradeTitle, tvProUpgradeTotalPayment);
    }
    // id still holds the id that failed, so the message names the missing view, e.g.
    // "com.melbenex:id/tv_pro_upgrade_pay".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
