/*
 * Gives typed access to the thirteen views of the fragment_other_way_login layout: a
 * MaterialEditText, a Button, image views, text views and two nested layouts under a
 * RelativeLayout root. inflate creates the layout and passes its root to bind, and bind may also
 * be called on a root inflated elsewhere. bind looks the views up one by one in declaration order
 * and builds the binding only after all thirteen are found, so callers can rely on every public
 * field being non-null.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;
import com.rengwuxian.materialedittext.MaterialEditText;

public final class FragmentOtherWayLoginBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * An ImageView despite its btn prefix; the btn_delete_account element must be an ImageView or a
   * subclass.
   */
  @NonNull
  public final ImageView btnDeleteAccount;

  @NonNull
  public final Button btnGetVerificationCode;

  @NonNull
  public final MaterialEditText etAccount;

  @NonNull
  public final LinearLayout etAccountLayout;

  /**
   * Typed TextView, so the img_close element must be a TextView or a subclass even though its name
   * starts with img.
   */
  @NonNull
  public final TextView imgClose;

  @NonNull
  public final ImageView imgMainIcon;

  @NonNull
  public final ImageView imgOneClickLogin;

  /**
   * A RelativeLayout found by id, kept apart from the root returned by getRoot. The two are the
   * same object only if the root itself carries this id, because findViewById also matches the
   * view it is called on.
   */
  @NonNull
  public final RelativeLayout layoutOtherWayLogin;

  @NonNull
  public final LinearLayout layoutOtherWayLoginHead;

  @NonNull
  public final TextView tvAccountErrorTips;

  @NonNull
  public final TextView tvJumpOver;

  @NonNull
  public final TextView tvOneClickLogin;

  @NonNull
  public final TextView tvServiceProvider;

  private FragmentOtherWayLoginBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView btnDeleteAccount, @NonNull Button btnGetVerificationCode,
      @NonNull MaterialEditText etAccount, @NonNull LinearLayout etAccountLayout,
      @NonNull TextView imgClose, @NonNull ImageView imgMainIcon, @NonNull ImageView imgOneClickLogin,
      @NonNull RelativeLayout layoutOtherWayLogin, @NonNull LinearLayout layoutOtherWayLoginHead,
      @NonNull TextView tvAccountErrorTips, @NonNull TextView tvJumpOver,
      @NonNull TextView tvOneClickLogin, @NonNull TextView tvServiceProvider) {
    this.rootView = rootView;
    this.btnDeleteAccount = btnDeleteAccount;
    this.btnGetVerificationCode = btnGetVerificationCode;
    this.etAccount = etAccount;
    this.etAccountLayout = etAccountLayout;
    this.imgClose = imgClose;
    this.imgMainIcon = imgMainIcon;
    this.imgOneClickLogin = imgOneClickLogin;
    this.layoutOtherWayLogin = layoutOtherWayLogin;
    this.layoutOtherWayLoginHead = layoutOtherWayLoginHead;
    this.tvAccountErrorTips = tvAccountErrorTips;
    this.tvJumpOver = tvJumpOver;
    this.tvOneClickLogin = tvOneClickLogin;
    this.tvServiceProvider = tvServiceProvider;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOtherWayLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and nothing attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOtherWayLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching happens afterwards and only when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_other_way_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOtherWayLoginBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btn_delete_account;
      ImageView btnDeleteAccount = (ImageView) rootView.findViewById(id);
      if (btnDeleteAccount == null) {
        break missingId;
      }

      id = R.id.btn_get_verification_code;
      Button btnGetVerificationCode = (Button) rootView.findViewById(id);
      if (btnGetVerificationCode == null) {
        break missingId;
      }

      id = R.id.et_account;
      // A plain EditText under et_account would fail this cast with ClassCastException rather than
      // produce the missing-view error.
      MaterialEditText etAccount = (MaterialEditText) rootView.findViewById(id);
      if (etAccount == null) {
        break missingId;
      }

      id = R.id.et_account_layout;
      LinearLayout etAccountLayout = (LinearLayout) rootView.findViewById(id);
      if (etAccountLayout == null) {
        break missingId;
      }

      id = R.id.img_close;
      TextView imgClose = (TextView) rootView.findViewById(id);
      if (imgClose == null) {
        break missingId;
      }

      id = R.id.img_main_icon;
      ImageView imgMainIcon = (ImageView) rootView.findViewById(id);
      if (imgMainIcon == null) {
        break missingId;
      }

      id = R.id.img_one_click_login;
      ImageView imgOneClickLogin = (ImageView) rootView.findViewById(id);
      if (imgOneClickLogin == null) {
        break missingId;
      }

      id = R.id.layout_other_way_login;
      RelativeLayout layoutOtherWayLogin = (RelativeLayout) rootView.findViewById(id);
      if (layoutOtherWayLogin == null) {
        break missingId;
      }

      id = R.id.layout_other_way_login_head;
      LinearLayout layoutOtherWayLoginHead = (LinearLayout) rootView.findViewById(id);
      if (layoutOtherWayLoginHead == null) {
        break missingId;
      }

      id = R.id.tv_account_error_tips;
      TextView tvAccountErrorTips = (TextView) rootView.findViewById(id);
      if (tvAccountErrorTips == null) {
        break missingId;
      }

      id = R.id.tv_jump_over;
      TextView tvJumpOver = (TextView) rootView.findViewById(id);
      if (tvJumpOver == null) {
        break missingId;
      }

      id = R.id.tv_one_click_login;
      TextView tvOneClickLogin = (TextView) rootView.findViewById(id);
      if (tvOneClickLogin == null) {
        break missingId;
      }

      id = R.id.tv_service_provider;
      TextView tvServiceProvider = (TextView) rootView.findViewById(id);
      if (tvServiceProvider == null) {
        break missingId;
      }

      // All thirteen lookups passed; the root must be a RelativeLayout for this cast to succeed.
      return new FragmentOtherWayLoginBinding((RelativeLayout) rootView, btnDeleteAccount,
          btnGetVerificationCode, etAccount, etAccountLayout, imgClose, imgMainIcon,
          imgOneClickLogin, layoutOtherWayLogin, layoutOtherWayLoginHead, tvAccountErrorTips,
          tvJumpOver, tvOneClickLogin, tvServiceProvider);
    }
    // The id left by the break identifies the first gap in declaration order. If both tv_jump_over
    // and tv_service_provider were absent, for example, only :id/tv_jump_over would be reported,
    // because the lookups stop at the first failure.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
