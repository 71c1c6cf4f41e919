/*
 * Binds the ten views of the fragment_verification_code layout, whose root is a RelativeLayout, to
 * typed final fields. inflate creates the layout and hands its root to bind, and bind can also
 * take a root inflated elsewhere. bind looks up each view in declaration order and constructs the
 * binding only once all ten are present; otherwise it throws a NullPointerException carrying the
 * resource name of the first missing id.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;
import com.rengwuxian.materialedittext.MaterialEditText;

public final class FragmentVerificationCodeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnSubmit;

  /**
   * Typed MaterialEditText, so the et_account_verify element must be that class or a subclass for
   * bind to succeed.
   */
  @NonNull
  public final MaterialEditText etAccountVerify;

  @NonNull
  public final ImageView imgBack;

  @NonNull
  public final LinearLayout layoutVerificationHead;

  @NonNull
  public final FrameLayout layoutVerify;

  @NonNull
  public final TextView tvAccount;

  /**
   * Uses the same R.id.tv_jump_over as FragmentOtherWayLoginBinding. Each binding resolves it only
   * within its own root, so the two fields refer to different views.
   */
  @NonNull
  public final TextView tvJumpOver;

  @NonNull
  public final TextView tvNotReceiveVerifyCode;

  @NonNull
  public final TextView tvResend;

  @NonNull
  public final TextView tvVerificationTips;

  private FragmentVerificationCodeBinding(@NonNull RelativeLayout rootView,
      @NonNull Button btnSubmit, @NonNull MaterialEditText etAccountVerify,
      @NonNull ImageView imgBack, @NonNull LinearLayout layoutVerificationHead,
      @NonNull FrameLayout layoutVerify, @NonNull TextView tvAccount, @NonNull TextView tvJumpOver,
      @NonNull TextView tvNotReceiveVerifyCode, @NonNull TextView tvResend,
      @NonNull TextView tvVerificationTips) {
    this.rootView = rootView;
    this.btnSubmit = btnSubmit;
    this.etAccountVerify = etAccountVerify;
    this.imgBack = imgBack;
    this.layoutVerificationHead = layoutVerificationHead;
    this.layoutVerify = layoutVerify;
    this.tvAccount = tvAccount;
    this.tvJumpOver = tvJumpOver;
    this.tvNotReceiveVerifyCode = tvNotReceiveVerifyCode;
    this.tvResend = tvResend;
    this.tvVerificationTips = tvVerificationTips;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVerificationCodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and nothing attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVerificationCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the layout root, not the parent; the parent
    // only contributes layout params. Attaching below requires a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_verification_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVerificationCodeBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btn_submit;
      Button btnSubmit = (Button) rootView.findViewById(id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.et_account_verify;
      MaterialEditText etAccountVerify = (MaterialEditText) rootView.findViewById(id);
      if (etAccountVerify == null) {
        break missingId;
      }

      id = R.id.img_back;
      ImageView imgBack = (ImageView) rootView.findViewById(id);
      if (imgBack == null) {
        break missingId;
      }

      id = R.id.layout_verification_head;
      LinearLayout layoutVerificationHead = (LinearLayout) rootView.findViewById(id);
      if (layoutVerificationHead == null) {
        break missingId;
      }

      id = R.id.layout_verify;
      // layout_verify must be a FrameLayout; another ViewGroup type under this id throws
      // ClassCastException rather than reaching the missing-view message.
      FrameLayout layoutVerify = (FrameLayout) rootView.findViewById(id);
      if (layoutVerify == null) {
        break missingId;
      }

      id = R.id.tv_account;
      TextView tvAccount = (TextView) rootView.findViewById(id);
      if (tvAccount == null) {
        break missingId;
      }

      id = R.id.tv_jump_over;
      TextView tvJumpOver = (TextView) rootView.findViewById(id);
      if (tvJumpOver == null) {
        break missingId;
      }

      id = R.id.tv_not_receive_verify_code;
      TextView tvNotReceiveVerifyCode = (TextView) rootView.findViewById(id);
      if (tvNotReceiveVerifyCode == null) {
        break missingId;
      }

      id = R.id.tv_resend;
      TextView tvResend = (TextView) rootView.findViewById(id);
      if (tvResend == null) {
        break missingId;
      }

      id = R.id.tv_verification_tips;
      TextView tvVerificationTips = (TextView) rootView.findViewById(id);
      if (tvVerificationTips == null) {
        break missingId;
      }

      // Reached only after all ten lookups succeed; the root must be a RelativeLayout for the
      // cast.
      return new FragmentVerificationCodeBinding((RelativeLayout) rootView, btnSubmit,
          etAccountVerify, imgBack, layoutVerificationHead, layoutVerify, tvAccount, tvJumpOver,
          tvNotReceiveVerifyCode, tvResend, tvVerificationTips);
    }
    // If tv_resend is absent, for example, id holds R.id.tv_resend at the break, the message ends
    // in :id/tv_resend, and tv_verification_tips is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
