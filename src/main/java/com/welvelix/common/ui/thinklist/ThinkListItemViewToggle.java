/*
 * A list row with a title and a toggle switch whose switching can be vetoed. The row registers
 * itself as the switch's click handler. On each tap, onClick installs a switch listener that
 * forwards the finished change to afterToggleButtonSwitched. It then asks
 * beforeToggleButtonSwitched for permission when a listener is set, and animates the switch.
 * setToggleButtonStatus changes the state without animation and first removes that switch
 * listener, so changes made in code report nothing.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class ThinkListItemViewToggle extends ThinkListItemView {

    private String mTitle;

    private TextView mTitleTextView;
    private ThinkToggleButton mToggleButton;

    private OnToggleButtonClickListener mToggleButtonClickListener;
    private OnCommentClickListener mCommentClickListener;

    public ThinkListItemViewToggle(Context context) {
        this(context, -1, null, false);
    }

    /**
     * The initial state is set without animation before any switch listener exists, so no callback
     * fires.
     */
    public ThinkListItemViewToggle(Context context, int id, String title, boolean isOn) {
        super(context, id);

        mTitle = title;
        mTitleTextView = findViewById(R.id.th_tv_list_item_text);
        mToggleButton = findViewById(R.id.th_toggle_button);
        mToggleButton.setOnClickListener(this);
        if (isOn) {
            mToggleButton.turnOn(false);
        } else {
            mToggleButton.turnOff(false);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.th_thinklist_item_view_text_toggle;
    }

    @Override
    protected void initData() {
        super.initData();
        mTitleTextView.setText(mTitle);
    }

    @Override
    protected boolean isWholeViewClickable() {
        return false;
    }

    public void setTitleTextColor(int textColor) {
        mTitleTextView.setTextColor(textColor);
    }

    public void setToggleButtonClickListener(OnToggleButtonClickListener listener) {
        mToggleButtonClickListener = listener;
    }

    /**
     * Passing null removes the click handler from the comment text. Otherwise, taps on the comment
     * are reported with this row, its position and its id.
     */
    public void setCommentClickListener(OnCommentClickListener listener) {
        mCommentClickListener = listener;

        if (mCommentClickListener != null) {
            mCommentTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCommentClickListener.onCommentClicked(ThinkListItemViewToggle.this, getPosition(), getId());
                }
            });
        } else {
            mCommentTextView.setOnClickListener(null);
        }

    }

    @Override
    public void onClick(View view) {
        // This listener is recreated on every tap. It is what makes afterToggleButtonSwitched
        // fire, and setToggleButtonStatus removes it again.
        ThinkToggleButton.ThinkToggleButtonListener listener = new ThinkToggleButton.ThinkToggleButtonListener() {
            @Override
            public void onStatusChanged(ThinkToggleButton toggleButton, boolean isTurnedOn) {
                if (mToggleButtonClickListener != null) {
                    mToggleButtonClickListener.afterToggleButtonSwitched(toggleButton, getPosition(), getId(), isTurnedOn);
                }
            }
        };
        mToggleButton.setThinkToggleButtonListener(listener);

        // Without a listener, every tap flips the switch. ThinkToggleButton ignores an animated
        // flip requested while another one is still running.
        if (mToggleButtonClickListener == null) {
            if (mToggleButton.isTurnedOn()) {
                mToggleButton.turnOff(true);
            } else {
                mToggleButton.turnOn(true);
            }
        } else {
            // The last argument is the state before the switch. For example, it is true when the
            // switch is on and about to turn off. Returning false leaves the switch unchanged, and
            // afterToggleButtonSwitched is not called.
            boolean switchAllowed = mToggleButtonClickListener.beforeToggleButtonSwitched(view, getPosition(), getId(), mToggleButton.isTurnedOn());
            if (switchAllowed) {
                if (mToggleButton.isTurnedOn()) {
                    mToggleButton.turnOff(true);
                } else {
                    mToggleButton.turnOn(true);
                }
            }
        }
    }

    /**
     * @return true Toggle on
     * [false] Toggle off
     */
    public boolean getToggleButtonStatus() {
        // While an animated switch is running, this still reports the previous state, because
        // ThinkToggleButton updates its state only when the animation ends.
        return mToggleButton.isTurnedOn();
    }

    public void setToggleButtonStatus(boolean on) {
        // avoid to trigger listener
        mToggleButton.setThinkToggleButtonListener(null);

        // The switch listener is cleared even when the state already matches. Later changes
        // therefore report nothing until the row is tapped again.
        if (on == mToggleButton.isTurnedOn()) {
            return;
        }

        if (on) {
            mToggleButton.turnOn(false);
        } else {
            mToggleButton.turnOff(false);
        }
    }

    public interface OnToggleButtonClickListener {

        /**
         * Give change to the caller if need to block turning toggle
         *
         * @return Whether the toggle button will be turned
         */
        boolean beforeToggleButtonSwitched(View v, int position, int id, boolean isTurningOn);

        void afterToggleButtonSwitched(View v, int position, int id, boolean isTurnedOn);

    }

    public interface OnCommentClickListener {

        void onCommentClicked(View v, int position, int id);

    }

}
