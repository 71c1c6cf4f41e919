/*
 * Base for clickable list rows with an icon, a comment text, an optional red dot and an optional
 * remark badge, found by fixed ids in the subclass layout. The id passed to the constructor is set
 * on the row and is reported, along with the row position, to the item click listener. initData
 * runs on every bind and makes the whole row clickable with a ripple background, unless a subclass
 * overrides isWholeViewClickable to return false.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The abstract layout defines an item with an icon, a comment, a red dot and a remark.
 */
public abstract class ThinkListItemView extends ThinkListItem implements View.OnClickListener {
	protected OnThinkItemClickListener mThinkItemClickListener;

	public interface OnThinkItemClickListener {
		void onThinkItemClick(View clickedView, int position, int id);
	}
	
	protected ImageView mIconImageView;
	protected TextView mCommentTextView;
	protected View mRedDotView;
	/**
	 * The red dot and remark badge may be missing from a layout, which is why the methods using
	 * them check for null.
	 */
	protected AppCompatTextView mRemarkTextView;
	
	public ThinkListItemView(Context ctx, int id) {
		super(ctx);
		mThinkItemClickListener = null;
		setId(id);
		mIconImageView = findViewById(R.id.iv_list_item_icon);
		mCommentTextView = findViewById(R.id.th_tv_list_item_comment);
		mRedDotView = findViewById(R.id.v_red_dot);
		mRemarkTextView = findViewById(R.id.tv_remark);
	}
	
	public void setThinkItemClickListener(OnThinkItemClickListener listener) {
		mThinkItemClickListener = listener;
	}
	
	@Override
	public void onClick(View v) {
		// Only clicks on the row itself notify the listener, using the position from the last
		// rebuild.
		if (v == this) {
			if (mThinkItemClickListener != null) {
				mThinkItemClickListener.onThinkItemClick(v, getPosition(), getId());
			}
		}
	}
	
	public void setComment(CharSequence comment) {
	    mCommentTextView.setText(comment);
	    // Setting a comment also shows the text view again, undoing an earlier hideComment.
	    mCommentTextView.setVisibility(View.VISIBLE);
	}
	
	public void setIcon(int drawableResId) {
	    mIconImageView.setImageResource(drawableResId);
	    mIconImageView.setVisibility(View.VISIBLE);
	}

    public void setIcon(Drawable drawable) {
        mIconImageView.setImageDrawable(drawable);
        mIconImageView.setVisibility(View.VISIBLE);
    }

	public void setIconColorFilter(int iconColorFilter) {
	    // Visibility is left unchanged here, unlike the setIcon overloads.
	    mIconImageView.setColorFilter(iconColorFilter);
    }

	public void hideComment() {
	    mCommentTextView.setVisibility(View.GONE);
	}
	
	public void showRedDot() {
	    if (mRedDotView != null) {
	        mRedDotView.setVisibility(View.VISIBLE);
	    }
	}
	
	public void hideRedDot() {
	    if (mRedDotView != null) {
	        mRedDotView.setVisibility(View.GONE);
	    }
	}

	public void setRemarkText(String remark, int backgroundColor) {
		if (mRemarkTextView == null) {
			return;
		}

		// A null or empty remark hides the badge. Otherwise the text is shown on a background
		// tinted with the given colour.
		if (TextUtils.isEmpty(remark)) {
			mRemarkTextView.setVisibility(View.GONE);
		} else {
			mRemarkTextView.setVisibility(View.VISIBLE);
			mRemarkTextView.setText(remark);
			// View.setBackgroundTintList exists only from API 21, so older releases tint through
			// the AppCompat support method.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				// 低于 Android 5.0 的需要使用 AppCompat 自行填充 Tint
				mRemarkTextView.setSupportBackgroundTintList(ColorStateList.valueOf(backgroundColor));
			} else {
				mRemarkTextView.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));
			}
		}
	}

    @Override
    protected void initData() {
        if (isWholeViewClickable()) {
            // Registering itself as the listener routes row clicks to onClick above and also makes
            // the row clickable.
            setOnClickListener(this);
            setBackgroundResource(R.drawable.th_bg_ripple_select);
        }
    }

    protected boolean isWholeViewClickable() {
        return true;
    }
}
