/*
 * Binds the about screen's layout to typed fields. inflate builds the view tree from the layout
 * resource, attaches it to a parent only on request, and hands it to bind. bind looks up five
 * child views by id and stores them together with the root. A binding is created only when every
 * view is found; otherwise bind throws before any object exists, so callers never get a partly
 * filled binding.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;

public final class ActivityAboutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView ivAboutLogo;

  @NonNull
  public final RecyclerView rvAboutFunction;

  @NonNull
  public final Toolbar tbAboutBar;

  @NonNull
  public final AppCompatTextView tvAboutName;

  @NonNull
  public final AppCompatTextView tvAboutTitle;

  private ActivityAboutBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView ivAboutLogo, @NonNull RecyclerView rvAboutFunction,
      @NonNull Toolbar tbAboutBar, @NonNull AppCompatTextView tvAboutName,
      @NonNull AppCompatTextView tvAboutTitle) {
    this.rootView = rootView;
    this.ivAboutLogo = ivAboutLogo;
    this.rvAboutFunction = rvAboutFunction;
    this.tbAboutBar = tbAboutBar;
    this.tvAboutName = tvAboutName;
    this.tvAboutTitle = tvAboutTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation itself never attaches; a non-null parent only supplies the root's layout params,
    // and attaching is left to addView below, which needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A failed lookup breaks to the error path below, skipping the constructor. Lookups run in
    // field order, so if the logo, list, toolbar and name are found but the title is absent, id
    // still holds R.id.tv_about_title and that name is reported.
    missingId: {
      id = R.id.iv_about_logo;
      AppCompatImageView ivAboutLogo = (AppCompatImageView) rootView.findViewById(id);
      if (ivAboutLogo == null) {
        break missingId;
      }

      id = R.id.rv_about_function;
      RecyclerView rvAboutFunction = (RecyclerView) rootView.findViewById(id);
      if (rvAboutFunction == null) {
        break missingId;
      }

      id = R.id.tb_about_bar;
      Toolbar tbAboutBar = (Toolbar) rootView.findViewById(id);
      if (tbAboutBar == null) {
        break missingId;
      }

      id = R.id.tv_about_name;
      AppCompatTextView tvAboutName = (AppCompatTextView) rootView.findViewById(id);
      if (tvAboutName == null) {
        break missingId;
      }

      id = R.id.tv_about_title;
      AppCompatTextView tvAboutTitle = (AppCompatTextView) rootView.findViewById(id);
      if (tvAboutTitle == null) {
        break missingId;
      }

      return new ActivityAboutBinding((ConstraintLayout) rootView, ivAboutLogo, rvAboutFunction,
          tbAboutBar, tvAboutName, tvAboutTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
