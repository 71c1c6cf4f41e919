package com.welvelix.common.ui;

import android.content.Context;
import android.util.TypedValue;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorRes;

/**
 * Resolves theme attributes to the color resources they point at.
 */
public class UiResourceUtils {

    /**
     * The color resource that the theme gives for the attribute, or the fallback when the theme
     * does not set it to a resource.
     */
    @ColorRes
    public static int getColorResIdOfAttr(Context context, @AttrRes int attr, @ColorRes int fallbackColorResId) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, typedValue, true) && typedValue.resourceId != 0) {
            return typedValue.resourceId;
        }
        return fallbackColorResId;
    }

    /**
     * The theme's colorPrimary, or th_primary when the theme has none.
     */
    @ColorRes
    public static int getPrimaryColorResId(Context context) {
        return getColorResIdOfAttr(context, R.attr.colorPrimary, R.color.th_primary);
    }
}
