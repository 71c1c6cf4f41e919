/*
 * Wraps the dialog_fragment_file_format layout in a holder with direct references to its list and
 * title, so callers look each view up once. inflate builds the view tree and passes its root to
 * bind. bind searches that tree for both required IDs in a fixed order. It either returns a holder
 * or throws naming the first ID it could not find.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;

public final class DialogFragmentFileFormatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvFileFormat;

  @NonNull
  public final AppCompatTextView tvFileFormatTitle;

  private DialogFragmentFileFormatBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView rvFileFormat, @NonNull AppCompatTextView tvFileFormatTitle) {
    this.rootView = rootView;
    this.rvFileFormat = rvFileFormat;
    this.tvFileFormatTitle = tvFileFormatTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFragmentFileFormatBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFragmentFileFormatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater size the root's layout params for that parent
    // without adding it. The add happens just below, so attachToParent set to true with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_fragment_file_format, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFragmentFileFormatBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found.
    int id;
    // Each step stores its ID in id before searching, so breaking out reports that exact view. For
    // example, if the list is found but the title is not, id is R.id.tv_file_format_title when the
    // message is built.
    missingId: {
      id = R.id.rv_file_format;
      RecyclerView rvFileFormat = rootView.findViewById(id);
      if (rvFileFormat == null) {
        break missingId;
      }

      id = R.id.tv_file_format_title;
      AppCompatTextView tvFileFormatTitle = rootView.findViewById(id);
      if (tvFileFormatTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here instead of reaching the constructor.
      return new DialogFragmentFileFormatBinding((LinearLayout) rootView, rvFileFormat,
          tvFileFormatTitle);
    }
    // getResourceName turns the numeric ID into its full resource name, so the message shows a
    // readable name rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
