/*
 * Holds the views of the setting upgrade row: a LinearLayout root with two image views and a name
 * text view, exposed as final fields. Both inflate overloads inflate the layout and pass its root
 * to bind. bind finds each child by ID in a fixed order, and either returns a complete binding or
 * throws naming the first ID it could not find.
 */
package com.melbenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.melbenex.R;

@SuppressWarnings("AnyInspection")
public final class LayoutSettingUpgradeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView ivSettingModuleItemBack;

  @NonNull
  public final AppCompatImageView ivSettingModuleItemIcon;

  @NonNull
  public final AppCompatTextView tvSettingModuleItemName;

  private LayoutSettingUpgradeBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView ivSettingModuleItemBack,
      @NonNull AppCompatImageView ivSettingModuleItemIcon,
      @NonNull AppCompatTextView tvSettingModuleItemName) {
    this.rootView = rootView;
    this.ivSettingModuleItemBack = ivSettingModuleItemBack;
    this.ivSettingModuleItemIcon = ivSettingModuleItemIcon;
    this.tvSettingModuleItemName = tvSettingModuleItemName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSettingUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSettingUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false in the inflate call so the returned view is this layout's root, which is
    // what bind expects. Parent, if given, still shapes the layout parameters, and attachToParent
    // true requires it to be non-null.
    View root = inflater.inflate(R.layout.layout_setting_upgrade, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSettingUpgradeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run back image, then item icon, then name. id always holds the ID just tried, so
    // after a break it identifies exactly the missing view, and no partial binding is returned.
    missingId: {
      id = R.id.iv_setting_module_item_back;
      AppCompatImageView ivSettingModuleItemBack = rootView.findViewById(id);
      if (ivSettingModuleItemBack == null) {
        break missingId;
      }

      id = R.id.iv_setting_module_item_icon;
      AppCompatImageView ivSettingModuleItemIcon = rootView.findViewById(id);
      if (ivSettingModuleItemIcon == null) {
        break missingId;
      }

      id = R.id.tv_setting_module_item_name;
      AppCompatTextView tvSettingModuleItemName = rootView.findViewById(id);
      if (tvSettingModuleItemName == null) {
        break missingId;
      }

      // All three children were found. The root must be a LinearLayout or this cast throws.
      return new LayoutSettingUpgradeBinding((LinearLayout) rootView, ivSettingModuleItemBack,
          ivSettingModuleItemIcon, tvSettingModuleItemName);
    }
    // The message carries the resource name in package:type/entry form rather than the raw integer
    // ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
