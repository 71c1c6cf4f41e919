/*
 * Wraps the three id-bearing views of the scan-setting layout: a RecyclerView, a Toolbar and a
 * title text view. inflate builds the tree and calls bind, which resolves the ids in order. bind
 * either returns a complete instance or throws a NullPointerException naming the first missing id.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;

public final class ActivityScanSettingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView rvScanSettingFunction;

  @NonNull
  public final Toolbar tbScanSettingBar;

  @NonNull
  public final AppCompatTextView tvScanSettingTitle;

  /**
   * Stores references only; every null check has already been done by bind.
   */
  private ActivityScanSettingBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView rvScanSettingFunction, @NonNull Toolbar tbScanSettingBar,
      @NonNull AppCompatTextView tvScanSettingTitle) {
    this.rootView = rootView;
    this.rvScanSettingFunction = rvScanSettingFunction;
    this.tbScanSettingBar = tbScanSettingBar;
    this.tvScanSettingTitle = tvScanSettingTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanSettingBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attach: the root comes back detached, and its layout parameters are not
    // resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent here without attaching lets the inflater derive layout parameters from it,
    // while the explicit addView below does the attaching.
    View root = inflater.inflate(R.layout.activity_scan_setting, parent, false);
    // Requires a non-null parent when true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanSettingBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported in the exception below.
    int id;
    missingId: {
      id = R.id.rv_scan_setting_function;
      RecyclerView rvScanSettingFunction = rootView.findViewById(id);
      if (rvScanSettingFunction == null) {
        break missingId;
      }

      id = R.id.tb_scan_setting_bar;
      Toolbar tbScanSettingBar = rootView.findViewById(id);
      if (tbScanSettingBar == null) {
        break missingId;
      }

      id = R.id.tv_scan_setting_title;
      AppCompatTextView tvScanSettingTitle = rootView.findViewById(id);
      if (tvScanSettingTitle == null) {
        break missingId;
      }

      return new ActivityScanSettingBinding((ConstraintLayout) rootView, rvScanSettingFunction,
          tbScanSettingBar, tvScanSettingTitle);
    }
    // id still holds the last id that was set, which is the one whose lookup failed, so the
    // message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
