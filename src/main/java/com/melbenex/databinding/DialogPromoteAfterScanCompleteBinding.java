/*
 * Binds the views of the dialog_promote_after_scan_complete layout to typed final fields so
 * callers can use them without their own lookups. Either inflate builds the layout and hands its
 * root to bind, or bind is called on a root inflated elsewhere. bind resolves the five child views
 * in a fixed order and either returns a fully populated binding or throws, so no public field is
 * ever null.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;

public final class DialogPromoteAfterScanCompleteBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final View headBackground;

  @NonNull
  public final ImageView premiumImageView;

  @NonNull
  public final TextView scannedCountTextView;

  @NonNull
  public final Button subscribeButton;

  /**
   * Private, so bind is the only path to an instance, and bind calls it only after every lookup
   * has succeeded.
   */
  private DialogPromoteAfterScanCompleteBinding(@NonNull FrameLayout rootView,
      @NonNull Button cancelButton, @NonNull View headBackground,
      @NonNull ImageView premiumImageView, @NonNull TextView scannedCountTextView,
      @NonNull Button subscribeButton) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.headBackground = headBackground;
    this.premiumImageView = premiumImageView;
    this.scannedCountTextView = scannedCountTextView;
    this.subscribeButton = subscribeButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPromoteAfterScanCompleteBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and nothing attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPromoteAfterScanCompleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can derive layout params for the root.
    // attachToRoot stays false so that bind receives the layout's own root rather than the parent.
    // Passing attachToParent true with a null parent throws a NullPointerException at addView.
    View root = inflater.inflate(R.layout.dialog_promote_after_scan_complete, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPromoteAfterScanCompleteBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.cancel_button;
      Button cancelButton = (Button) rootView.findViewById(id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.head_background;
      View headBackground = rootView.findViewById(id);
      if (headBackground == null) {
        break missingId;
      }

      id = R.id.premium_image_view;
      ImageView premiumImageView = (ImageView) rootView.findViewById(id);
      if (premiumImageView == null) {
        break missingId;
      }

      id = R.id.scanned_count_text_view;
      TextView scannedCountTextView = (TextView) rootView.findViewById(id);
      if (scannedCountTextView == null) {
        break missingId;
      }

      id = R.id.subscribe_button;
      Button subscribeButton = (Button) rootView.findViewById(id);
      if (subscribeButton == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a FrameLayout; any other type throws
      // ClassCastException here.
      return new DialogPromoteAfterScanCompleteBinding((FrameLayout) rootView, cancelButton,
          headBackground, premiumImageView, scannedCountTextView, subscribeButton);
    }
    // Reached only through a break, so id names the first absent view. Without head_background,
    // for example, the message ends in :id/head_background and the three later lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
