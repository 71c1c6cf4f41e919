/*
 * Binds the settings layout: inflate builds the view tree, and bind resolves six id-bearing views.
 * One of them is a nested section, which is wrapped by LayoutSettingUpgradeBinding. bind checks
 * the ids in a fixed order and stops at the first missing one, putting its resource name in a
 * NullPointerException; only a complete set yields an instance. getRoot returns the
 * ConstraintLayout root of the tree.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;

public final class ActivitySettingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds the nested binding object, not the raw view found under its id.
   */
  @NonNull
  public final LayoutSettingUpgradeBinding iSettingUpgradeContainer;

  @NonNull
  public final RecyclerView rvSettingModule;

  @NonNull
  public final Space sSettingTopPlaceholder;

  @NonNull
  public final Toolbar tbSettingBar;

  @NonNull
  public final AppCompatTextView tvSettingTitle;

  /**
   * Typed as plain View, so bind accepts a view of any class for this id and no narrower cast can
   * fail.
   */
  @NonNull
  public final View vSettingTopBg;

  private ActivitySettingBinding(@NonNull ConstraintLayout rootView,
      @NonNull LayoutSettingUpgradeBinding iSettingUpgradeContainer,
      @NonNull RecyclerView rvSettingModule, @NonNull Space sSettingTopPlaceholder,
      @NonNull Toolbar tbSettingBar, @NonNull AppCompatTextView tvSettingTitle,
      @NonNull View vSettingTopBg) {
    this.rootView = rootView;
    this.iSettingUpgradeContainer = iSettingUpgradeContainer;
    this.rvSettingModule = rvSettingModule;
    this.sSettingTopPlaceholder = sSettingTopPlaceholder;
    this.tbSettingBar = tbSettingBar;
    this.tvSettingTitle = tvSettingTitle;
    this.vSettingTopBg = vSettingTopBg;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent with no attach returns a detached root whose layout parameters are not resolved
    // against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_setting, parent, false);
    // True requires a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported in the exception below.
    int id;
    missingId: {
      id = R.id.i_setting_upgrade_container;
      // Fetched as a plain View and passed to the nested bind only after the null check, so that
      // bind never receives null.
      View iSettingUpgradeContainer = rootView.findViewById(id);
      if (iSettingUpgradeContainer == null) {
        break missingId;
      }
      // Runs before the remaining five lookups, so any failure raised inside it comes before a
      // missing view later in this list.
      LayoutSettingUpgradeBinding binditSettingUpgradeContainer = LayoutSettingUpgradeBinding.bind(iSettingUpgradeContainer);

      id = R.id.rv_setting_module;
      RecyclerView rvSettingModule = rootView.findViewById(id);
      if (rvSettingModule == null) {
        break missingId;
      }

      id = R.id.s_setting_top_placeholder;
      Space sSettingTopPlaceholder = rootView.findViewById(id);
      if (sSettingTopPlaceholder == null) {
        break missingId;
      }

      id = R.id.tb_setting_bar;
      Toolbar tbSettingBar = rootView.findViewById(id);
      if (tbSettingBar == null) {
        break missingId;
      }

      id = R.id.tv_setting_title;
      AppCompatTextView tvSettingTitle = rootView.findViewById(id);
      if (tvSettingTitle == null) {
        break missingId;
      }

      id = R.id.v_setting_top_bg;
      View vSettingTopBg = rootView.findViewById(id);
      if (vSettingTopBg == null) {
        break missingId;
      }

      // Reached only when all six views were found; the root cast throws ClassCastException if the
      // root is not a ConstraintLayout.
      return new ActivitySettingBinding((ConstraintLayout) rootView,
          binditSettingUpgradeContainer, rvSettingModule, sSettingTopPlaceholder, tbSettingBar,
          tvSettingTitle, vSettingTopBg);
    }
    // Each break happens right after id is assigned, so the resolved name belongs to the view
    // whose lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
