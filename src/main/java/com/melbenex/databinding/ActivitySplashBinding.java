/*
 * Wraps the inflated splash layout so callers reach its checkbox, privacy group, icon, policy
 * container and three text views through typed fields instead of repeated lookups. Either inflate
 * overload inflates the layout resource and passes the root to bind. bind resolves each child id
 * once and builds an immutable instance. bind can also be called directly on a root inflated
 * elsewhere. A missing child stops binding with a NullPointerException naming the first absent id,
 * so a partly filled instance is never returned.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;

public final class ActivitySplashBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the passed view to ConstraintLayout only after every child
   * lookup has succeeded.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatCheckBox cbSplashChecked;

  @NonNull
  public final Group gpSplashPrivacy;

  @NonNull
  public final AppCompatImageView ivSplashIcon;

  @NonNull
  public final LinearLayout llPrivacyPolicyContainer;

  @NonNull
  public final AppCompatTextView tvSplashPrivacyPolicy;

  @NonNull
  public final AppCompatTextView tvSplashStart;

  @NonNull
  public final AppCompatTextView tvSplashTitle;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null.
   */
  private ActivitySplashBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatCheckBox cbSplashChecked, @NonNull Group gpSplashPrivacy,
      @NonNull AppCompatImageView ivSplashIcon, @NonNull LinearLayout llPrivacyPolicyContainer,
      @NonNull AppCompatTextView tvSplashPrivacyPolicy, @NonNull AppCompatTextView tvSplashStart,
      @NonNull AppCompatTextView tvSplashTitle) {
    this.rootView = rootView;
    this.cbSplashChecked = cbSplashChecked;
    this.gpSplashPrivacy = gpSplashPrivacy;
    this.ivSplashIcon = ivSplashIcon;
    this.llPrivacyPolicyContainer = llPrivacyPolicyContainer;
    this.tvSplashPrivacyPolicy = tvSplashPrivacyPolicy;
    this.tvSplashStart = tvSplashStart;
    this.tvSplashTitle = tvSplashTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached; the caller must add getRoot to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false for attaching, so a given parent only supplies layout params
    // and attachment happens explicitly below. When attachToParent is true, parent must be
    // non-null for addView to be called on it.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Lookups run in declaration order and leave the block at the first null. For example, if both
    // iv_splash_icon and tv_splash_title are absent, the message names iv_splash_icon and
    // tv_splash_title is never searched.
    missingId: {
      id = R.id.cb_splash_checked;
      // findViewById is generic, so this assignment casts its result; a view with this id but an
      // unrelated class throws ClassCastException instead of breaking out.
      AppCompatCheckBox cbSplashChecked = rootView.findViewById(id);
      if (cbSplashChecked == null) {
        break missingId;
      }

      id = R.id.gp_splash_privacy;
      Group gpSplashPrivacy = rootView.findViewById(id);
      if (gpSplashPrivacy == null) {
        break missingId;
      }

      id = R.id.iv_splash_icon;
      AppCompatImageView ivSplashIcon = rootView.findViewById(id);
      if (ivSplashIcon == null) {
        break missingId;
      }

      id = R.id.ll_privacy_policy_container;
      LinearLayout llPrivacyPolicyContainer = rootView.findViewById(id);
      if (llPrivacyPolicyContainer == null) {
        break missingId;
      }

      id = R.id.tv_splash_privacy_policy;
      AppCompatTextView tvSplashPrivacyPolicy = rootView.findViewById(id);
      if (tvSplashPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.tv_splash_start;
      AppCompatTextView tvSplashStart = rootView.findViewById(id);
      if (tvSplashStart == null) {
        break missingId;
      }

      id = R.id.tv_splash_title;
      AppCompatTextView tvSplashTitle = rootView.findViewById(id);
      if (tvSplashTitle == null) {
        break missingId;
      }

      // Reached only when all seven lookups found a view. A root that is not a ConstraintLayout
      // then fails here with ClassCastException.
      return new ActivitySplashBinding((ConstraintLayout) rootView, cbSplashChecked,
          gpSplashPrivacy, ivSplashIcon, llPrivacyPolicyContainer, tvSplashPrivacyPolicy,
          tvSplashStart, tvSplashTitle);
    }
    // Turns the last recorded id into its package:type/entry resource name, so the message
    // identifies the view that is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
