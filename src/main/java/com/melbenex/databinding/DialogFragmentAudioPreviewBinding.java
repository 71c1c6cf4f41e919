/*
 * Binds the audio preview dialog layout: a close icon, a state icon, a progress seek bar and five
 * text views under a LinearLayout root. inflate creates the view tree and passes it to bind. bind
 * looks up the eight ids in a fixed order and builds an immutable instance only when all are
 * found. At the first absent id, bind throws a NullPointerException naming it, and the lookups
 * after it are skipped. bind also works on a root inflated by other code, as long as that root
 * holds every id.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;

public final class DialogFragmentAudioPreviewBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the passed view to LinearLayout only after all eight lookups
   * have succeeded.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView ivAudioPreviewClose;

  @NonNull
  public final AppCompatImageView ivAudioPreviewState;

  @NonNull
  public final AppCompatSeekBar sbAudioPreviewProgress;

  @NonNull
  public final AppCompatTextView tvAudioPreviewDuration;

  @NonNull
  public final AppCompatTextView tvAudioPreviewFormat;

  @NonNull
  public final AppCompatTextView tvAudioPreviewHint;

  @NonNull
  public final AppCompatTextView tvAudioPreviewName;

  @NonNull
  public final AppCompatTextView tvAudioPreviewProgress;

  /**
   * Private so that each instance comes from bind, which has already rejected null for every
   * argument.
   */
  private DialogFragmentAudioPreviewBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView ivAudioPreviewClose,
      @NonNull AppCompatImageView ivAudioPreviewState,
      @NonNull AppCompatSeekBar sbAudioPreviewProgress,
      @NonNull AppCompatTextView tvAudioPreviewDuration,
      @NonNull AppCompatTextView tvAudioPreviewFormat,
      @NonNull AppCompatTextView tvAudioPreviewHint,
      @NonNull AppCompatTextView tvAudioPreviewName,
      @NonNull AppCompatTextView tvAudioPreviewProgress) {
    this.rootView = rootView;
    this.ivAudioPreviewClose = ivAudioPreviewClose;
    this.ivAudioPreviewState = ivAudioPreviewState;
    this.sbAudioPreviewProgress = sbAudioPreviewProgress;
    this.tvAudioPreviewDuration = tvAudioPreviewDuration;
    this.tvAudioPreviewFormat = tvAudioPreviewFormat;
    this.tvAudioPreviewHint = tvAudioPreviewHint;
    this.tvAudioPreviewName = tvAudioPreviewName;
    this.tvAudioPreviewProgress = tvAudioPreviewProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFragmentAudioPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the caller must add getRoot to a hierarchy
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFragmentAudioPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false for attaching, so a given parent only supplies layout params;
    // when attachToParent is true the explicit addView needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_fragment_audio_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFragmentAudioPreviewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Lookups follow declaration order and leave the block at the first null. For example, if
    // sb_audio_preview_progress and tv_audio_preview_name are both absent, the message names the
    // seek bar and the name view is never searched.
    missingId: {
      id = R.id.iv_audio_preview_close;
      AppCompatImageView ivAudioPreviewClose = rootView.findViewById(id);
      if (ivAudioPreviewClose == null) {
        break missingId;
      }

      id = R.id.iv_audio_preview_state;
      AppCompatImageView ivAudioPreviewState = rootView.findViewById(id);
      if (ivAudioPreviewState == null) {
        break missingId;
      }

      id = R.id.sb_audio_preview_progress;
      // findViewById is generic, so this assignment casts its result. A view under this id that is
      // not an AppCompatSeekBar throws ClassCastException rather than breaking out.
      AppCompatSeekBar sbAudioPreviewProgress = rootView.findViewById(id);
      if (sbAudioPreviewProgress == null) {
        break missingId;
      }

      id = R.id.tv_audio_preview_duration;
      AppCompatTextView tvAudioPreviewDuration = rootView.findViewById(id);
      if (tvAudioPreviewDuration == null) {
        break missingId;
      }

      id = R.id.tv_audio_preview_format;
      AppCompatTextView tvAudioPreviewFormat = rootView.findViewById(id);
      if (tvAudioPreviewFormat == null) {
        break missingId;
      }

      id = R.id.tv_audio_preview_hint;
      AppCompatTextView tvAudioPreviewHint = rootView.findViewById(id);
      if (tvAudioPreviewHint == null) {
        break missingId;
      }

      id = R.id.tv_audio_preview_name;
      AppCompatTextView tvAudioPreviewName = rootView.findViewById(id);
      if (tvAudioPreviewName == null) {
        break missingId;
      }

      id = R.id.tv_audio_preview_progress;
      AppCompatTextView tvAudioPreviewProgress = rootView.findViewById(id);
      if (tvAudioPreviewProgress == null) {
        break missingId;
      }

      // Reached only after every lookup returned a view; a root that is not a LinearLayout throws
      // ClassCastException here.
      return new DialogFragmentAudioPreviewBinding((LinearLayout) rootView, ivAudioPreviewClose,
          ivAudioPreviewState, sbAudioPreviewProgress, tvAudioPreviewDuration, tvAudioPreviewFormat,
          tvAudioPreviewHint, tvAudioPreviewName, tvAudioPreviewProgress);
    }
    // Resolves the last id stored before the break into its package:type/entry name, so the
    // exception identifies the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
