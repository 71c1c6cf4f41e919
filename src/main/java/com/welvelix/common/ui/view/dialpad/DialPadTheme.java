package com.welvelix.common.ui.view.dialpad;

import androidx.annotation.DrawableRes;

/**
 * Look of the cells of a DialPadView.
 */
public class DialPadTheme {
    @DrawableRes
    public int backgroundDrawableResId;
    public int titleColor;
    /**
     * Font family name, as for Typeface.create; null gives the default font.
     */
    public String titleFont;
    public int subtitleColor;
    public String subtitleFont;
    /**
     * Whether the cells show the letters under the digits.
     */
    public boolean hasSubtitle;
}
