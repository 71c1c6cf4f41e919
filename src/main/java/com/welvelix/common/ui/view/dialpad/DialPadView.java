/*
 * Lays out twelve DialPadCell keys in a 4 by 3 grid and turns clicks on them into integer codes
 * for an OnDialPadListener. loadDialPadCells must be called to create the keys. It builds the ten
 * digit descriptions, optionally shuffles them, inserts the two caller-supplied function cells
 * into the last row, and creates one cell per description. onMeasure keeps the pad at a 1.1
 * width-to-height ratio and gives each cell an exact equal share, and onLayout places cells by
 * list index. Click handling, haptic feedback and enabling all act on the cells held in mCells.
 */
package com.welvelix.common.ui.view.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A 4x3 dial pad: digits 1-9 in the first three rows, then the left action cell,
 * the 0 cell and the right action cell in the last row.
 */
public class DialPadView extends ViewGroup implements View.OnClickListener, View.OnTouchListener {

    private static final int ROW_COUNT = 4;
    private static final int COLUMN_COUNT = 3;

    /**
     * Marks a cell that takes no clicks: such cells get no click or touch listener and are skipped
     * when the pad is re-enabled.
     */
    public static final int CODE_NONE = -1;

    /**
     * TITLES, SUBTITLES and CODES are parallel arrays indexed by digit position 0 to 9, so the
     * entries at one index describe one key.
     */
    private static final String[] TITLES = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};
    private static final String[] SUBTITLES = new String[]{null, "ABC", "DEF",
            "GHI", "JKL", "MNO",
            "PQRS", "TUV", "WXYZ",
            "+"};
    private static final int[] CODES = new int[]{
            1, 2, 3,
            4, 5, 6,
            7, 8, 9,
            0};

    /**
     * Size of one grid cell, set in onMeasure and onSizeChanged from the pad size minus padding.
     */
    private int mSquareWidth;
    private int mSquareHeight;
    /**
     * Cells in grid order, at index row * 3 + column, which onLayout relies on.
     */
    private List<DialPadCell> mCells;
    private boolean mEnableHapticFeedback = false;

    public DialPadView(Context context) {
        super(context);
        mCells = new ArrayList<>(12);
    }

    public DialPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCells = new ArrayList<>(12);
    }

    public DialPadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCells = new ArrayList<>(12);
    }

    public void loadDialPadCells(DialPadTheme dialPadTheme, CellUI leftFunctionCellUI,
                                 CellUI rightFunctionCellUI, boolean randomCellUI) {
        // Removing the old cells first lets the pad be reloaded with a new theme or new function
        // cells without stacking twelve more children.
        if (mCells != null && !mCells.isEmpty()) {
            for (DialPadCell cell : mCells) {
                removeView(cell);
            }

            mCells.clear();
        }

        Context context = getContext();
        //add digits
        List<CellUI> cellUIs = new ArrayList<>(12);
        for (int i = 0; i < 10; i++) {
            CellUI cellUI = CellUI.newTextCellUI(TITLES[i], SUBTITLES[i], CODES[i]);
            if (randomCellUI) {
                // Each digit gets a random sort key, and sorting by it shuffles positions. Each
                // key keeps its own title and code, so pressing a shuffled key still reports its
                // own digit.
                cellUI.genRandomCode();
            }
            cellUIs.add(cellUI);
        }
        if (randomCellUI) {
            Collections.sort(cellUIs);
        }

        //add function cell
        cellUIs.add(9, leftFunctionCellUI);
        cellUIs.add(11, rightFunctionCellUI);

        //init dial pad cell
        for (int i = 0; i < 12; i++) {
            DialPadCell dialPadCell = new DialPadCell(context);
            dialPadCell.setTheme(dialPadTheme);

            CellUI cellUI = cellUIs.get(i);
            dialPadCell.setCode(cellUI.code);
            // A non-zero icon resource takes precedence over the title text.
            if (cellUI.iconDrawableResId != 0) {
                dialPadCell.setTitleImageRes(cellUI.iconDrawableResId, cellUI.needColorFilter);
            } else {
                dialPadCell.setTitle(cellUI.title);
            }
            // Subtitles are created only when the theme asks for them; a null subtitle, such as
            // the one for 1, still adds a subtitle view, which shifts its title up in
            // DialPadCell.onLayout.
            if (dialPadTheme.hasSubtitle) {
                dialPadCell.setSubtitle(cellUI.subtitle);
            }
            if (cellUI.code != CODE_NONE) {
                dialPadCell.setOnClickListener(this);
                dialPadCell.setOnTouchListener(this);
            }

            mCells.add(dialPadCell);
            addView(dialPadCell);
        }
    }

    public void setOnDialPadListener(OnDialPadListener listener) {
        mOnDialPadListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Integer division drops any remainder, so up to two pixels of width and three of height
        // can be left unused.
        mSquareWidth = (w - getPaddingLeft() - getPaddingRight()) / COLUMN_COUNT;
        mSquareHeight = (h - getPaddingTop() - getPaddingBottom()) / ROW_COUNT;
    }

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
        //get desired size
        int desiredWidth = getSuggestedMinimumWidth();
        int desiredHeight = getSuggestedMinimumHeight();

        //final measure size
        int measureWidth = resolveMeasured(widthMeasureSpec, desiredWidth);
        int measureHeight = resolveMeasured(heightMeasureSpec, desiredHeight);
        // Width is capped at 1.1 times the height, then the height is recomputed from the width,
        // fixing the ratio: 600 x 400 becomes 440 x 400, and 440 x 500 becomes 440 x 400.
        measureWidth = (int) Math.min(measureWidth, measureHeight * 1.1);
        measureHeight = (int) (measureWidth / 1.1);

        //remeasure square size
        mSquareWidth = (measureWidth - getPaddingLeft() - getPaddingRight()) / COLUMN_COUNT;
        mSquareHeight = (measureHeight - getPaddingTop() - getPaddingBottom()) / ROW_COUNT;

        //measure cells
        for (DialPadCell cell : mCells) {
            // Each cell gets an exact spec, which DialPadCell uses to scale its text and image.
            cell.measure(MeasureSpec.makeMeasureSpec(mSquareWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mSquareHeight, MeasureSpec.EXACTLY));
        }

        setMeasuredDimension(measureWidth, measureHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Before loadDialPadCells has run there are no cells, and the index-based loop below would
        // throw on the empty list.
        if (mCells.isEmpty()) {
            return;
        }

        for (int row = 0; row < ROW_COUNT; row++) {
            for (int col = 0; col < COLUMN_COUNT; col++) {
                DialPadCell cell = mCells.get(row * COLUMN_COUNT + col);
                // Cells are placed from the view's top-left corner at whole multiples of the
                // square size.
                cell.layout(mSquareWidth * col, mSquareHeight * row, mSquareWidth * (col + 1), mSquareHeight * (row + 1));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (mEnableHapticFeedback) {
            try {
                // The two flags are combined so feedback is given even when the view or system
                // setting turns it off; any exception from the call is swallowed, so the click is
                // still reported.
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING +
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            } catch (Exception ex) {
                // Just ignore the exception
            }

        }
        if (null != mOnDialPadListener) {
            // Listeners are set only on DialPadCell children, so the cast holds; the listener
            // receives that cell's code.
            mOnDialPadListener.onCodeDialed(((DialPadCell) v).getCode());
        }
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        // Enabling restores only cells that have a code, so CODE_NONE cells stay inert; disabling
        // makes every cell non-clickable.
        if (isEnabled) {
            for (DialPadCell cell : mCells) {
                if (cell.getCode() != DialPadView.CODE_NONE) {
                    cell.setClickable(true);
                    cell.setOnTouchListener(this);
                }
            }
        } else {
            for (DialPadCell cell : mCells) {
                cell.setClickable(false);
                cell.setOnTouchListener(null);
            }
        }
    }

    public void setTactileFeedbackEnabled(boolean enableHapticFeedback) {
        mEnableHapticFeedback = enableHapticFeedback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event unconsumed, so normal click handling and pressed-state
        // drawing still run.
        return false;
    }

    public static class CellUI implements Comparable<CellUI> {
        String title;
        String subtitle;
        int code;
        int iconDrawableResId;
        boolean needColorFilter;

        /**
         * Sort key used only by compareTo; it stays 0 unless genRandomCode is called.
         */
        private double randomCode;

        private CellUI() {
        }

        /**
         * A placeholder cell: CODE_NONE means it gets no listeners and reports nothing.
         */
        public static CellUI newEmptyCellUI() {
            CellUI cellUI = new CellUI();
            cellUI.code = CODE_NONE;
            return cellUI;
        }

        public static CellUI newTextCellUI(String title, String subtitle, int code) {
            CellUI cellUI = new CellUI();
            cellUI.title = title;
            cellUI.subtitle = subtitle;
            cellUI.code = code;
            return cellUI;
        }

        public static CellUI newImageCellUI(int iconDrawableResId, boolean needColorFilter, int code) {
            CellUI cellUI = new CellUI();
            cellUI.iconDrawableResId = iconDrawableResId;
            cellUI.needColorFilter = needColorFilter;
            cellUI.code = code;
            return cellUI;
        }

        public void genRandomCode() {
            randomCode = Math.random();
        }

        @Override
        public int compareTo(CellUI another) {
            return randomCode > another.randomCode ? 1 : -1;
        }
    }

    public interface OnDialPadListener {
        void onCodeDialed(int code);
    }

    /**
     * Set through setOnDialPadListener; while it is null, clicks give only haptic feedback.
     */
    public OnDialPadListener mOnDialPadListener;
}
