/*
 * Implements a title bar with three stacked layouts, View, Edit and Search, of which refresh()
 * leaves exactly one visible according to mTitleMode. Callers set titles, colors, listeners and
 * button lists through the inner Configure class; most of its setters only store values until
 * apply() calls refresh(). refresh() switches the layouts and then rebuilds the title, the left
 * button, the right buttons and the search buttons for the current mode. Right buttons are split
 * by list order into buttons shown directly and an overflow button that opens a PopupWindow menu
 * with the rest. switchMode() records the previous mode, refreshes, shows or hides the soft
 * keyboard and then notifies a ModeChangedListener.
 */
package com.welvelix.common.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.welvelix.common.ui.R;
import com.welvelix.common.ui.UiResourceUtils;
import com.welvelix.common.util.AndroidUtils;
import com.welvelix.common.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends FrameLayout so the inflated layout can hold all three mode containers as children. The
 * refresh methods and the inner Configure class all read and write the private fields below, so a
 * Configure setter changes the same state that refresh() later draws.
 */
public class TitleBar extends FrameLayout {

    /**
     * Used only by setTitleMargin() to reach this bar's layout params; see initView() for what the
     * reference holds.
     */
    private View mRootView;

    /**
     * Non-null only while the overflow menu is showing. The dismiss listener sets it back to null,
     * and the public showPopupMenu() will not open a second menu while it is set.
     */
    private PopupWindow mPopupWindow;

    private Context mContext;
    /**
     * One holder per mode. Each points at the views inside that mode's container and keeps the
     * texts, end icon and slot settings that refresh uses for that mode. Search mode has its own
     * smaller holder type.
     */
    private ViewHolder mViewModeViewHolder;
    private ViewHolder mEditModeViewHolder;
    private SearchModeViewHolder mSearchModeViewHolder;

    /**
     * Button lists for View and Edit modes. Either may be null, which getButtonItems() treats as
     * an empty list, but insertButton() and removeButton() need the list for their mode to exist
     * already.
     */
    private List<TitleButtonInfo> mTitleViewButtonsInfo;
    private List<TitleButtonInfo> mTitleEditButtonsInfo;
    /**
     * When null, View mode hides the left button and refreshTitle() gives the title a 15 dp start
     * inset instead.
     */
    private LeftButtonInfo mLeftButtonInfo;

    /**
     * Colors are resolved once in init() from XML attributes or defaults; Configure setters
     * overwrite them and refresh() applies them again. The plain colors serve View and Search
     * modes, and the Edit ones serve only Edit mode.
     */
    private int mTitleBackgroundColor;
    private int mTitleButtonColor;
    private int mTitleTextColor;
    private int mSubTitleTextColor;
    private int mEditTitleButtonColor;
    private int mEditTitleTextColor;
    private int mEditTitleBackgroundColor;
    /**
     * Elevation in pixels, applied by refresh() together with a bounds outline provider.
     */
    private float mElevation;

    private ModeChangedListener mModeChangedListener;
    private SearchTextListener mSearchTextListener;
    /**
     * mPreTitleMode is null until the first real mode change. Because switchMode() ignores a
     * switch to the current mode, after any switch it differs from mTitleMode, and the Edit close
     * button uses it to go back.
     */
    private TitleMode mTitleMode = TitleMode.View;
    private TitleMode mPreTitleMode = null;
    private Configure mConfigure;
    private OnClickListener mViewModeTitleOnclick;
    private OnClickListener mExitEditModeButtonOnclick;
    private OnClickListener mCleanSearchButtonOnClick;
    /**
     * Last overflow button built by setOverflowButton(). A later refresh without overflow does not
     * clear it, so showPopupMenu() checks that it is still attached before using it as the anchor.
     */
    private View mActionMoreButton;
    private TitleBarCallback mCallback;

    /**
     * Maps button id to TitleButtonInfo for the buttons shown directly by the last
     * refreshRightButtons(); it backs getTitleButtonById().
     */
    private SparseArray<TitleButtonInfo> mTitleButtonInfoMap = new SparseArray<>();

    /**
     * Every constructor forwards to init(), so a bar created in code or inflated from XML reaches
     * the same state.
     */
    public TitleBar(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Reads colors and elevation from the styled attributes, builds the three holders, then runs a
     * first refresh() in View mode with no title or buttons.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        mContext = context;
        mConfigure = new Configure();

        // defStyle is passed both as the default style attribute and as the default style
        // resource.
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.TitleBar, defStyle, defStyle);

        // The default background comes from the theme attribute colorThTitleBarBgPrimary, resolved
        // to a color resource by UiResourceUtils with th_title_bar_title_bg as fallback; the other
        // colors default to fixed color resources.
        mTitleBackgroundColor = a.getColor(R.styleable.TitleBar_tb_titleBgColor,
                ContextCompat.getColor(getContext(), UiResourceUtils.getColorResIdOfAttr(context, R.attr.colorThTitleBarBgPrimary, R.color.th_title_bar_title_bg)));
        mTitleButtonColor = a.getColor(R.styleable.TitleBar_tb_titleButtonColor,
                ContextCompat.getColor(context, R.color.th_title_bar_title_button));
        mTitleTextColor = a.getColor(R.styleable.TitleBar_tb_titleTextColor,
                ContextCompat.getColor(context, R.color.th_title_bar_title_text));
        mSubTitleTextColor = a.getColor(R.styleable.TitleBar_tb_subTitleTextColor,
                ContextCompat.getColor(context, R.color.th_title_bar_subtitle_text));

        mEditTitleButtonColor = a.getColor(R.styleable.TitleBar_tb_editTitleButtonColor,
                ContextCompat.getColor(context, R.color.th_title_bar_edit_title_button));
        mEditTitleBackgroundColor = a.getColor(R.styleable.TitleBar_tb_editTitleBgColor,
                ContextCompat.getColor(context, R.color.th_title_bar_edit_title_bg));
        mEditTitleTextColor = a.getColor(R.styleable.TitleBar_tb_editTitleTextColor,
                ContextCompat.getColor(context, R.color.th_title_bar_edit_title_button));
        // Falls back to the th_title_elevation dimen; getDimension returns pixels, which is what
        // ViewCompat.setElevation expects.
        mElevation = a.getDimension(R.styleable.TitleBar_tb_elevation, getResources().getDimension(R.dimen.th_title_elevation));

        // The TypedArray must not be read after recycle(), so every attribute above is copied into
        // a field first.
        a.recycle();

        // initView() has to run before refresh(), which dereferences the holders that initView()
        // creates.
        initView();
        refresh();
    }

    /**
     * Inflates the shared layout and binds one holder to each of the three mode containers found
     * in it.
     */
    private void initView() {
        // inflate() with a non-null root attaches the layout to that root and returns the root, so
        // mRootView is this TitleBar itself, not the inflated child.
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.th_title_bar, this);

        // The View and Edit containers are looked up with the same child ids, so initViewHolder()
        // can fill either holder from its container.
        mViewModeViewHolder = new ViewHolder();
        View modeView = mRootView.findViewById(R.id.mode_view);
        initViewHolder(mViewModeViewHolder, modeView);

        mEditModeViewHolder = new ViewHolder();
        View editView = mRootView.findViewById(R.id.mode_edit);
        initViewHolder(mEditModeViewHolder, editView);

        mSearchModeViewHolder = new SearchModeViewHolder();
        View searchView = mRootView.findViewById(R.id.mode_search);
        initSearchModeViewHolder(mSearchModeViewHolder, searchView);
    }

    /**
     * Shows the current mode's container, hides the other two, repaints background and title
     * color, then rebuilds title and buttons. Call it after changing stored state, since most
     * setters do not redraw by themselves.
     */
    public void refresh() {
        if (mTitleMode == TitleMode.View) {
            mViewModeViewHolder.containerView.setVisibility(VISIBLE);
            mEditModeViewHolder.containerView.setVisibility(GONE);
            mSearchModeViewHolder.containerView.setVisibility(GONE);

            mViewModeViewHolder.containerView.setBackgroundColor(mTitleBackgroundColor);
            mViewModeViewHolder.titleTextView.setTextColor(mTitleTextColor);
        } else if (mTitleMode == TitleMode.Edit) {
            mViewModeViewHolder.containerView.setVisibility(GONE);
            mEditModeViewHolder.containerView.setVisibility(VISIBLE);
            mSearchModeViewHolder.containerView.setVisibility(GONE);
            mEditModeViewHolder.containerView.setBackgroundColor(mEditTitleBackgroundColor);
            mEditModeViewHolder.titleTextView.setTextColor(mEditTitleTextColor);
        } else {
            mViewModeViewHolder.containerView.setVisibility(GONE);
            mEditModeViewHolder.containerView.setVisibility(GONE);
            mSearchModeViewHolder.containerView.setVisibility(VISIBLE);

            mSearchModeViewHolder.containerView.setBackgroundColor(mTitleBackgroundColor);
            mSearchModeViewHolder.editText.setTextColor(mTitleTextColor);
        }

        // refreshTitle() and the left and right button helpers touch only the current mode's
        // holder, so a hidden mode keeps its old content until a refresh runs while that mode is
        // current.
        refreshTitle();
        refreshButtons();

        // setOutlineProvider exists only from API 21; the bounds outline gives the elevation
        // shadow the bar's rectangle. ViewCompat.setElevation is a no-op on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setOutlineProvider(ViewOutlineProvider.BOUNDS);
        }
        ViewCompat.setElevation(this, mElevation);
    }

    /**
     * Returns null for ids of zero or less, for hidden buttons, for buttons placed in the overflow
     * menu, and in Search mode, because the map holds only directly shown buttons. With duplicate
     * ids the later button replaces the earlier one.
     */
    public TitleButtonInfo getTitleButtonById(int id) {
        return mTitleButtonInfoMap.get(id);
    }

    /**
     * Only View and Edit modes carry a title; in Search mode this method changes nothing.
     */
    private void refreshTitle() {
        if (mTitleMode == TitleMode.View) {
            // An empty View title hides title and subtitle together and returns before padding,
            // end icon and title click are updated, so a subtitle is never shown on its own.
            if (TextUtils.isEmpty(mViewModeViewHolder.titleText)) {
                mViewModeViewHolder.titleTextView.setVisibility(GONE);
                mViewModeViewHolder.subtitleTextView.setVisibility(GONE);
                return;
            }

            mViewModeViewHolder.titleTextView.setVisibility(VISIBLE);
            mViewModeViewHolder.titleTextView.setText(mViewModeViewHolder.titleText);
            mViewModeViewHolder.titleTextView.setTextColor(mTitleTextColor);
            // The end icon is tinted with the title text color so it matches the title.
            mViewModeViewHolder.titleEndIconImageView.setColorFilter(mTitleTextColor);

            // Without a subtitle the title uses title_bar_title_text_size; with one, it switches
            // to the title_bar_title_text_size_with_subtitle dimen. Both are read in pixels and
            // set with COMPLEX_UNIT_PX so no second scaling happens.
            if (TextUtils.isEmpty(mViewModeViewHolder.subtitleText)) {
                mViewModeViewHolder.subtitleTextView.setVisibility(GONE);
                mViewModeViewHolder.titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.title_bar_title_text_size));
            } else {
                mViewModeViewHolder.subtitleTextView.setVisibility(VISIBLE);
                mViewModeViewHolder.subtitleTextView.setText(mViewModeViewHolder.subtitleText);
                mViewModeViewHolder.subtitleTextView.setTextColor(mSubTitleTextColor);
                mViewModeViewHolder.titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.title_bar_title_text_size_with_subtitle));
            }

            // With no left button the title would touch the bar edge, so both text views get a 15
            // dp inset on the start side.
            if (mLeftButtonInfo == null) {
                if (AndroidUtils.isRTL(getContext())) {
                    // In right-to-left layouts the start side is the right edge, so the inset goes
                    // into the right padding instead of the left.
                    mViewModeViewHolder.titleTextView.setPadding(0, 0, DensityUtils.dpToPx(getContext(), 15), 0);
                    mViewModeViewHolder.subtitleTextView.setPadding(0, 0, DensityUtils.dpToPx(getContext(), 15), 0);
                } else {
                    mViewModeViewHolder.titleTextView.setPadding(DensityUtils.dpToPx(getContext(), 15), 0, 0, 0);
                    mViewModeViewHolder.subtitleTextView.setPadding(DensityUtils.dpToPx(getContext(), 15), 0, 0, 0);
                }
            } else {
                // With a left button the padding is reset to zero, which also removes an inset
                // left over from an earlier refresh without a left button.
                mViewModeViewHolder.titleTextView.setPadding(0, 0, 0, 0);
                mViewModeViewHolder.subtitleTextView.setPadding(0, 0, 0, 0);
            }

            // The end icon view is emptied as well as hidden, so a removed icon does not linger if
            // the view is shown again.
            if (mViewModeViewHolder.titleEndIcon == null) {
                mViewModeViewHolder.titleEndIconImageView.setImageDrawable(null);
                mViewModeViewHolder.titleEndIconImageView.setVisibility(GONE);
            } else {
                mViewModeViewHolder.titleEndIconImageView.setImageDrawable(mViewModeViewHolder.titleEndIcon);
                mViewModeViewHolder.titleEndIconImageView.setVisibility(VISIBLE);
            }

            // With no listener the title area is made non-clickable and loses its pressed
            // background, so taps on it do nothing.
            if (mViewModeTitleOnclick == null) {
                mViewModeViewHolder.titleArea.setBackground(null);
                mViewModeViewHolder.titleArea.setClickable(false);
                mViewModeViewHolder.titleArea.setOnClickListener(null);
            } else {
                // Only a clickable title gets the pressed-state background selector.
                mViewModeViewHolder.titleArea.setBackgroundResource(R.drawable.th_title_button_bg_selector);
                mViewModeViewHolder.titleArea.setClickable(true);
                mViewModeViewHolder.titleArea.setOnClickListener(mViewModeTitleOnclick);
            }
        } else if (mTitleMode == TitleMode.Edit) {
            // Edit mode does not hide anything on an empty title; the text view simply shows the
            // empty text.
            mEditModeViewHolder.titleTextView.setText(mEditModeViewHolder.titleText);

            // The Edit title size is set only when the view is first made visible; later calls
            // leave size and visibility unchanged.
            if (mEditModeViewHolder.titleTextView.getVisibility() == GONE) {
                mEditModeViewHolder.titleTextView.setVisibility(VISIBLE);
                mEditModeViewHolder.titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.title_bar_title_text_size_with_subtitle));
            }

            // The Edit subtitle is shown only when non-empty and keeps the text color given by the
            // layout.
            if (TextUtils.isEmpty(mEditModeViewHolder.subtitleText)) {
                mEditModeViewHolder.subtitleTextView.setVisibility(GONE);
            } else {
                mEditModeViewHolder.subtitleTextView.setVisibility(VISIBLE);
                mEditModeViewHolder.subtitleTextView.setText(mEditModeViewHolder.subtitleText);
            }
        }
    }

    /**
     * Rebuilds left, right and search buttons from stored state without touching titles or
     * container visibility. updateButtons(), insertButton() and removeButton() call it after
     * changing a list.
     */
    public void refreshButtons() {
        refreshLeftButtons();
        refreshRightButtons();
        refreshSearchButton();
    }

    /**
     * Stores the color and paints it at once in View or Search mode. In Edit mode nothing changes
     * on screen, because Edit uses mEditTitleBackgroundColor; the stored value shows after the
     * next switch out of Edit.
     */
    public void setTitleBackgroundColor(int backgroundColor) {
        mTitleBackgroundColor = backgroundColor;
        if (mTitleMode == TitleMode.View) {
            mViewModeViewHolder.containerView.setBackgroundColor(backgroundColor);
        } else if (mTitleMode == TitleMode.Search) {
            mSearchModeViewHolder.containerView.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * The search exit and clear buttons are tinted with the normal button color on every refresh,
     * whatever the current mode.
     */
    private void refreshSearchButton() {
        mSearchModeViewHolder.exitButton.setColorFilter(mTitleButtonColor);
        mSearchModeViewHolder.clearButton.setColorFilter(mTitleButtonColor);
    }

    /**
     * Rebuilds the right button row of the current mode from getButtonItems(): the first buttons
     * become views in the row, and any remaining ones sit behind an overflow button.
     */
    private void refreshRightButtons() {
        // The id map is rebuilt from scratch on each call, so it reflects only buttons created
        // here; in Search mode it stays empty.
        mTitleButtonInfoMap.clear();

        if (mTitleMode == TitleMode.View) {
            // A slot count of zero or less throws, and the check runs before the list is read, so
            // it throws even when there are no buttons.
            if (mViewModeViewHolder.rightButtonsCount <= 0) {
                throw new IllegalArgumentException("");
            }

            // Old button views are removed before the empty-list check, so an empty list leaves
            // the row empty.
            mViewModeViewHolder.rightButtonsContainer.removeAllViews();

            List<TitleButtonInfo> titleButtonInfos = getButtonItems();
            if (titleButtonInfos.size() <= 0) {
                return;
            }

            // Buttons before this index in the visible list are shown directly; all later ones go
            // to the overflow menu.
            int alwaysVisibleButtonCount = getAlwaysShowButtonCount(mViewModeViewHolder, titleButtonInfos.size());

            for (int i = 0; i < alwaysVisibleButtonCount; i++) {
                final View buttonBack;
                TitleButtonInfo titleButtonInfo = titleButtonInfos.get(i);

                // Any positive custom view id routes the button to the custom layout, where
                // setCustomButton() shows the button's name as text instead of an icon.
                if (titleButtonInfo.getCustomViewId() > 0) {
                    buttonBack = View.inflate(getContext(), R.layout.th_title_playspeed_custom_view, null);
                    setCustomButton(buttonBack, titleButtonInfo, i);
                } else {
                    buttonBack = View.inflate(getContext(), R.layout.th_title_button, null);
                    setButton(buttonBack, titleButtonInfo, i, mTitleButtonColor);
                }

                mViewModeViewHolder.rightButtonsContainer.addView(buttonBack, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                // A button animation starts right after the view is added to the row; a positive
                // delay defers it through a handler.
                if (titleButtonInfo.getAnim() != null) {
                    playAnimation(buttonBack, titleButtonInfo.getAnim());
                }

                // Ids of zero or less are not recorded, so getTitleButtonById() cannot find such
                // buttons.
                if (titleButtonInfo.id > 0) {
                    mTitleButtonInfoMap.append(titleButtonInfo.id, titleButtonInfo);
                }
            }

            // The overflow button is added after the direct buttons, so it is the last child of
            // the row.
            if (titleButtonInfos.size() > alwaysVisibleButtonCount) {
                View overflowBackground = View.inflate(getContext(), R.layout.th_title_button, null);
                setOverflowButton(overflowBackground, titleButtonInfos, alwaysVisibleButtonCount);

                mViewModeViewHolder.rightButtonsContainer.addView(overflowBackground, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        } else if (mTitleMode == TitleMode.Edit) {
            // The Edit branch mirrors the View branch but tints with the edit button color, always
            // uses the icon layout and plays no button animations.
            if (mEditModeViewHolder.rightButtonsCount <= 0) {
                throw new IllegalArgumentException("");
            }

            mEditModeViewHolder.rightButtonsContainer.removeAllViews();

            List<TitleButtonInfo> titleButtonInfos = getButtonItems();
            if (titleButtonInfos.size() <= 0) {
                return;
            }

            int alwaysVisibleButtonCount = getAlwaysShowButtonCount(mEditModeViewHolder, titleButtonInfos.size());

            for (int i = 0; i < alwaysVisibleButtonCount; i++) {
                View buttonBack = View.inflate(getContext(), R.layout.th_title_button, null);
                TitleButtonInfo titleButtonInfo = titleButtonInfos.get(i);
                setButton(buttonBack, titleButtonInfo, i, mEditTitleButtonColor);

                mEditModeViewHolder.rightButtonsContainer.addView(buttonBack, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                if (titleButtonInfo.id > 0) {
                    mTitleButtonInfoMap.append(titleButtonInfo.id, titleButtonInfo);
                }
            }

            if (titleButtonInfos.size() > alwaysVisibleButtonCount) {
                View overflowBackground = View.inflate(getContext(), R.layout.th_title_button, null);
                setOverflowButton(overflowBackground, titleButtonInfos, alwaysVisibleButtonCount);

                mEditModeViewHolder.rightButtonsContainer.addView(overflowBackground, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Takes the smaller of the button count and the slot count, then gives up one slot for the
     * overflow button when overflow is forced or not every button fits. With 2 slots: 3 buttons
     * give min 2, 2 < 3, so 1 direct and 2 in the menu; 2 buttons give 2 direct and no menu; 2
     * buttons with forced overflow give 1 direct and 1 in the menu. With 1 slot and 3 buttons the
     * result is 0, so everything is in the menu.
     */
    private static int getAlwaysShowButtonCount(ViewHolder viewHolder, int titleButtonInfoCount) {
        int showButtonCount = titleButtonInfoCount <= viewHolder.rightButtonsCount
                ? titleButtonInfoCount : viewHolder.rightButtonsCount;

        if (viewHolder.forceOverflowButton || showButtonCount < titleButtonInfoCount) {
            showButtonCount = showButtonCount - 1;
        }

        return showButtonCount;
    }

    /**
     * Turns the inflated button view into the overflow button: fixed more icon, tint for the mode,
     * click opening the menu, long-press label, and a dot when a hidden item is highlighted.
     */
    private void setOverflowButton(View overflowBackground, final List<TitleButtonInfo> titleButtonInfos, final int alwaysVisibleButtonCount) {
        // The menu lists the items from alwaysVisibleButtonCount to the end, so a larger split
        // index would leave nothing to show; the callers here always pass a count no larger than
        // the list size.
        if (alwaysVisibleButtonCount > titleButtonInfos.size()) {
            throw new IllegalArgumentException("alwaysVisibleButtonCount should not be great than titleButtonInfo count");
        }

        final ImageView rightButton = overflowBackground.findViewById(R.id.ib_right_button);
        ImageView highlightDot = overflowBackground.findViewById(R.id.iv_highlight_dot);
        rightButton.setImageResource(R.drawable.th_ic_vector_more);
        // The tint follows the current mode, so the overflow icon matches the direct buttons of
        // the same row.
        rightButton.setColorFilter(mTitleMode == TitleMode.Edit ? mEditTitleButtonColor : mTitleButtonColor);

        // The listener captures this call's list and split index, so the menu shows the items from
        // the refresh that built this button, not later list changes.
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v, titleButtonInfos, alwaysVisibleButtonCount);
            }
        });

        // Kept as the anchor the public showPopupMenu() opens the menu from.
        mActionMoreButton = rightButton;
        setLongClick(rightButton, getContext().getString(R.string.more));
        // 更多 上看是否有没显示出来的有高亮显示需要提示
        boolean isInvisibleMenuItemHighlight = false;
        for (int i = alwaysVisibleButtonCount; i < titleButtonInfos.size(); i++) {
            if (titleButtonInfos.get(i).isHighlight()) {
                isInvisibleMenuItemHighlight = true;
                break;
            }
        }
        // Only highlight flags are checked; an overflowed item with highlight text but no
        // highlight flag does not light this dot.
        highlightDot.setVisibility(isInvisibleMenuItemHighlight ? VISIBLE : GONE);
    }

    /**
     * Fills one inflated icon button: icon, optional tint, long-press label, click listener, and
     * either highlight text or a highlight dot.
     */
    private void setButton(View buttonBackground, final TitleButtonInfo titleButtonInfo, final int position, int color) {
        ImageView rightButton = buttonBackground.findViewById(R.id.ib_right_button);
        ImageView highlightDot = buttonBackground.findViewById(R.id.iv_highlight_dot);
        TextView highlightText = buttonBackground.findViewById(R.id.tv_highlight_text);
        IconResHolder rightButtonIcon = titleButtonInfo.getIconResHolder();
        if (rightButtonIcon != null) {
            Drawable rightButtonDrawable = rightButtonIcon.getIcon(getContext());
            if (rightButtonDrawable != null) {
                rightButton.setImageDrawable(rightButtonDrawable);
                // An AnimationDrawable does not animate until started, so frame-animation icons
                // are started as soon as the button is built.
                if (rightButtonDrawable instanceof AnimationDrawable) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) rightButtonDrawable;
                    animationDrawable.start();
                }
            }
        }
        // With useColorFilter off, no tint is applied and the icon keeps its own colors.
        if (titleButtonInfo.useColorFilter) {
            rightButton.setColorFilter(color);
        }
        // Without a NameResHolder the button gets no long-press label.
        if (titleButtonInfo.getNameResHolder() != null) {
            setLongClick(rightButton, titleButtonInfo.getNameResHolder().getName(getContext()));
        }

        // position is the index in the visible list from getButtonItems(), not in the list given
        // to updateButtons(), because hidden items were filtered out.
        final TitleButtonClickListener clickListener = titleButtonInfo.getOnClickListener();
        if (clickListener != null) {
            rightButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onTitleButtonClick(v, titleButtonInfo, position);
                }
            });
        }

        // Highlight text takes priority: when it is non-empty the dot is hidden even if the
        // highlight flag is set.
        if (!TextUtils.isEmpty(titleButtonInfo.getHighlightText())) {
            highlightText.setText(titleButtonInfo.getHighlightText());
            highlightText.setVisibility(VISIBLE);
            highlightDot.setVisibility(GONE);
        } else {
            highlightDot.setVisibility(titleButtonInfo.isHighlight() ? VISIBLE : GONE);
            highlightText.setVisibility(GONE);
        }
    }

    /**
     * Fills the custom text button: its label and its long-press label both come from the
     * NameResHolder, and clicks go to the button's listener with its visible-list position.
     */
    private void setCustomButton(View buttonBackground, final TitleButtonInfo titleButtonInfo, final int position) {
        RelativeLayout rightButton = buttonBackground.findViewById(R.id.ll_custom_view);
        TextView rightButtonText = buttonBackground.findViewById(R.id.tv_play_speed);
        if (titleButtonInfo.getNameResHolder() != null) {
            rightButtonText.setText(titleButtonInfo.getNameResHolder().getName(getContext()));
            setLongClick(rightButton, titleButtonInfo.getNameResHolder().getName(getContext()));
        }
        final TitleButtonClickListener clickListener = titleButtonInfo.getOnClickListener();
        if (clickListener != null) {
            rightButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onTitleButtonClick(v, titleButtonInfo, position);
                }
            });
        }
    }

    /**
     * Applies the left button of the current mode; Search mode has no left button here, and its
     * exit button is wired in initSearchModeViewHolder().
     */
    private void refreshLeftButtons() {
        if (mTitleMode == TitleMode.View) {
            if (mLeftButtonInfo != null) {
                // mLeftButtonInfo.iconResHolder must be non-null; a holder with neither a drawable
                // nor an id yields a null icon and a blank button.
                mViewModeViewHolder.leftButton.setImageDrawable(mLeftButtonInfo.iconResHolder.getIcon(getContext()));
                mViewModeViewHolder.leftButton.setColorFilter(mTitleButtonColor);
                mViewModeViewHolder.leftButton.setOnClickListener(mLeftButtonInfo.onClickListener);
                mViewModeViewHolder.leftButton.setVisibility(VISIBLE);

                // The highlight dot follows the LeftButtonInfo flag each refresh, so clearing the
                // flag needs a refresh to hide it.
                mViewModeViewHolder.leftButtonHighlightDot.setVisibility(mLeftButtonInfo.highlight ? VISIBLE : GONE);
            } else {
                mViewModeViewHolder.leftButton.setVisibility(GONE);
                mViewModeViewHolder.leftButtonHighlightDot.setVisibility(GONE);
            }
        } else if (mTitleMode == TitleMode.Edit) {
            // Edit mode always shows a fixed close icon whose click leaves Edit mode; no
            // LeftButtonInfo is consulted.
            mEditModeViewHolder.leftButton.setImageResource(R.drawable.th_ic_vector_title_close);
            mEditModeViewHolder.leftButton.setColorFilter(mEditTitleButtonColor);
            mEditModeViewHolder.leftButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 优先恢复为进入编辑模式之前的模式
                    if (mPreTitleMode != null) {
                        switchMode(mPreTitleMode);
                    } else {
                        switchMode(TitleMode.View);
                    }

                    // The exit listener runs after the switch, so it already sees the restored
                    // mode and the refreshed bar.
                    if (mExitEditModeButtonOnclick != null) {
                        mExitEditModeButtonOnclick.onClick(v);
                    }
                }
            });

            if (mEditModeViewHolder.leftButton.getVisibility() == GONE) {
                mEditModeViewHolder.leftButton.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Long press shows the label in a toast placed under the button and vibrates; the click
     * listener is left alone.
     */
    private void setLongClick(View button, final CharSequence message) {
        button.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showToast(v, message);
                AndroidUtils.vibratePhone(getContext(), 50);
                // Returning true consumes the long press, so no click is delivered after it.
                return true;
            }
        });
    }

    /**
     * Picks the Edit list in Edit mode and the View list in every other mode, including Search,
     * and keeps only items marked visible.
     */
    private List<TitleButtonInfo> getButtonItems() {
        List<TitleButtonInfo> titleButtonInfos;
        if (mTitleMode == TitleMode.Edit) {
            titleButtonInfos = mTitleEditButtonsInfo;
        } else {
            titleButtonInfos = mTitleViewButtonsInfo;
        }

        // A new list is built on each call, so positions index visible buttons without gaps, and a
        // null stored list yields an empty one.
        List<TitleButtonInfo> buttonItems = new ArrayList<>();
        if (titleButtonInfos != null) {
            for (TitleButtonInfo titleButtonInfo : titleButtonInfos) {
                if (titleButtonInfo.isVisible()) {
                    buttonItems.add(titleButtonInfo);
                }
            }
        }
        return buttonItems;
    }

    /**
     * Fills a holder from one mode container; a missing progress bar or title view in that
     * container is tolerated, the other views are stored as found.
     */
    private static void initViewHolder(ViewHolder viewHolder, View view) {
        viewHolder.containerView = view;

        viewHolder.leftButton = view.findViewById(R.id.th_btn_title_left_button);
        viewHolder.leftButtonHighlightDot = view.findViewById(R.id.th_iv_left_button_highlight_dot);
        viewHolder.progressBar = view.findViewById(R.id.th_progress_bar);
        // From API 21 the indeterminate progress drawable is tinted with a fixed translucent color
        // using SRC_IN, which keeps its shape and replaces its color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (viewHolder.progressBar != null) {
                viewHolder.progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#AAffffff"), PorterDuff.Mode.SRC_IN);
            }
        }
        viewHolder.titleArea = view.findViewById(R.id.th_v_title);
        viewHolder.titleTextView = view.findViewById(R.id.th_tv_title);
        // The holder was created just before, so this applies the END default; later changes go
        // through Configure.setTitleTextTruncateAt() or setTitleTextEllipsize().
        if (viewHolder.titleTextView != null) {
            viewHolder.titleTextView.setEllipsize(viewHolder.titleTruncateAt);
        }
        viewHolder.subtitleTextView = view.findViewById(R.id.th_tv_subtitle);
        viewHolder.titleEndIconImageView = view.findViewById(R.id.th_iv_title_end_icon);

        viewHolder.rightButtonsContainer = view.findViewById(R.id.ll_right_button_container);
    }

    /**
     * Wires the Search container: exit returns to View mode, clear empties the field, text changes
     * and search actions go to mSearchTextListener.
     */
    private void initSearchModeViewHolder(final SearchModeViewHolder viewHolder, View view) {
        viewHolder.containerView = view;

        viewHolder.exitButton = view.findViewById(R.id.th_btn_exit);
        viewHolder.editText = view.findViewById(R.id.th_et_search);
        viewHolder.clearButton = view.findViewById(R.id.th_btn_clear_search);

        // Exit always goes to View mode, not to the mode before Search.
        viewHolder.exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMode(TitleMode.View);
            }
        });

        viewHolder.clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText(null) empties the field and fires the text watcher below, so the search
                // listener hears the change before the clear listener runs.
                viewHolder.editText.setText(null);

                if (mCleanSearchButtonOnClick != null) {
                    mCleanSearchButtonOnClick.onClick(v);
                }
            }
        });

        // Every text change, including ones from setSearchText() and the clear button, is reported
        // to the search listener as a String.
        viewHolder.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mSearchTextListener != null) {
                    mSearchTextListener.onSearchTextChanged(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        viewHolder.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                // Either the IME search action or an Enter key event starts a search; other
                // actions fall through and are not consumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Focus is cleared before the search callback runs, and the keyboard is hidden
                    // after it.
                    viewHolder.editText.clearFocus();
                    if (mSearchTextListener != null) {
                        mSearchTextListener.onStartSearch(viewHolder.editText.getText().toString());
                    }

                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
                        // The action counts as consumed only when the input method service was
                        // found; otherwise false is returned although the search callback already
                        // ran.
                        consumed = true;
                    }
                }
                return consumed;
            }
        });
    }

    /**
     * The same Configure instance is returned on every call; its setters write straight into this
     * bar's fields.
     */
    public Configure getConfigure() {
        return mConfigure;
    }

    public TitleMode getTitleMode() {
        return mTitleMode;
    }

    /**
     * True only while Edit is the current title mode.
     */
    @Override
    public boolean isInEditMode() {
        return mTitleMode == TitleMode.Edit;
    }

    /**
     * Changes only the View title view at once; the holder's titleTruncateAt is not updated.
     */
    public void setTitleTextEllipsize(TextUtils.TruncateAt where) {
        mViewModeViewHolder.titleTextView.setEllipsize(where);
    }

    /**
     * Acts on the View holder's progress bar only, so the View layout must contain one.
     */
    public void showProgress() {
        mViewModeViewHolder.progressBar.setVisibility(VISIBLE);
    }

    public void hideProgress() {
        mViewModeViewHolder.progressBar.setVisibility(GONE);
    }

    /**
     * Does nothing unless the parent gave this bar MarginLayoutParams; requestLayout() makes the
     * parent apply the new margins.
     */
    public void setTitleMargin(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        if (mRootView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) mRootView.getLayoutParams();
            layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            mRootView.requestLayout();
        }
    }

    public boolean isProgressShowing() {
        return mViewModeViewHolder.progressBar.getVisibility() == VISIBLE;
    }

    /**
     * Search and any other non-View mode go to the Edit holder. Nothing is redrawn until the next
     * button refresh.
     */
    public void setForceOverflow(TitleMode titleMode, boolean forceOverflowButton) {
        if (titleMode == TitleMode.View) {
            mViewModeViewHolder.forceOverflowButton = forceOverflowButton;
        } else {
            mEditModeViewHolder.forceOverflowButton = forceOverflowButton;
        }
    }

    /**
     * Any mode other than View writes the Edit title. refreshTitle() then redraws only the current
     * mode, so a title for a hidden mode appears after switching to it.
     */
    public void updateTitleText(TitleMode titleMode, String titleText) {
        if (titleMode == TitleMode.View) {
            mViewModeViewHolder.titleText = titleText;
        } else {
            mEditModeViewHolder.titleText = titleText;
        }
        refreshTitle();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * A null animation falls back to a plain show; otherwise the bar is made visible first so the
     * animation has something to draw.
     */
    public void show(Animation animation) {
        if (animation == null) {
            show();
        } else {
            setVisibility(VISIBLE);
            startAnimation(animation);
        }
    }

    public void hide() {
        setVisibility(GONE);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Returns at once when the bar is not visible; with an animation the bar stays visible until
     * the animation ends and only then is set to GONE.
     */
    public void hide(Animation animation) {
        if (!isVisible()) {
            return;
        }

        if (animation == null) {
            hide();
        } else {
            startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // do nothing
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hide();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // do nothing
                }
            });
        }
    }

    /**
     * Stores the caller's list by reference, so later changes to that list show up on the next
     * refresh.
     */
    public void updateButtons(TitleMode titleMode, List<TitleButtonInfo> titleButtonInfos) {
        if (titleMode == TitleMode.Edit) {
            mTitleEditButtonsInfo = titleButtonInfos;
        } else {
            mTitleViewButtonsInfo = titleButtonInfos;
        }
        refreshButtons();
    }

    /**
     * position indexes the full stored list, hidden items included, and must be within its bounds;
     * the list for the mode must already exist.
     */
    public void insertButton(TitleMode titleMode, TitleButtonInfo button, int position) {
        if (titleMode == TitleMode.Edit) {
            mTitleEditButtonsInfo.add(position, button);
        } else {
            mTitleViewButtonsInfo.add(position, button);
        }
        refreshButtons();
    }

    /**
     * TitleButtonInfo does not override equals, so only the very instance that was added is
     * removed.
     */
    public void removeButton(TitleMode titleMode, TitleButtonInfo button) {
        if (titleMode == TitleMode.Edit) {
            mTitleEditButtonsInfo.remove(button);
        } else {
            mTitleViewButtonsInfo.remove(button);
        }
        refreshButtons();
    }

    /**
     * Sets the View-mode slot count only and does not redraw; call refresh() or refreshButtons()
     * afterwards.
     */
    public void setRightButtonCount(int buttonCount) {
        mViewModeViewHolder.rightButtonsCount = buttonCount;
    }

    public LeftButtonInfo getLeftButtonInfo() {
        return mLeftButtonInfo;
    }

    /**
     * Loads the view animation by resource id and starts it at once, or after the given delay when
     * it is positive.
     */
    private void playAnimation(final View animationView, TitleButtonAnimation animation) {
        if (animation == null) {
            return;
        }

        final Animation buttonAnim = AnimationUtils.loadAnimation(mContext, animation.getAnimResId());
        if (animation.getDelayInMs() > 0) {
            // Handler() binds to the looper of the calling thread, which is the UI thread when
            // buttons are built during refresh.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animationView.startAnimation(buttonAnim);
                }
            }, animation.getDelayInMs());
        } else {
            animationView.startAnimation(buttonAnim);
        }
    }

    /**
     * Changes mode and redraws; a request for the current mode returns at once without a refresh,
     * keyboard change or listener call.
     */
    public void switchMode(TitleMode titleMode) {
        if (mTitleMode == titleMode) {
            return;
        }

        TitleMode preTitleMode = mTitleMode;
        mTitleMode = titleMode;
        // The previous mode is saved before refresh() so the Edit close button built during that
        // refresh can return to it.
        mPreTitleMode = preTitleMode;
        refresh();

        View fromView = getViewOfTitleMode(preTitleMode);
        View toView = getViewOfTitleMode(mTitleMode);

        // 搜索模式自动弹出键盘
        if (mTitleMode == TitleMode.Search) {
            mSearchModeViewHolder.editText.requestFocus();
            InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) {
                im.showSoftInput(mSearchModeViewHolder.editText, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            // Any switch to a mode other than Search clears search focus and hides the keyboard,
            // even if Search was not the previous mode.
            mSearchModeViewHolder.editText.clearFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
            }
        }

        // The listener is called last, after the new layout is shown and the keyboard handled.
        if (mModeChangedListener != null) {
            mModeChangedListener.onModeChanged(preTitleMode, mTitleMode);
        }
    }

    /**
     * Fires the text watcher, so the search listener receives the new text as if typed.
     */
    public void setSearchText(String title) {
        mSearchModeViewHolder.editText.setText(title);
    }

    /**
     * Returns the container for a mode; the switch covers all three enum values, so null is
     * reached only for a null mode, which throws in the switch first.
     */
    private View getViewOfTitleMode(TitleMode titleMode) {
        switch (titleMode) {
            case View: {
                return mViewModeViewHolder.containerView;
            }
            case Edit: {
                return mEditModeViewHolder.containerView;
            }
            case Search: {
                return mSearchModeViewHolder.containerView;
            }
        }
        return null;
    }

    /**
     * Does nothing in three cases: no attached overflow button exists, no button is visible, or
     * mPopupWindow is still set. The split uses the View-mode slot settings.
     */
    public void showPopupMenu() {
        if (mActionMoreButton == null || !ViewCompat.isAttachedToWindow(mActionMoreButton)) {
            return;
        }

        List<TitleButtonInfo> titleButtonInfos = getButtonItems();
        if (titleButtonInfos == null || titleButtonInfos.size() <= 0) {
            return;
        }

        if (mPopupWindow != null) {
            return;
        }

        int alwaysVisibleButtonCount = getAlwaysShowButtonCount(mViewModeViewHolder, titleButtonInfos.size());

        showPopupMenu(mActionMoreButton, titleButtonInfos, alwaysVisibleButtonCount);
    }

    /**
     * Builds one menu row per item from alwaysVisibleButtonCount to the end and shows them in a
     * PopupWindow sized to the rows and anchored at v.
     */
    private void showPopupMenu(View v, final List<TitleButtonInfo> titleButtonInfos, int alwaysVisibleButtonCount) {
        FrameLayout popupRoot = (FrameLayout) View.inflate(getContext(), R.layout.th_popup_actionbar, null);
        android.widget.LinearLayout popupView = popupRoot.findViewById(R.id.popup_view_cont);

        // The inflated container starts from its layout, so any children it has are removed before
        // the rows are added.
        popupView.removeAllViewsInLayout();
        int itemSize = titleButtonInfos.size();
        for (int i = alwaysVisibleButtonCount; i < itemSize; i++) {
            final TitleButtonInfo titleButtonInfo = titleButtonInfos.get(i);

            android.widget.LinearLayout menuItem = ((android.widget.LinearLayout) View.inflate(getContext(), R.layout.th_popup_action_menu_item, null));

            ImageView menuItemIcon = menuItem.findViewById(R.id.iv_menu_item_icon);
            IconResHolder iconResHolder = titleButtonInfo.getIconResHolder();
            if (iconResHolder != null) {
                Drawable iconDrawable = iconResHolder.getIcon(getContext());
                if (iconDrawable != null) {
                    menuItemIcon.setImageDrawable(iconDrawable);
                } else {
                    // An item without a usable icon hides its icon view so the name lines up
                    // without a gap.
                    menuItemIcon.setVisibility(GONE);
                }
            } else {
                menuItemIcon.setVisibility(GONE);
            }
            // The menu tint is applied even when the icon view is hidden.
            menuItemIcon.setColorFilter(getResources().getColor(R.color.th_menu_front_color));

            android.widget.TextView textView = menuItem.findViewById(R.id.tv_menu_item_name);
            // Every item that lands in the menu needs a NameResHolder, because its name is read
            // without a null check.
            textView.setText(titleButtonInfo.getNameResHolder().getName(getContext()));

            // The index passed to the listener is the item's position in the visible list, the
            // same one a direct button would receive.
            final int index = i;
            menuItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is dismissed before the item's listener runs.
                    dismissPopupMenu();
                    if (titleButtonInfo.getOnClickListener() != null) {
                        titleButtonInfo.getOnClickListener().onTitleButtonClick(v, titleButtonInfo, index);
                    }
                }
            });

            // 显示高亮文字或高亮点
            if (!TextUtils.isEmpty(titleButtonInfo.getHighlightText())) {
                TextView highlightTextView = menuItem.findViewById(R.id.tv_highlight_text);
                highlightTextView.setVisibility(VISIBLE);
                highlightTextView.setText(titleButtonInfo.getHighlightText());
            } else if (titleButtonInfo.isHighlight()) {
                ImageView highlightDot = menuItem.findViewById(R.id.iv_highlight_dot);
                highlightDot.setVisibility(VISIBLE);
            }
            popupView.addView(menuItem);
        }
        // 如果要动态计算宽度就得执行这个方法
        popupRoot.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // Measuring with UNSPECIFIED specs lets the root report its natural width, so the popup is
        // as wide as its widest row.
        int menuWidth = popupRoot.getMeasuredWidth();
        mPopupWindow = new PopupWindow(popupRoot, menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        // A menu with more than one row gets the multi-row animation style; for example 4 visible
        // buttons with 1 shown directly leave 3 rows, while 2 with 1 shown leave 1 row and the
        // single style.
        if (itemSize - alwaysVisibleButtonCount > 1) {
            mPopupWindow.setAnimationStyle(R.style.th_title_bar_menu_popup_animation);
        } else {
            mPopupWindow.setAnimationStyle(R.style.th_title_bar_menu_popup_animation_single);
        }

        // showAsDropDown places the popup below the anchor, so shifting it up by the anchor height
        // makes the popup's top line up with the top of the overflow button.
        int yoffset = -v.getHeight();

        // The gravity overload exists from API 19 and aligns the popup with the anchor's end edge;
        // older versions use the default placement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mPopupWindow.showAsDropDown(v, 0, yoffset, Gravity.BOTTOM | Gravity.END);
        } else {
            mPopupWindow.showAsDropDown(v, 0, yoffset);
        }
        // These flags are set after showing, and update() applies them to the window that is
        // already open.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.update();

        // Clears the field on any dismissal, including outside taps, so the next showPopupMenu()
        // can open a new menu, and tells the callback.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mPopupWindow = null;
                if (mCallback != null) {
                    mCallback.onPopupMenuDismiss();
                }
            }
        });

        // The callback hears about the menu after it is on screen.
        if (mCallback != null) {
            mCallback.onPopupMenuShow();
        }
    }

    private int getNavigationBarLandscapeWidth() {
        int height = 0;
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
        if (resourceId > 0) {
            height = resources.getDimensionPixelSize(resourceId);
        }
        return height;
    }

    /**
     * dismiss() also runs the dismiss listener, which clears the field and calls
     * onPopupMenuDismiss(); setting null here again is harmless.
     */
    private void dismissPopupMenu() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    /**
     * Places the toast just under the view and slightly toward the start, measured from the
     * screen's top-left corner. For a view at screen x 900, y 60 and 48 px high, with offsets of
     * 20 px in x and 10 px in y, the toast goes to x 880, y 118; a negative x is clamped to 0.
     */
    private void showToast(View view, CharSequence message) {
        int[] screenPos = new int[2];
        view.getLocationOnScreen(screenPos);

        final int referenceX = screenPos[0];
        final int viewY = screenPos[1];
        int referenceY = viewY + view.getHeight() + getResources().getDimensionPixelOffset(R.dimen.th_menu_toast_offset_y);
        int x = referenceX - getResources().getDimensionPixelOffset(R.dimen.th_menu_toast_offset_x);
        if (x < 0) {
            x = 0;
        }

        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.LEFT, x, referenceY);
        toast.show();
    }

    /**
     * Per-mode state: the views of one container plus the text, end icon and slot settings that
     * refreshTitle() and refreshRightButtons() read for that mode.
     */
    private class ViewHolder {
        View containerView;
        ImageView leftButton;
        ImageView leftButtonHighlightDot;
        ProgressBar progressBar;
        View titleArea;
        TextView titleTextView;
        TextView subtitleTextView;
        ImageView titleEndIconImageView;
        LinearLayout rightButtonsContainer;

        String titleText;
        String subtitleText;
        Drawable titleEndIcon;
        /**
         * Number of right-side slots, overflow button included; the default of 2 shows 2 buttons,
         * or 1 button plus the overflow button when there are more.
         */
        int rightButtonsCount = 2;
        TextUtils.TruncateAt titleTruncateAt = TextUtils.TruncateAt.END;
        /**
         * When true the overflow button takes a slot even if every button would fit.
         */
        boolean forceOverflowButton;
    }

    /**
     * Search-mode views; the edit text and the two buttons are wired once in
     * initSearchModeViewHolder().
     */
    private class SearchModeViewHolder {
        View containerView;
        EditText editText;
        ImageView exitButton;
        ImageView clearButton;
    }

    /**
     * Describes one right-side button; a button appears only while visible is true, and the list
     * order decides which buttons are shown directly and which go to the menu.
     */
    public static class TitleButtonInfo {
        /**
         * Positive ids are recorded for getTitleButtonById(); the other constructors leave it at
         * 0, which is never recorded.
         */
        public int id;
        public TitleButtonAnimation anim;
        public IconResHolder iconResHolder;
        public NameResHolder nameResHolder;
        public int customViewId;
        public TitleButtonPosition position = TitleButtonPosition.Auto;
        private TitleButtonClickListener onClickListener;
        public boolean highlight;
        public String highlightText;
        public boolean visible = true;
        /**
         * When false, setButton() applies no tint and the icon keeps its own colors.
         */
        public boolean useColorFilter = true;

        /**
         * Shortcut for a new TitleButtonBuilder.
         */
        public static TitleButtonBuilder getBuilder() {
            return new TitleButtonBuilder();
        }

        public TitleButtonInfo() {
        }

        /**
         * @param id                id
         * @param iconResHolder     icon
         * @param nameResHolder     name
         * @param position          展示位置，自动、总是展示、放入更多
         * @param highlight         是否需要高亮显示
         * @param titleButtonAnim   按钮动画
         * @param onClickListener   按钮点击回调
         */
        public TitleButtonInfo(int id, IconResHolder iconResHolder, NameResHolder nameResHolder,
                               TitleButtonPosition position, boolean highlight,
                               TitleButtonAnimation titleButtonAnim,
                               TitleButtonClickListener onClickListener) {
            // All icon-based constructors end here through this(...) chains; position defaults to
            // Auto and highlight to false in the shorter ones.
            this.id = id;
            setNameResHolder(nameResHolder);
            setIconResHolder(iconResHolder);
            setOnClickListener(onClickListener);
            setPosition(position);
            setHighlight(highlight);
            setAnim(titleButtonAnim);
        }

        public TitleButtonInfo(IconResHolder iconResHolder, NameResHolder nameResHolder,
                               TitleButtonClickListener buttonClickListener) {
            this(iconResHolder, nameResHolder, TitleButtonPosition.Auto, false, buttonClickListener);
        }

        public TitleButtonInfo(IconResHolder iconResHolder,
                               NameResHolder nameResHolder,
                               TitleButtonPosition position,
                               TitleButtonClickListener buttonClickListener) {
            this(iconResHolder, nameResHolder, position, false, null, buttonClickListener);
        }

        public TitleButtonInfo(IconResHolder iconResHolder,
                               NameResHolder nameResHolder,
                               TitleButtonPosition position,
                               boolean highlight,
                               TitleButtonClickListener buttonClickListener) {
            this(iconResHolder, nameResHolder, position, highlight, null, buttonClickListener);
        }

        public TitleButtonInfo(IconResHolder iconResHolder,
                               NameResHolder nameResHolder,
                               TitleButtonPosition position,
                               boolean highlight,
                               TitleButtonAnimation anim,
                               TitleButtonClickListener buttonClickListener) {
            this(0, iconResHolder, nameResHolder, position, highlight, anim, buttonClickListener);
        }

        /**
         * Name-only button: with no icon holder, setButton() leaves the layout's image as inflated
         * and the overflow menu hides the icon.
         */
        public TitleButtonInfo(int nameResId,
                               TitleButtonClickListener onClickListener) {
            this(null, new NameResHolder(nameResId), onClickListener);
        }

        public TitleButtonInfo(int iconResId, int nameResId, TitleButtonClickListener onClickListener) {
            this(new IconResHolder(iconResId), new NameResHolder(nameResId), onClickListener);
        }

        public TitleButtonInfo(int id, int iconResId, int nameResId, TitleButtonClickListener onClickListener) {
            this(id, new IconResHolder(iconResId), new NameResHolder(nameResId), TitleButtonPosition.Auto, false, null, onClickListener);
        }

        public TitleButtonInfo(int id, int iconResId, int nameResId, boolean highlight,
                               TitleButtonClickListener onClickListener) {
            this(id, new IconResHolder(iconResId), new NameResHolder(nameResId), TitleButtonPosition.Auto, highlight, null, onClickListener);
        }

        public TitleButtonInfo(int id, int iconResId, int nameResId, TitleButtonPosition position,
                               boolean highlight,
                               TitleButtonAnimation titleButtonAnim,
                               TitleButtonClickListener onClickListener) {
            this(id, new IconResHolder(iconResId), new NameResHolder(nameResId), position, highlight, titleButtonAnim, onClickListener);
        }

        /**
         * A positive customViewResId makes View mode build this button with the custom text layout
         * instead of the icon layout.
         */
        public TitleButtonInfo(int customViewResId,
                               NameResHolder nameResHolder,
                               TitleButtonClickListener onClickListener) {
            id = 0;
            setCustomViewId(customViewResId);
            setNameResHolder(nameResHolder);
            setOnClickListener(onClickListener);
            setPosition(TitleButtonPosition.Auto);
        }

        /**
         * Same as setAnim().
         */
        public void setAnimation(final TitleButtonAnimation titleButtonAnim) {
            setAnim(titleButtonAnim);
        }

        public NameResHolder getNameResHolder() {
            return nameResHolder;
        }

        public void setNameResHolder(NameResHolder nameResHolder) {
            this.nameResHolder = nameResHolder;
        }

        public IconResHolder getIconResHolder() {
            return iconResHolder;
        }

        public void setIconResHolder(IconResHolder iconResHolder) {
            this.iconResHolder = iconResHolder;
        }

        public int getCustomViewId() {
            return customViewId;
        }

        public void setCustomViewId(int customViewId) {
            this.customViewId = customViewId;
        }

        public TitleButtonPosition getPosition() {
            return position;
        }

        public void setPosition(TitleButtonPosition position) {
            this.position = position;
        }

        public String getHighlightText() {
            return highlightText;
        }

        public void setHighlightText(String highlightText) {
            this.highlightText = highlightText;
        }

        public void setHighlight(boolean highlight) {
            this.highlight = highlight;
        }

        public boolean isHighlight() {
            return highlight;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public TitleButtonAnimation getAnim() {
            return anim;
        }

        public void setAnim(TitleButtonAnimation anim) {
            this.anim = anim;
        }

        public TitleButtonClickListener getOnClickListener() {
            return this.onClickListener;
        }

        public void setOnClickListener(TitleButtonClickListener listener) {
            this.onClickListener = listener;
        }

        public void setUseColorFilter(boolean flag) {
            this.useColorFilter = flag;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Fluent builder that fills one TitleButtonInfo in place; fields not set keep the
     * TitleButtonInfo defaults.
     */
    public static class TitleButtonBuilder {
        private TitleButtonInfo mTitleButtonInfo;

        public TitleButtonBuilder() {
            mTitleButtonInfo = new TitleButtonInfo();
        }

        public TitleButtonBuilder icon(int iconResId) {
            mTitleButtonInfo.iconResHolder = new IconResHolder(iconResId);
            return this;
        }

        public TitleButtonBuilder icon(Drawable drawable) {
            mTitleButtonInfo.iconResHolder = new IconResHolder(drawable);
            return this;
        }

        public TitleButtonBuilder name(int nameResId) {
            mTitleButtonInfo.nameResHolder = new NameResHolder(nameResId);
            return this;
        }

        public TitleButtonBuilder name(String name) {
            mTitleButtonInfo.nameResHolder = new NameResHolder(name);
            return this;
        }

        public TitleButtonBuilder position(TitleButtonPosition position) {
            mTitleButtonInfo.position = position;
            return this;
        }

        public TitleButtonBuilder id(int id) {
            mTitleButtonInfo.id = id;
            return this;
        }

        public TitleButtonBuilder highlight(boolean highlight) {
            mTitleButtonInfo.highlight = highlight;
            return this;
        }

        public TitleButtonBuilder highlightText(String highlightText) {
            mTitleButtonInfo.highlightText = highlightText;
            return this;
        }

        public TitleButtonBuilder anim(TitleButtonAnimation anim) {
            mTitleButtonInfo.anim = anim;
            return this;
        }

        public TitleButtonBuilder visible(boolean visible) {
            mTitleButtonInfo.visible = visible;
            return this;
        }

        public TitleButtonBuilder useColorFilter(boolean useColorFilter) {
            mTitleButtonInfo.useColorFilter = useColorFilter;
            return this;
        }

        public TitleButtonBuilder onClick(TitleButtonClickListener listener) {
            mTitleButtonInfo.onClickListener = listener;
            return this;
        }

        /**
         * Returns the same instance on every call, so further builder calls after create() change
         * that button too.
         */
        public TitleButtonInfo create() {
            return mTitleButtonInfo;
        }
    }

    /**
     * View animation resource plus an optional delay; the delay defaults to 0, which starts the
     * animation as soon as the button is built.
     */
    public static class TitleButtonAnimation {
        private int mAnimResId;
        private long mDelayInMs;

        public TitleButtonAnimation(int viewAnimResId) {
            mAnimResId = viewAnimResId;
        }

        public TitleButtonAnimation(int viewAnimResId, long delayInMs) {
            mAnimResId = viewAnimResId;
            mDelayInMs = delayInMs;
        }

        public int getAnimResId() {
            return mAnimResId;
        }

        public void setAnimResId(int animResId) {
            mAnimResId = animResId;
        }

        public void setDelayInMs(long delayInMs) {
            mDelayInMs = delayInMs;
        }

        public long getDelayInMs() {
            return mDelayInMs;
        }
    }

    /**
     * Left button of View mode; the listener is passed straight to the image view, so a null
     * listener removes click handling.
     */
    public static class LeftButtonInfo {
        public IconResHolder iconResHolder;
        public boolean highlight;
        private OnClickListener onClickListener;

        public LeftButtonInfo(IconResHolder iconResHolder,
                              OnClickListener onClickListener) {
            this(iconResHolder, onClickListener, false);
        }

        public LeftButtonInfo(IconResHolder iconResHolder,
                              OnClickListener onClickListener,
                              boolean highlight) {
            this.iconResHolder = iconResHolder;
            this.onClickListener = onClickListener;
            this.highlight = highlight;
        }
    }

    public enum TitleButtonPosition {
        Auto, // 使用默认规则
        Visible, // 总是展示
        InMenu // 总是放到更多中
    }

    /**
     * Holds either a drawable or a resource id; the constructor used decides which one getIcon()
     * returns.
     */
    public static class IconResHolder {
        private int resId = 0;
        private Drawable drawable;

        public IconResHolder(final int resId) {
            this.resId = resId;
        }

        public IconResHolder(final Drawable drawable) {
            this.drawable = drawable;
        }

        /**
         * A drawable, when set, wins; otherwise a non-zero id is resolved through
         * AppCompatResources, which also loads vector drawables; with neither the result is null.
         */
        Drawable getIcon(final Context context) {
            if (drawable != null) {
                return drawable;
            } else if (resId != 0) {
                return AppCompatResources.getDrawable(context, resId);
            }
            return null;
        }
    }

    /**
     * Holds either a literal name or a string resource id.
     */
    public static class NameResHolder {
        private int resId;
        private String name;

        public NameResHolder(final int resId) {
            this.resId = resId;
        }

        public NameResHolder(final String name) {
            this.name = name;
        }

        /**
         * A literal name wins; otherwise the id is resolved as a string resource each time.
         */
        private String getName(final Context context) {
            if (name != null) {
                return name;
            }
            return context.getString(resId);
        }
    }

    /**
     * position is the button's index in the visible list, whether it was clicked in the row or in
     * the overflow menu.
     */
    public interface TitleButtonClickListener {
        void onTitleButtonClick(View view, TitleButtonInfo titleButtonInfo, int position);
    }

    /**
     * Inner class whose setters write this bar's fields and return this for chaining; most only
     * store values, so call apply() to see them.
     */
    public class Configure {

        /**
         * Clears button lists, left button, titles, subtitles, end icon and title click listener;
         * colors, other listeners, slot counts and the mode stay as they are, and nothing is
         * redrawn until apply().
         */
        public TitleBar.Configure reset() {
            mTitleViewButtonsInfo =null;
            mTitleEditButtonsInfo =null;
            mLeftButtonInfo = null;
            mViewModeViewHolder.titleText = null;
            mViewModeViewHolder.subtitleText = null;
            mViewModeViewHolder.titleEndIcon = null;
            mEditModeViewHolder.titleText = null;
            mEditModeViewHolder.subtitleText = null;
            mViewModeTitleOnclick = null;
            return this;
        }

        /**
         * Creates the View list on first use and appends to it, so repeated calls keep earlier
         * buttons.
         */
        public Configure addRightViewButton(TitleButtonInfo titleButtonInfo) {
            if (mTitleViewButtonsInfo == null) {
                mTitleViewButtonsInfo = new ArrayList<>();
            }
            mTitleViewButtonsInfo.add(titleButtonInfo);
            return this;
        }

        public Configure addRightEditButton(TitleButtonInfo titleButtonInfo) {
            if (mTitleEditButtonsInfo == null) {
                mTitleEditButtonsInfo = new ArrayList<>();
            }
            mTitleEditButtonsInfo.add(titleButtonInfo);
            return this;
        }

        /**
         * Replaces the View list with the caller's list by reference; a null list means no
         * buttons.
         */
        public TitleBar.Configure setViewButtons(List<TitleButtonInfo> normalTitleButtonInfos) {
            mTitleViewButtonsInfo = normalTitleButtonInfos;
            return this;
        }

        public TitleBar.Configure setEditButtons(List<TitleButtonInfo> editTitleButtonInfos) {
            mTitleEditButtonsInfo = editTitleButtonInfos;
            return this;
        }

        /**
         * Uses the th_ic_vector_arrow_back icon with highlight off.
         */
        public TitleBar.Configure showBackButton(final OnClickListener onClickListener) {
            return showBackButton(R.drawable.th_ic_vector_arrow_back, onClickListener);
        }

        public TitleBar.Configure showBackButton(int btnRes, final OnClickListener onClickListener) {
            setLeftButton(new LeftButtonInfo(new IconResHolder(btnRes), onClickListener));
            return this;
        }

        public TitleBar.Configure setLeftButton(LeftButtonInfo leftButtonInfo) {
            mLeftButtonInfo = leftButtonInfo;
            return this;
        }

        public TitleBar.Configure setExitEditModeButtonOnClick(OnClickListener onClick) {
            mExitEditModeButtonOnclick = onClick;
            return this;
        }

        public TitleBar.Configure setClearSearchButtonOnClick(OnClickListener onClick) {
            mCleanSearchButtonOnClick = onClick;
            return this;
        }

        /**
         * Resolves the resource to a color at once, so a later theme change does not affect the
         * stored value.
         */
        public TitleBar.Configure setBackgroundColorResId(int backgroundColorResId) {
            return setBackgroundColor(ContextCompat.getColor(getContext(), backgroundColorResId));
        }

        public TitleBar.Configure setBackgroundColor(int backgroundColor) {
            mTitleBackgroundColor = backgroundColor;
            return this;
        }

        public TitleBar.Configure setTitleButtonColorResId(int titleButtonColorFilterResId) {
            return setTitleButtonColor(ContextCompat.getColor(getContext(), titleButtonColorFilterResId));
        }

        public TitleBar.Configure setTitleButtonColor(int titleButtonColorFilterColor) {
            mTitleButtonColor = titleButtonColorFilterColor;
            return this;
        }

        public TitleBar.Configure setTitleTextColorResId(int titleTextColorResId) {
            return setTitleTextColor(ContextCompat.getColor(getContext(), titleTextColorResId));
        }

        public TitleBar.Configure setTitleTextColor(int titleTextColor) {
            mTitleTextColor = titleTextColor;
            return this;
        }

        public TitleBar.Configure setSubTitleTextColorResId(int subTitleTextColorResId) {
            return setSubTitleTextColor(ContextCompat.getColor(getContext(), subTitleTextColorResId));
        }

        public TitleBar.Configure setSubTitleTextColor(int subTitleTextColor) {
            mSubTitleTextColor = subTitleTextColor;
            return this;
        }

        public TitleBar.Configure setCallback(TitleBarCallback callback) {
            mCallback = callback;
            return this;
        }

        /**
         * Titles exist only for View and Edit; a Search mode argument is ignored.
         */
        public TitleBar.Configure setTitleText(TitleMode titleMode, String titleText) {
            if (titleMode == TitleMode.View) {
                mViewModeViewHolder.titleText = titleText;
            } else if (titleMode == TitleMode.Edit) {
                mEditModeViewHolder.titleText = titleText;
            }
            return this;
        }

        public TitleBar.Configure setTitleText(TitleMode titleMode, int titleTextResId) {
            return setTitleText(titleMode, getContext().getString(titleTextResId));
        }

        /**
         * Unlike the other setters this changes the title view immediately as well as the stored
         * value.
         */
        public TitleBar.Configure setTitleTextTruncateAt(TitleMode titleMode, TextUtils.TruncateAt where) {
            if (titleMode == TitleMode.View) {
                mViewModeViewHolder.titleTruncateAt = where;
                mViewModeViewHolder.titleTextView.setEllipsize(where);
            } else if (titleMode == TitleMode.Edit) {
                mEditModeViewHolder.titleTruncateAt = where;
                mEditModeViewHolder.titleTextView.setEllipsize(where);
            }
            return this;
        }

        public TitleBar.Configure setSubtitleText(TitleMode titleMode, int titleTextResId) {
            return setSubtitleText(titleMode, getContext().getString(titleTextResId));
        }

        public TitleBar.Configure setSubtitleText(TitleMode titleMode, String subtitleText) {
            if (titleMode == TitleMode.View) {
                mViewModeViewHolder.subtitleText = subtitleText;
            } else if (titleMode == TitleMode.Edit) {
                mEditModeViewHolder.subtitleText = subtitleText;
            }
            return this;
        }

        /**
         * The drawable is loaded now and shown by refreshTitle() only when the View title is
         * non-empty.
         */
        public TitleBar.Configure setViewModeTitleEndIcon(int iconResId) {
            mViewModeViewHolder.titleEndIcon = AppCompatResources.getDrawable(getContext(), iconResId);
            return this;
        }

        public TitleBar.Configure setViewModeTitleClickListener(OnClickListener listener) {
            mViewModeTitleOnclick = listener;
            return this;
        }

        /**
         * The count must be positive before the next refresh in that mode, or
         * refreshRightButtons() throws.
         */
        public TitleBar.Configure setRightButtonCount(TitleMode titleMode, int rightButtonCount) {
            if (titleMode == TitleMode.View) {
                mViewModeViewHolder.rightButtonsCount = rightButtonCount;
            } else if (titleMode == TitleMode.Edit) {
                mEditModeViewHolder.rightButtonsCount = rightButtonCount;
            }
            return this;
        }

        public TitleBar.Configure setForceOverflow(TitleMode titleMode, boolean forceOverflow) {
            if (titleMode == TitleMode.View) {
                mViewModeViewHolder.forceOverflowButton = forceOverflow;
            } else if (titleMode == TitleMode.Edit) {
                mEditModeViewHolder.forceOverflowButton = forceOverflow;
            }
            return this;
        }

        public TitleBar.Configure setSearchTextChangedListener(SearchTextListener listener) {
            mSearchTextListener = listener;
            return this;
        }

        public TitleBar.Configure setModeChangedListener(ModeChangedListener listener) {
            mModeChangedListener = listener;
            return this;
        }

        public TitleBar.Configure setElevation(float elevation) {
            mElevation = elevation;
            return this;
        }

        /**
         * Redraws the whole bar for the current mode and returns the bar for further calls.
         */
        public TitleBar apply() {
            refresh();
            return TitleBar.this;
        }
    }

    /**
     * View shows title and buttons, Edit shows a close button with its own colors and buttons,
     * Search shows the search field.
     */
    public enum TitleMode {
        View, Edit, Search
    }

    /**
     * Called by switchMode() after the new mode is drawn, only when the mode actually changed.
     */
    public interface ModeChangedListener {
        void onModeChanged(TitleMode oldTitleMode, TitleMode newTitleMode);
    }

    /**
     * onPopupMenuShow() follows showing the overflow menu; onPopupMenuDismiss() follows any
     * dismissal of it.
     */
    public interface TitleBarCallback {
        void onPopupMenuShow();

        void onPopupMenuDismiss();
    }

    /**
     * onSearchTextChanged() receives every text change; onStartSearch() receives the text when the
     * user submits with the search action or Enter.
     */
    public interface SearchTextListener {
        void onSearchTextChanged(String text);
        void onStartSearch(String text);
    }
}
