/*
 * A bottom bar of icon buttons with an optional menu entrance that opens a popup list of named
 * actions. Callers fill it through the fluent Configure returned by getConfigure. Configure writes
 * the button lists and the entrance flag into this view's fields, and apply() calls refresh() to
 * rebuild the bar. A click on the entrance builds a new PopupWindow from the menu list and places
 * it above the anchor. A tap on a menu item dismisses the popup before running that item's
 * listener.
 */
package com.welvelix.common.ui.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welvelix.common.ui.R;
import com.welvelix.common.util.AndroidUtils;
import com.welvelix.common.util.DensityUtils;

import java.util.List;

/**
 * A bottom tab bar with a menu button to show popup actions.
 */
public class BottomBar extends FrameLayout {

    /**
     * These lists are stored as given by Configure. Changes to them show only after refresh()
     * runs.
     */
    private List<ButtonInfo> mBarButtonInfos;
    private List<ButtonInfo> mMenuButtonInfos;
    /**
     * This flag is read only in refresh(), so setting it alone does not change the entrance
     * visibility.
     */
    private boolean mShowMenuEntrance;

    private Configure mConfigure;

    private LinearLayout mBarButtonsContainer;
    private ImageButton mMenuEntranceButton;

    /**
     * Holds the popup currently shown. dismissPopupMenu sets it back to null.
     */
    private PopupWindow mPopupWindow;

    public BottomBar(Context context) {
        super(context);
        init(context);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mConfigure = new Configure();

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = layoutInflater.inflate(R.layout.th_bottom_bar, this);

        mBarButtonsContainer = rootView.findViewById(R.id.ll_bar_buttons);
        mMenuEntranceButton = rootView.findViewById(R.id.btn_menu_entrance);
        mMenuEntranceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu list is read at click time, so the latest list set through Configure is
                // the one shown.
                showDropDownMenu(v, mMenuButtonInfos);
            }
        });
    }

    public void setShowMenuEntrance(boolean showOrNot) {
        mShowMenuEntrance = showOrNot;
    }

    public void refresh() {
        // Each run rebuilds the bar from scratch, so repeated refresh calls never duplicate
        // buttons.
        mBarButtonsContainer.removeAllViews();

        if (mBarButtonInfos != null && mBarButtonInfos.size() > 0) {
            for (final ButtonInfo buttonInfo : mBarButtonInfos) {
                // Hidden entries are skipped here. Changing visible later needs another refresh()
                // or apply() to take effect.
                if (!buttonInfo.visible) continue;

                ImageButton imageButton = new ImageButton(getContext());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        DensityUtils.dpToPx(getContext(), 50),
                        DensityUtils.dpToPx(getContext(), 50));
                imageButton.setLayoutParams(layoutParams);
                imageButton.setImageResource(buttonInfo.iconResId);
                // Every bar icon is tinted with th_bottom_bar_button, whatever colour its drawable
                // has.
                imageButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.th_bottom_bar_button));
                imageButton.setBackgroundResource(R.drawable.th_bg_ripple_select);
                imageButton.setOnClickListener(buttonInfo.onClickListener);
                mBarButtonsContainer.addView(imageButton);
            }
        }

        mMenuEntranceButton.setVisibility(mShowMenuEntrance ? VISIBLE : GONE);
    }

    private void showDropDownMenu(View anchor, List<ButtonInfo> buttonInfos) {
        // With a null or empty menu list, clicks on the entrance do nothing.
        if (buttonInfos == null || buttonInfos.size() <= 0) {
            return;
        }

        FrameLayout popupView = (FrameLayout) View.inflate(getContext(), R.layout.th_popup_actionbar, null);
        LinearLayout linearLayout = popupView.findViewById(R.id.popup_view_cont);
        linearLayout.removeAllViewsInLayout();

        for (final ButtonInfo buttonInfo : buttonInfos) {
            LinearLayout item = (LinearLayout) View.inflate(getContext(), R.layout.th_popup_action_menu_item, null);
            ImageView iv = item.findViewById(R.id.iv_menu_item_icon);
            iv.setImageResource(buttonInfo.iconResId);
            iv.setColorFilter(ContextCompat.getColor(getContext(), R.color.th_menu_front_color));
            TextView tv = item.findViewById(R.id.tv_menu_item_name);
            tv.setText(buttonInfo.nameResId);
            // The popup is dismissed first, then the item's own listener runs with the clicked row
            // as its view. A null listener is skipped here.
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopupMenu();
                    if (buttonInfo.onClickListener != null) {
                        buttonInfo.onClickListener.onClick(v);
                    }
                }
            });
            linearLayout.addView(item);
        }

        // A spec of 0 means UNSPECIFIED, so this measures the list at its natural size. That size
        // then sets the popup width and the upward shift.
        linearLayout.measure(0, 0);
        int menuWidth = linearLayout.getMeasuredWidth();
        int menuHeight = linearLayout.getMeasuredHeight();
        mPopupWindow = new PopupWindow(popupView, menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        showMenu(menuHeight, anchor);

        // These flags are set after the popup is shown, so update() is what applies them to the
        // open window.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.update();
    }

    private void showMenu(int menuHeight, View anchor) {
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        int yOffset = getContext().getResources().getDimensionPixelOffset(R.dimen.th_menu_top_margin);

        int xOffset = 0;
        int[] locations = new int[2];
        anchor.getLocationInWindow(locations);

        // In left-to-right layouts x is the display width in pixels. In right-to-left layouts x
        // stays 0, so the popup goes to the opposite side.
        if (!AndroidUtils.isRTL(getContext())) {
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(dm);
            xOffset = dm.widthPixels;
        }

        // With an anchor top of 1800, a menu height of 400 and a top margin of 8, y is 1408. The
        // menu's bottom then lands just below the anchor's top edge.
        yOffset = locations[1] - menuHeight + (yOffset);
        mPopupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xOffset, yOffset);
    }

    private void dismissPopupMenu() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    public Configure getConfigure() {
        return mConfigure;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }


    /**
     * A fluent builder bound to its enclosing bar. Its setters only store values, and nothing on
     * screen changes until apply() calls refresh().
     */
    public class Configure {

        public Configure setBarButtons(List<ButtonInfo> buttonInfos) {
            mBarButtonInfos = buttonInfos;
            return this;
        }

        public Configure setMenuButtons(List<ButtonInfo> buttonInfos) {
            mMenuButtonInfos = buttonInfos;
            return this;
        }

        public Configure showMenuEntrance() {
            mShowMenuEntrance = true;
            return this;
        }

        public Configure hideMenuEntrance() {
            mShowMenuEntrance = false;
            return this;
        }

        public BottomBar apply() {
            refresh();
            return BottomBar.this;
        }
    }


    public static class ButtonInfo {
        /**
         * This flag is public and only refresh() reads it. Menu items ignore it.
         */
        public boolean visible = true;

        private int iconResId;
        private int nameResId;

        private OnClickListener onClickListener;

        /**
         * This constructor leaves nameResId at 0, since bar buttons show only an icon. Menu
         * entries also set their text from nameResId.
         */
        public ButtonInfo(int iconResId, OnClickListener onClickListener) {
            this(iconResId, 0, onClickListener);
        }

        public ButtonInfo(int iconResId, int nameResId, OnClickListener onClickListener) {
            this.iconResId = iconResId;
            this.nameResId = nameResId;
            this.onClickListener = onClickListener;
        }
    }
}
