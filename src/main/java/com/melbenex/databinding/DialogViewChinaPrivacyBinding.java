/*
 * Holds typed references to the five views of the dialog_view_china_privacy layout, whose root is
 * a LinearLayout. The views come either from inflate, which creates the layout and passes its root
 * to bind, or from bind called on an existing root. bind fills every field or throws a
 * NullPointerException naming the first missing id.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;

public final class DialogViewChinaPrivacyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAuthorize;

  /**
   * Declared as TextView rather than Button, so the btn_disagree element only needs to be a
   * TextView or a subclass.
   */
  @NonNull
  public final TextView btnDisagree;

  @NonNull
  public final TextView tvIntroPrivacy;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvViewPrivacy;

  private DialogViewChinaPrivacyBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnAuthorize, @NonNull TextView btnDisagree,
      @NonNull TextView tvIntroPrivacy, @NonNull TextView tvTitle,
      @NonNull TextView tvViewPrivacy) {
    this.rootView = rootView;
    this.btnAuthorize = btnAuthorize;
    this.btnDisagree = btnDisagree;
    this.tvIntroPrivacy = tvIntroPrivacy;
    this.tvTitle = tvTitle;
    this.tvViewPrivacy = tvViewPrivacy;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogViewChinaPrivacyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogViewChinaPrivacyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and then attaches only on request, so bind always gets the layout
    // root. A null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.dialog_view_china_privacy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogViewChinaPrivacyBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btn_authorize;
      Button btnAuthorize = (Button) rootView.findViewById(id);
      if (btnAuthorize == null) {
        break missingId;
      }

      id = R.id.btn_disagree;
      TextView btnDisagree = (TextView) rootView.findViewById(id);
      if (btnDisagree == null) {
        break missingId;
      }

      id = R.id.tv_intro_privacy;
      TextView tvIntroPrivacy = (TextView) rootView.findViewById(id);
      if (tvIntroPrivacy == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = (TextView) rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_view_privacy;
      TextView tvViewPrivacy = (TextView) rootView.findViewById(id);
      if (tvViewPrivacy == null) {
        break missingId;
      }

      // Reached only when all five lookups found a view; the cast requires the root to be a
      // LinearLayout.
      return new DialogViewChinaPrivacyBinding((LinearLayout) rootView, btnAuthorize, btnDisagree,
          tvIntroPrivacy, tvTitle, tvViewPrivacy);
    }
    // If tv_title is missing, for example, id equals R.id.tv_title here and the message ends in
    // :id/tv_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
