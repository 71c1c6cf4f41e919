/*
 * Image view showing one of three check states as vector drawables tinted through a colour filter.
 * The tint is the main colour when enabled and the disabled colour otherwise; the unchecked state
 * always uses the disabled colour. Both colours come from attributes, defaulting to th_primary and
 * a fixed grey. setEnabled retints the current image with the main or disabled colour, even when
 * unchecked; calling setCheckState again restores the unchecked tint.
 */
package com.welvelix.common.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.welvelix.common.ui.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PartialCheckBox extends AppCompatImageView {

    private static final String DISABLE_COLOR_DEFAULT = "#737373";

    /**
     * Source retention only: the annotation groups the int constants and is not kept in the
     * compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CheckState {
        int Checked = 1;
        int UnChecked = 2;
        int PartialChecked = 3;
    }

    private int mMainColor;

    private int mDisableColor;


    /**
     * No image is set until setCheckState is first called.
     */
    private int mCheckState = CheckState.UnChecked;

    public PartialCheckBox(Context context) {
        super(context);
        init(context, null, 0);
    }

    public PartialCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PartialCheckBox(Context context, AttributeSet attrs,
                       int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Set first so it is the fallback when the disableColor attribute is absent.
        mDisableColor = Color.parseColor(DISABLE_COLOR_DEFAULT);

        if (attrs == null) {
            mMainColor = ContextCompat.getColor(context, R.color.th_primary);
            return;
        }

        // defStyle is passed both as the default style attribute and as the default style
        // resource.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PartialCheckBox, defStyle, defStyle);


        mMainColor = a.getColor(R.styleable.PartialCheckBox_mainColor,
                ContextCompat.getColor(context, R.color.th_primary));

        mDisableColor = a.getColor(R.styleable.PartialCheckBox_disableColor, mDisableColor);

        a.recycle();
    }

    /**
     * The tint follows the enabled state, but the unchecked case replaces it with the disabled
     * colour. Values outside the three states are stored but leave the image unchanged.
     */
    public void setCheckState(int checkState) {

        if (isEnabled()) {
            setColorFilter(mMainColor);
        } else {
            setColorFilter(mDisableColor);
        }

        mCheckState = checkState;

        switch (checkState) {
            case CheckState.Checked:
                setImageResource(R.drawable.th_ic_vector_checked);
                break;
            case CheckState.UnChecked:
                setImageResource(R.drawable.th_ic_vector_unchecked);
                setColorFilter(mDisableColor);
                break;
            case CheckState.PartialChecked:
                setImageResource(R.drawable.th_ic_vector_partial_checked);
                break;
        }
    }

    public int getCheckState() {
        return mCheckState;
    }

    /**
     * Changes only the tint; the current drawable and stored state stay as they are.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            setColorFilter(mMainColor);
        } else {
            setColorFilter(mDisableColor);
        }
    }
}
