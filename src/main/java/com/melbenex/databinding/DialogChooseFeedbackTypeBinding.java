/*
 * Binds the feedback-type dialog layout, exposing its attach-log checkbox, its list and its title
 * under a FrameLayout root. Either inflate overload passes the inflated root to bind, which looks
 * up the three ids in order and builds the instance only if all are present. Otherwise it throws a
 * NullPointerException naming the first missing id.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;

public final class DialogChooseFeedbackTypeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CheckBox cbAttachLog;

  @NonNull
  public final ListView lvAppList;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private so that instances come only from bind, after every view has been found.
   */
  private DialogChooseFeedbackTypeBinding(@NonNull FrameLayout rootView,
      @NonNull CheckBox cbAttachLog, @NonNull ListView lvAppList, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.cbAttachLog = cbAttachLog;
    this.lvAppList = lvAppList;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChooseFeedbackTypeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves attachment to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChooseFeedbackTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself; when attachToParent is true the code calls
    // parent.addView, so parent must then be non-null.
    View root = inflater.inflate(R.layout.dialog_choose_feedback_type, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChooseFeedbackTypeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // The order cb, lv, tv decides what is reported: with lv_app_list and tv_title both missing,
    // the message names lv_app_list.
    missingId: {
      id = R.id.cb_attach_log;
      // findViewById is generic, so an id found on a view of another class throws
      // ClassCastException at this assignment.
      CheckBox cbAttachLog = rootView.findViewById(id);
      if (cbAttachLog == null) {
        break missingId;
      }

      id = R.id.lv_app_list;
      ListView lvAppList = rootView.findViewById(id);
      if (lvAppList == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast to FrameLayout comes only after all three lookups, so a root of another type
      // fails here.
      return new DialogChooseFeedbackTypeBinding((FrameLayout) rootView, cbAttachLog, lvAppList,
          tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
