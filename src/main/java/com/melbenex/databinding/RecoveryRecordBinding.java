/*
 * Holds the recovery-record screen's views in final fields that the constructor sets once: a
 * RecyclerView, the SwipeRefreshLayout and a toolbar, all public, plus the private root
 * LinearLayout that getRoot returns.
 */
package com.melbenex.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

/**
 * Binding for activity_recovery_record. The activity looks its views up itself and hands them to
 * the public constructor.
 */
public final class RecoveryRecordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final Toolbar tbRecoveryRecordBar;

  /**
   * Stores each view as given, with no lookup or inflation of its own.
   */
  public RecoveryRecordBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView recyclerView,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull Toolbar tbRecoveryRecordBar) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
    this.tbRecoveryRecordBar = tbRecoveryRecordBar;
  }

  /**
   * Returns the root with its LinearLayout type rather than as a plain View.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
