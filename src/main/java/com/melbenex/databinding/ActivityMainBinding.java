/*
 * Binds the main screen's layout, whose root is a NestedScrollView, to eleven typed fields.
 * inflate turns the layout resource into a view tree, attaches it to a parent only on request, and
 * passes it to bind. bind looks up each child by id in a fixed order and builds the binding only
 * if all are present. A missing view makes bind throw with that view's resource name, so no partly
 * bound object is returned, and a view of the wrong type fails its cast instead.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.helper.widget.Layer;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final AppCompatButton btnTestRefresh;

  @NonNull
  public final Layer llSplashPromptContainer;

  @NonNull
  public final RecyclerView rvMainCategory;

  @NonNull
  public final Toolbar tbSplashBar;

  @NonNull
  public final AppCompatTextView tvMainRecoverPhotos;

  @NonNull
  public final AppCompatTextView tvMainTipsContentFirst;

  @NonNull
  public final AppCompatTextView tvMainTipsContentSecond;

  @NonNull
  public final AppCompatTextView tvMainTipsTitle;

  @NonNull
  public final View vMainTipsContentFirstPoint;

  @NonNull
  public final View vMainTipsContentSecondPoint;

  @NonNull
  public final View vMainTopBg;

  private ActivityMainBinding(@NonNull NestedScrollView rootView,
      @NonNull AppCompatButton btnTestRefresh, @NonNull Layer llSplashPromptContainer,
      @NonNull RecyclerView rvMainCategory, @NonNull Toolbar tbSplashBar,
      @NonNull AppCompatTextView tvMainRecoverPhotos,
      @NonNull AppCompatTextView tvMainTipsContentFirst,
      @NonNull AppCompatTextView tvMainTipsContentSecond,
      @NonNull AppCompatTextView tvMainTipsTitle, @NonNull View vMainTipsContentFirstPoint,
      @NonNull View vMainTipsContentSecondPoint, @NonNull View vMainTopBg) {
    this.rootView = rootView;
    this.btnTestRefresh = btnTestRefresh;
    this.llSplashPromptContainer = llSplashPromptContainer;
    this.rvMainCategory = rvMainCategory;
    this.tbSplashBar = tbSplashBar;
    this.tvMainRecoverPhotos = tvMainRecoverPhotos;
    this.tvMainTipsContentFirst = tvMainTipsContentFirst;
    this.tvMainTipsContentSecond = tvMainTipsContentSecond;
    this.tvMainTipsTitle = tvMainTipsTitle;
    this.vMainTipsContentFirstPoint = vMainTipsContentFirstPoint;
    this.vMainTipsContentSecondPoint = vMainTipsContentSecondPoint;
    this.vMainTopBg = vMainTopBg;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the root gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation itself never attaches; a non-null parent only supplies the root's layout params.
    // Attaching happens through addView below, which needs a non-null parent when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this block to the error path below, skipping the constructor.
    // Lookups follow field order, so if the first eight views are found and
    // vMainTipsContentFirstPoint is absent, id holds R.id.v_main_tips_content_first_point at the
    // break and that name ends up in the message.
    missingId: {
      id = R.id.btn_test_refresh;
      AppCompatButton btnTestRefresh = (AppCompatButton) rootView.findViewById(id);
      if (btnTestRefresh == null) {
        break missingId;
      }

      id = R.id.ll_splash_prompt_container;
      Layer llSplashPromptContainer = (Layer) rootView.findViewById(id);
      if (llSplashPromptContainer == null) {
        break missingId;
      }

      id = R.id.rv_main_category;
      RecyclerView rvMainCategory = (RecyclerView) rootView.findViewById(id);
      if (rvMainCategory == null) {
        break missingId;
      }

      id = R.id.tb_splash_bar;
      Toolbar tbSplashBar = (Toolbar) rootView.findViewById(id);
      if (tbSplashBar == null) {
        break missingId;
      }

      id = R.id.tv_main_recover_photos;
      AppCompatTextView tvMainRecoverPhotos = (AppCompatTextView) rootView.findViewById(id);
      if (tvMainRecoverPhotos == null) {
        break missingId;
      }

      id = R.id.tv_main_tips_content_first;
      AppCompatTextView tvMainTipsContentFirst = (AppCompatTextView) rootView.findViewById(id);
      if (tvMainTipsContentFirst == null) {
        break missingId;
      }

      id = R.id.tv_main_tips_content_second;
      AppCompatTextView tvMainTipsContentSecond = (AppCompatTextView) rootView.findViewById(id);
      if (tvMainTipsContentSecond == null) {
        break missingId;
      }

      id = R.id.tv_main_tips_title;
      AppCompatTextView tvMainTipsTitle = (AppCompatTextView) rootView.findViewById(id);
      if (tvMainTipsTitle == null) {
        break missingId;
      }

      id = R.id.v_main_tips_content_first_point;
      // No cast here or for the next two views, because their fields are declared as plain View;
      // any view type under these ids is accepted.
      View vMainTipsContentFirstPoint = rootView.findViewById(id);
      if (vMainTipsContentFirstPoint == null) {
        break missingId;
      }

      id = R.id.v_main_tips_content_second_point;
      View vMainTipsContentSecondPoint = rootView.findViewById(id);
      if (vMainTipsContentSecondPoint == null) {
        break missingId;
      }

      id = R.id.v_main_top_bg;
      View vMainTopBg = rootView.findViewById(id);
      if (vMainTopBg == null) {
        break missingId;
      }

      // Reached only after all eleven lookups succeed; the root cast throws ClassCastException if
      // the tree's top element is not a NestedScrollView.
      return new ActivityMainBinding((NestedScrollView) rootView, btnTestRefresh,
          llSplashPromptContainer, rvMainCategory, tbSplashBar, tvMainRecoverPhotos,
          tvMainTipsContentFirst, tvMainTipsContentSecond, tvMainTipsTitle,
          vMainTipsContentFirstPoint, vMainTipsContentSecondPoint, vMainTopBg);
    }
    // getResourceName turns the last attempted id into its full resource name, which is appended
    // to the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
