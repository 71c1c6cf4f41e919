/*
 * Shows the feedback types as radio rows and reports which one the user picks.
 * setFeedbackTypesList stores the list and the preselected index, then rebuilds the rows, each
 * tagged with its position. onClick reads that tag to move the check mark, update the selected
 * index and call the registered listener. Rows go into a container from an inflated layout, and
 * nothing is drawn if that container is missing. With fewer than two types, the container is
 * hidden.
 */
package com.welvelix.feedback.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welvelix.common.ThLog;
import com.welvelix.feedback.R;
import com.welvelix.feedback.business.FeedbackTypeInfo;

import java.util.ArrayList;
import java.util.List;

public class FeedbackTypeOptionsList extends FrameLayout implements View.OnClickListener {

    private static final ThLog gDebug = ThLog.createCommonLogger("FeedbackTypeOptionsList");

    /**
     * Held by reference as passed in, and read by position using the row tags.
     */
    private List<FeedbackTypeInfo> mFeedbackTypeInfos;
    private LinearLayout mOptionsLinearLayoutView;
    private FeedbackTypeOptionSelectedListener mOptionSelectedListener;
    private List<View> mOptionItemViews;
    private View mSelectedOptionView;
    /**
     * Position of the chosen type, or -1 for none. setFeedbackTypesList sets it without a range
     * check, while onClick sets it only when it is in range.
     */
    private int mSelectedOptionIndex;

    public FeedbackTypeOptionsList(Context context) {
        this(context, null);
    }

    public FeedbackTypeOptionsList(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFeedbackTypeInfos = new ArrayList<>();
        mSelectedOptionIndex = -1;
        mOptionItemViews = new ArrayList<>();
        init();
    }

    private void init() {
        // 加载布局文件
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Passing this as root attaches the inflated layout to this view.
        View optionsContainer = inflater.inflate(R.layout.view_feedback_type_options_list, this);
        LinearLayout optionsLinearLayout = optionsContainer.findViewById(R.id.ll_feedback_type_options);
        // If the layout lacks the container, mOptionsLinearLayoutView stays null and every later
        // refresh returns early.
        if (optionsLinearLayout == null) {
            return;
        }
        mOptionsLinearLayoutView = optionsLinearLayout;
    }

    public List<FeedbackTypeInfo> getFeedbackTypeInfos() {
        return mFeedbackTypeInfos;
    }

    public void setFeedbackTypesList(List<FeedbackTypeInfo> feedbackTypesList, int selectedIndex) {
        mFeedbackTypeInfos = feedbackTypesList;
        // An out-of-range index, such as 5 for three types, leaves every row unchecked.
        mSelectedOptionIndex = selectedIndex;
        refreshOptionsList();
    }

    public void setOptionSelectedListener(FeedbackTypeOptionSelectedListener optionSelectedListener) {
        mOptionSelectedListener = optionSelectedListener;
    }

    private void refreshOptionsList() {
        if (mOptionsLinearLayoutView == null) {
            return;
        }

        if (mFeedbackTypeInfos == null) {
            return;
        }

        // With one type, for example, the container is hidden and old rows are not removed.
        // getSelectedFeedbackTypeInfo still returns that type if the index is 0.
        if (mFeedbackTypeInfos.size() > 1) {
            // 展示多个反馈类型选项
            refreshMultipleOptionsList();
            mOptionsLinearLayoutView.setVisibility(VISIBLE);
        } else {
            mOptionsLinearLayoutView.setVisibility(GONE);
        }
    }

    private void refreshMultipleOptionsList() {
        // 清空已添加的反馈类型选项
        mOptionsLinearLayoutView.removeAllViews();

        // The selection and row list are reset so that onClick never compares against a row that
        // was removed.
        mSelectedOptionView = null;
        mOptionItemViews = new ArrayList<>();

        if (mFeedbackTypeInfos == null || mFeedbackTypeInfos.size() == 0) {
            return;
        }

        // 通过布局文件生成反馈类型选项视图
        LayoutInflater inflater = LayoutInflater.from(getContext());
        int feedbackTypesCount = mFeedbackTypeInfos.size();
        for (int i = 0; i < feedbackTypesCount; i++) {
            FeedbackTypeInfo feedbackTypeInfo = mFeedbackTypeInfos.get(i);
            View optionItemView = inflater.inflate(R.layout.view_feedback_type_item, mOptionsLinearLayoutView, false);

            // 设置选项名
            TextView optionNameTextView = optionItemView.findViewById(R.id.tv_feedback_type_name);
            optionNameTextView.setText(feedbackTypeInfo.feedbackTypeDesc);

            // 绑定点击事件
            optionItemView.setTag(i);
            // The tag set just above holds the row's position, which onClick reads back as the
            // index.
            optionItemView.setOnClickListener(this);

            // 最后一个选项隐藏底部分隔线
            if (i == feedbackTypesCount - 1) {
                View bottomLineView = optionItemView.findViewById(R.id.tv_feedback_type_bottom_line);
                bottomLineView.setVisibility(GONE);
            }

            mOptionsLinearLayoutView.addView(optionItemView);
            mOptionItemViews.add(optionItemView);

            // 设置选项的选中状态
            if (i == mSelectedOptionIndex) {
                // Only the row whose position equals mSelectedOptionIndex is checked and
                // remembered as mSelectedOptionView. With -1, no row is.
                setOptionItemSelected(optionItemView);
                mSelectedOptionView = optionItemView;
            } else {
                setOptionItemAsUnselected(optionItemView);
            }
        }
    }

    private void setOptionItemSelected(View optionItemView) {
        RadioButton radioButton = optionItemView.findViewById(R.id.rb_selected_feedback_type);
        radioButton.setChecked(true);
    }

    private void setOptionItemAsUnselected(View optionItemView) {
        RadioButton radioButton = optionItemView.findViewById(R.id.rb_selected_feedback_type);
        radioButton.setChecked(false);
    }

    public FeedbackTypeInfo getSelectedFeedbackTypeInfo() {
        FeedbackTypeInfo selectedFeedbackTypeInfo = null;

        List<FeedbackTypeInfo> feedbackTypeInfos = mFeedbackTypeInfos;
        int selectedFeedbackTypeIndex = mSelectedOptionIndex;
        // Returns null for no selection, a null list, or an index past the end.
        if (feedbackTypeInfos != null && selectedFeedbackTypeIndex >= 0 && selectedFeedbackTypeIndex < feedbackTypeInfos.size()) {
            selectedFeedbackTypeInfo = feedbackTypeInfos.get(selectedFeedbackTypeIndex);
        }

        return selectedFeedbackTypeInfo;
    }

    @Override
    public void onClick(View v) {
        // 多次点击同一选项时直接返回
        if (mSelectedOptionView == v) {
            return;
        }

        // The previous row is unchecked before the new one is checked, which keeps at most one row
        // checked.
        if (mSelectedOptionView != null) {
            setOptionItemAsUnselected(mSelectedOptionView);
        }
        mSelectedOptionView = v;
        setOptionItemSelected(mSelectedOptionView);

        // 调用反馈类型选中回调
        int selectedFeedbackTypeIndex = (int) mSelectedOptionView.getTag();
        List<FeedbackTypeInfo> feedbackTypes = mFeedbackTypeInfos;
        // The tag index is used only if it fits the current list. Otherwise the check mark moves,
        // but the index is not updated and the listener is not called.
        if (feedbackTypes != null && selectedFeedbackTypeIndex >= 0 && selectedFeedbackTypeIndex < feedbackTypes.size()) {
            FeedbackTypeInfo selectedFeedbackTypeInfo = feedbackTypes.get(selectedFeedbackTypeIndex);

            FeedbackTypeOptionSelectedListener optionSelectedListener = FeedbackTypeOptionsList.this.mOptionSelectedListener;
            // The index is stored before the listener runs, so a listener that calls
            // getSelectedFeedbackTypeInfo sees the new type.
            mSelectedOptionIndex = selectedFeedbackTypeIndex;
            if (optionSelectedListener != null) {
                optionSelectedListener.onFeedbackTypeOptionSelected(selectedFeedbackTypeInfo, selectedFeedbackTypeIndex);
            }
        }
    }

    /**
     * Receives the chosen type together with its position in the list.
     */
    public interface FeedbackTypeOptionSelectedListener {
        void onFeedbackTypeOptionSelected(FeedbackTypeInfo feedbackTypeInfo, int feedbackTypeIndex);
    }
}
