/*
 * Draws one dial pad key as a custom ViewGroup whose child views are created lazily. The title
 * text, title image and subtitle are each built on the first call to their setter and reused after
 * that. setTheme must run before setTitle or setSubtitle, because those read colours and fonts
 * from the theme when they create their text views. onMeasure sizes the children from the cell's
 * own height. onLayout centres the title, text or image, horizontally, lifts it to make room for
 * the subtitle, and places the subtitle just under it. The cell also carries an integer code that
 * the owning pad reads back on click.
 */
package com.welvelix.common.ui.view.dialpad;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welvelix.common.ui.R;

/**
 * A single key of the dial pad, showing a title text or image and an optional subtitle.
 */
public class DialPadCell extends ViewGroup {

    private TextView mTitleTextView;
    private ImageView mTitleImageView;
    private TextView mSubtitleTextView;
    /**
     * Theme set by setTheme; it is null until then, and setTitle and setSubtitle dereference it
     * when building their views.
     */
    private DialPadTheme mTheme;

    /**
     * Value handed to the pad's listener when this key is clicked; the pad uses CODE_NONE for keys
     * that take no clicks.
     */
    private int mCode;

    public DialPadCell(Context context) {
        super(context);
    }

    public DialPadCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialPadCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTheme(DialPadTheme theme) {
        mTheme = theme;
        // The background comes from the theme's drawable resource, so every cell given the same
        // theme shares the same background.
        setBackgroundResource(theme.backgroundDrawableResId);
    }

    public void setTitle(String title) {
        // Building the view only once keeps repeated calls from adding a second title child; later
        // calls only replace the text.
        if (mTitleTextView == null) {
            mTitleTextView = new TextView(getContext());
            mTitleTextView.setTextColor(mTheme.titleColor);
            Typeface typeface = Typeface.create(mTheme.titleFont, Typeface.NORMAL);
            mTitleTextView.setTypeface(typeface);
            mTitleTextView.setGravity(Gravity.CENTER);

            ViewGroup.LayoutParams layoutParams
                    = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Wrap-content params only; the real size is decided in onMeasure from the cell
            // height, not from these params.
            mTitleTextView.setLayoutParams(layoutParams);

            addView(mTitleTextView);
        }

        mTitleTextView.setText(title);
    }

    public void setTitleImageRes(int drawableResId, boolean needColorFilter) {
        if (mTitleImageView == null) {
            mTitleImageView = new ImageView(getContext());
            mTitleImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The white filter is applied only when the image view is first created, so
            // needColorFilter passed on later calls has no effect.
            if (needColorFilter) {
                mTitleImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.white));
            }

            addView(mTitleImageView);
        }

        mTitleImageView.setImageResource(drawableResId);
    }

    public void setSubtitle(String subtitle) {
        // Same lazy creation as the title, but with the theme's subtitle colour and font.
        if (mSubtitleTextView == null) {
            mSubtitleTextView = new TextView(getContext());
            mSubtitleTextView.setTextColor(mTheme.subtitleColor);
            Typeface typeface = Typeface.create(mTheme.subtitleFont, Typeface.NORMAL);
            mSubtitleTextView.setTypeface(typeface);
            mSubtitleTextView.setGravity(Gravity.CENTER);

            ViewGroup.LayoutParams layoutParams
                    = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mSubtitleTextView.setLayoutParams(layoutParams);

            addView(mSubtitleTextView);
        }

        mSubtitleTextView.setText(subtitle);
    }

    public void setCode(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * Maps a parent MeasureSpec to a size: with no constraint the desired size is used, and with
     * an exact spec the given size is kept.
     */
    private int resolveMeasured(int measureSpec, int desired) {
        int result = 0;
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                result = desired;
                break;

            case MeasureSpec.AT_MOST:
                result = Math.max(specSize, desired);
                break;

            case MeasureSpec.EXACTLY:
            default:
                result = specSize;
        }
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The desired size is only the minimum suggested by the background, since the children are
        // scaled to whatever size the cell gets.
        int desiredWidth = getSuggestedMinimumWidth();
        int desiredHeight = getSuggestedMinimumHeight();

        final int measureWidth = resolveMeasured(widthMeasureSpec, desiredWidth);
        final int measureHeight = resolveMeasured(heightMeasureSpec, desiredHeight);

        if (mTitleTextView != null) {
            // Title text is half the cell height in pixels, so a 100 px tall cell gets 50 px text.
            // The size is set before measuring so the measured size reflects it.
            mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (measureHeight * 0.5f));
            // A zero spec is UNSPECIFIED mode, so the text view reports its natural wrap-content
            // size for the new text size.
            mTitleTextView.measure(0, 0);
        }
        if (mTitleImageView != null) {
            // The image box is exactly half the cell width and half its height, e.g. 73 x 50 for a
            // 146 x 100 cell; FIT_CENTER then scales the drawable inside that box.
            mTitleImageView.measure(MeasureSpec.makeMeasureSpec((int)(measureWidth * 0.5f), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (measureHeight * 0.5f), MeasureSpec.EXACTLY));
        }

        if (mSubtitleTextView != null) {
            // Subtitle text is 15 percent of the cell height, 15 px for a 100 px cell.
            mSubtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (measureHeight * 0.15f));
            mSubtitleTextView.measure(0, 0);
        }

        setMeasuredDimension(measureWidth, measureHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellWidth = getMeasuredWidth();
        int cellHeight = getMeasuredHeight();
        int titleBaseOffsetY = 0;

        // With a subtitle, the title is raised by half the subtitle's height so the pair sits
        // roughly centred as a group; a 20 px subtitle lifts the title by 10 px.
        if (mSubtitleTextView != null) {
            titleBaseOffsetY = -(int) (mSubtitleTextView.getMeasuredHeight() / 2.0);
        }

        int left;
        int top;
        int right;
        // bottom starts at 0 and is overwritten by whichever title view exists, so the subtitle is
        // placed relative to the title's bottom edge, or from y = 0 when there is no title.
        int bottom = 0;
        if (mTitleTextView != null) {
            left = (cellWidth - mTitleTextView.getMeasuredWidth()) / 2;
            top = (cellHeight - mTitleTextView.getMeasuredHeight()) / 2 + titleBaseOffsetY;
            right = left + mTitleTextView.getMeasuredWidth();
            bottom = top + mTitleTextView.getMeasuredHeight();
            mTitleTextView.layout(left, top, right, bottom);
        }

        if (mTitleImageView != null) {
            // The image uses the same centring and offset as the text title; if both exist they
            // overlap, and bottom ends up as the image's bottom.
            left = (cellWidth - mTitleImageView.getMeasuredWidth()) / 2;
            top = (cellHeight - mTitleImageView.getMeasuredHeight()) / 2 + titleBaseOffsetY;
            right = left + mTitleImageView.getMeasuredWidth();
            bottom = top + mTitleImageView.getMeasuredHeight();
            mTitleImageView.layout(left, top, right, bottom);
        }

        if (mSubtitleTextView != null) {
            left = (cellWidth - mSubtitleTextView.getMeasuredWidth()) / 2;
            // The subtitle starts 30 percent of its own height above the title's bottom, tucking
            // it against the title: with a title bottom of 70 and a 20 px subtitle, its top is 64.
            top = bottom - (int) (mSubtitleTextView.getMeasuredHeight() * 0.3);
            right = left + mSubtitleTextView.getMeasuredWidth();
            bottom = top + mSubtitleTextView.getMeasuredHeight();
            mSubtitleTextView.layout(left, top, right, bottom);
        }
    }
}
