/*
 * Binds the video preview screen: a player, a thumbnail, play and loading indicators, a toolbar,
 * an upgrade text and three frame containers. The bottom bar and media controller come from
 * included layouts, and each is exposed as its own binding object. inflate passes the root to
 * bind, which looks up each id in a fixed order. For the two includes, bind delegates to the
 * nested classes' bind methods, so one call resolves the whole tree. The first missing view ends
 * binding with a NullPointerException, and nothing is constructed.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;

public final class ActivityVideoPreviewBinding implements ViewBinding {
  /**
   * Returned by getRoot. The cast to ConstraintLayout in bind happens only after every lookup,
   * including the nested ones, has succeeded.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout flVideoPreviewFullscreen;

  @NonNull
  public final FrameLayout flVideoPreviewHintContainer;

  @NonNull
  public final FrameLayout flVideoPreviewPlayerContainer;

  /**
   * Holds a binding over the included bottom-bar layout rather than a raw view, so its children
   * are already resolved when this object exists.
   */
  @NonNull
  public final LayoutPreviewBottomBarBinding iVideoPreviewBottomBar;

  /**
   * Same pattern as the bottom bar: the media controller include is exposed through its own
   * binding, created during this class's bind.
   */
  @NonNull
  public final LayoutMediaControllerBinding iVideoPreviewController;

  @NonNull
  public final AppCompatImageView ivVideoPreviewPlay;

  @NonNull
  public final AppCompatImageView ivVideoPreviewThumbnail;

  @NonNull
  public final ProgressBar pbVideoPreviewLoading;

  @NonNull
  public final Toolbar tbVideoPreviewBar;

  @NonNull
  public final AppCompatTextView tvVideoPreviewUpgrade;

  @NonNull
  public final VideoView vvVideoPreviewPlayer;

  /**
   * Private so that every instance passes through bind's null checks, including the construction
   * of both nested bindings.
   */
  private ActivityVideoPreviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout flVideoPreviewFullscreen,
      @NonNull FrameLayout flVideoPreviewHintContainer,
      @NonNull FrameLayout flVideoPreviewPlayerContainer,
      @NonNull LayoutPreviewBottomBarBinding iVideoPreviewBottomBar,
      @NonNull LayoutMediaControllerBinding iVideoPreviewController,
      @NonNull AppCompatImageView ivVideoPreviewPlay,
      @NonNull AppCompatImageView ivVideoPreviewThumbnail, @NonNull ProgressBar pbVideoPreviewLoading,
      @NonNull Toolbar tbVideoPreviewBar, @NonNull AppCompatTextView tvVideoPreviewUpgrade,
      @NonNull VideoView vvVideoPreviewPlayer) {
    this.rootView = rootView;
    this.flVideoPreviewFullscreen = flVideoPreviewFullscreen;
    this.flVideoPreviewHintContainer = flVideoPreviewHintContainer;
    this.flVideoPreviewPlayerContainer = flVideoPreviewPlayerContainer;
    this.iVideoPreviewBottomBar = iVideoPreviewBottomBar;
    this.iVideoPreviewController = iVideoPreviewController;
    this.ivVideoPreviewPlay = ivVideoPreviewPlay;
    this.ivVideoPreviewThumbnail = ivVideoPreviewThumbnail;
    this.pbVideoPreviewLoading = pbVideoPreviewLoading;
    this.tbVideoPreviewBar = tbVideoPreviewBar;
    this.tvVideoPreviewUpgrade = tvVideoPreviewUpgrade;
    this.vvVideoPreviewPlayer = vvVideoPreviewPlayer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the caller adds getRoot to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached; a given parent only shapes layout params. If attachToParent is
    // true, parent has to be non-null because addView is then called on it.
    View root = inflater.inflate(R.layout.activity_video_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoPreviewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Ids are checked in declaration order, so only the first missing one is reported. If both
    // fl_video_preview_fullscreen and vv_video_preview_player are gone, the message names the
    // fullscreen frame.
    missingId: {
      id = R.id.fl_video_preview_fullscreen;
      // findViewById is generic, so this assignment casts its result; a view of an unrelated class
      // under this id throws ClassCastException rather than breaking out.
      FrameLayout flVideoPreviewFullscreen = rootView.findViewById(id);
      if (flVideoPreviewFullscreen == null) {
        break missingId;
      }

      id = R.id.fl_video_preview_hint_container;
      FrameLayout flVideoPreviewHintContainer = rootView.findViewById(id);
      if (flVideoPreviewHintContainer == null) {
        break missingId;
      }

      id = R.id.fl_video_preview_player_container;
      FrameLayout flVideoPreviewPlayerContainer = rootView.findViewById(id);
      if (flVideoPreviewPlayerContainer == null) {
        break missingId;
      }

      id = R.id.i_video_preview_bottom_bar;
      // The include root is fetched as a plain View because only its presence matters here; typing
      // its children is left to the nested bind.
      View iVideoPreviewBottomBar = rootView.findViewById(id);
      if (iVideoPreviewBottomBar == null) {
        break missingId;
      }
      // The nested bind runs before the lookups that follow. If a view inside the included layout
      // is missing, that class throws with its own id, and the later ids here are never checked.
      LayoutPreviewBottomBarBinding binditVideoPreviewBottomBar = LayoutPreviewBottomBarBinding.bind(iVideoPreviewBottomBar);

      id = R.id.i_video_preview_controller;
      View iVideoPreviewController = rootView.findViewById(id);
      if (iVideoPreviewController == null) {
        break missingId;
      }
      // The same ordering applies: a gap inside the controller layout is reported before any
      // absent view further down this method.
      LayoutMediaControllerBinding binditVideoPreviewController = LayoutMediaControllerBinding.bind(iVideoPreviewController);

      id = R.id.iv_video_preview_play;
      AppCompatImageView ivVideoPreviewPlay = rootView.findViewById(id);
      if (ivVideoPreviewPlay == null) {
        break missingId;
      }

      id = R.id.iv_video_preview_thumbnail;
      AppCompatImageView ivVideoPreviewThumbnail = rootView.findViewById(id);
      if (ivVideoPreviewThumbnail == null) {
        break missingId;
      }

      id = R.id.pb_video_preview_loading;
      ProgressBar pbVideoPreviewLoading = rootView.findViewById(id);
      if (pbVideoPreviewLoading == null) {
        break missingId;
      }

      id = R.id.tb_video_preview_bar;
      Toolbar tbVideoPreviewBar = rootView.findViewById(id);
      if (tbVideoPreviewBar == null) {
        break missingId;
      }

      id = R.id.tv_video_preview_upgrade;
      AppCompatTextView tvVideoPreviewUpgrade = rootView.findViewById(id);
      if (tvVideoPreviewUpgrade == null) {
        break missingId;
      }

      id = R.id.vv_video_preview_player;
      VideoView vvVideoPreviewPlayer = rootView.findViewById(id);
      if (vvVideoPreviewPlayer == null) {
        break missingId;
      }

      // Receives the nested binding objects, not the raw include roots, so callers reach
      // controller and bottom-bar children through those fields.
      return new ActivityVideoPreviewBinding((ConstraintLayout) rootView, flVideoPreviewFullscreen,
          flVideoPreviewHintContainer, flVideoPreviewPlayerContainer, binditVideoPreviewBottomBar,
          binditVideoPreviewController, ivVideoPreviewPlay, ivVideoPreviewThumbnail,
          pbVideoPreviewLoading, tbVideoPreviewBar, tvVideoPreviewUpgrade, vvVideoPreviewPlayer);
    }
    // Names the id where the search stopped in package:type/entry form. A failure inside a nested
    // bind never reaches this line, because that class throws first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
