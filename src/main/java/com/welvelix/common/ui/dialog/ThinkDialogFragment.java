/*
 * Builds dialogs for the app: a DialogFragment base and a Builder that produces an AlertDialog
 * from one inflated th_alert_dialog layout. The fragment picks a no-frame theme in onCreate. It
 * routes show and dismiss through ThinkActivity when the host is one, and through the
 * FragmentManager otherwise. Builder setters only record values. create() makes the AlertDialog
 * first, then createView fills the layout, choosing between two title/message view sets and a
 * single body (message, custom view or list). List bodies use ThAlertDialogListViewAdapter, which
 * writes the selected flags of the ListItemData objects in place. The static setters find the
 * active view set afterwards by checking whether v_title_and_icon_1 is hidden.
 */
package com.welvelix.common.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.common.ui.R;
import com.welvelix.common.ui.UiResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The host type is only a compile-time view of getActivity(); nothing checks it at runtime.
 */
public class ThinkDialogFragment<HOST_ACTIVITY extends FragmentActivity> extends DialogFragment {
    @SuppressWarnings("unchecked")
    public HOST_ACTIVITY getHostActivity() {
        // Because of erasure the cast is unchecked, so a host of another type fails with
        // ClassCastException only where the caller uses the result as HOST_ACTIVITY; a detached
        // fragment returns null.
        return (HOST_ACTIVITY) getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is resolved against the attached activity's theme, so it is applied only when
        // an activity is present; setStyle has to run here, before the dialog is created, or it
        // has no effect.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            int theme = getThNoFrameDialogThemeResId(activity);
            setStyle(DialogFragment.STYLE_NO_FRAME, theme);
        }
    }

    /**
     * 从主题属性 thNoFrameDialogTheme 中读取对话框主题，未定义时使用 ThDialogFragment
     */
    private int getThNoFrameDialogThemeResId(@NonNull Context context) {
        TypedValue outValue = new TypedValue();
        // The true argument follows references, so resourceId holds the final style; it stays 0
        // when the theme does not define thNoFrameDialogTheme, and that 0 selects the
        // ThDialogFragment default below.
        context.getTheme().resolveAttribute(R.attr.thNoFrameDialogTheme, outValue, true);
        final int resId = outValue.resourceId;
        return resId == 0 ? R.style.ThDialogFragment : resId;
    }

    /**
     * 关闭DialogFragment（若用到 {@link ThinkActivity#showDialogFragmentSafely(DialogFragment, String)} 显示的DialogFragment，
     * 请关闭的时候，也使用 ThinkActivity#dismissDialogFragmentSafely 以清除管理器中相关状态
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void dismissSafely(FragmentActivity hostActivity) {
        // A null host is ignored silently, so calls made after the fragment has lost its activity
        // do nothing.
        if (hostActivity == null) {
            return;
        }
        if (hostActivity instanceof ThinkActivity) {
            ((ThinkActivity) hostActivity).dismissDialogFragmentSafely(this);
        } else {
            // Any other FragmentActivity falls back to the plain DialogFragment dismissal.
            dismiss();
        }
    }

    /**
     * 关闭DialogFragment所在的Activity
     */
    protected void dismissActivity() {
        // Does nothing when the fragment is not attached.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * 显示DialogFragment。宿主为 {@link ThinkActivity} 时通过 ThinkActivity#showDialogFragmentSafely 显示，
     * 否则直接调用 {@link DialogFragment#show}
     *
     * @param hostActivity 宿主Activity
     * @param tag          Fragment 的 tag
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void showSafely(FragmentActivity hostActivity, String tag) {
        // A null host means nothing is shown and no transaction is made.
        if (hostActivity == null) {
            return;
        }
        if (hostActivity instanceof ThinkActivity) {
            ((ThinkActivity) hostActivity).showDialogFragmentSafely(this, tag);
        } else {
            // Plain show() adds the fragment through the host's support FragmentManager under the
            // given tag.
            show(hostActivity.getSupportFragmentManager(), tag);
        }
    }

    /**
     * 返回一个空的Dialog，并在下一次消息循环时关闭当前DialogFragment
     */
    public Dialog emptyDialogAndDismiss() {
        // Handler() binds to the calling thread's Looper, so the dismissal runs in a later
        // message, after the current dialog creation has returned, rather than inside it.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                // The fragment may have detached before the posted message runs, and getActivity()
                // is read again then because the activity at post time may no longer be attached.
                if (getActivity() == null) {
                    return;
                }
                dismissSafely(getActivity());
            }
        });
        // A Builder with no settings yields an AlertDialog with no visible body: the title text
        // and icon are hidden because both are null, and the final else branch of createView hides
        // the message.
        return new Builder(getActivity()).create();
    }

    public static void setMessage(Dialog dialog, String message) {
        if (dialog instanceof AlertDialog) {
            // Picks the same message view that createView made visible: tv_message_2 when the
            // image-title variant is active, tv_message otherwise. When the view is not found, the
            // dialog is left unchanged.
            TextView view = dialog.findViewById(usesSecondViews(dialog) ? R.id.tv_message_2 : R.id.tv_message);
            if (view != null) {
                view.setText(message);
            }
        }
    }

    /**
     * Detects the layout variant chosen in createView, which sets v_title_and_icon_1 to GONE only
     * when a custom title view or image title exists. When the title area is disabled, that view
     * is never touched, so the first set of views is reported, matching createView.
     */
    private static boolean usesSecondViews(Dialog dialog) {
        View titleAndIcon1 = dialog.findViewById(R.id.v_title_and_icon_1);
        return titleAndIcon1 != null && titleAndIcon1.getVisibility() == View.GONE;
    }

    /**
     * 设置对话框的文字附加说明
     */
    public static void setComment(Dialog dialog, String message) {
        if (dialog instanceof AlertDialog) {
            // tv_comment exists once in the layout, so no variant check is needed here.
            TextView view = dialog.findViewById(R.id.tv_comment);
            if (view != null) {
                view.setText(message);
            }
        }
    }

    public static void setTitle(Dialog dialog, String title) {
        if (dialog instanceof AlertDialog) {
            // Uses the same variant test as setMessage, so the text goes to whichever title view
            // createView prepared.
            TextView tvTitle = dialog.findViewById(usesSecondViews(dialog) ? R.id.tv_title_2 : R.id.tv_title);
            if (tvTitle != null) {
                tvTitle.setText(title);
            }
        }
    }

    public static void setTitleVisibility(Dialog dialog, int titleVisibility) {
        if (dialog instanceof AlertDialog) {
            TextView tvTitle = dialog.findViewById(usesSecondViews(dialog) ? R.id.tv_title_2 : R.id.tv_title);
            if (tvTitle != null) {
                // Only the title text changes; the icon and the surrounding title area keep their
                // visibility.
                tvTitle.setVisibility(titleVisibility);
            }
        }
    }

    /**
     * 获取 {@link Builder#showCheckbox(CharSequence, boolean)} 设置的 CheckBox 对象。
     *
     * @return 可能为null
     */
    public static CheckBox getCheckbox(Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            // Returns the view even when showCheckbox was not used. createView makes it visible
            // only in that case, so check its visibility before relying on its checked state.
            return dialog.findViewById(R.id.checkbox);
        }
        return null;
    }

    /**
     * 单选、多选对话框对应的 {@link ListItemData} 类
     */
    public static class ListItemData {
        public CharSequence name;
        public CharSequence desc;
        public Drawable icon;
        /**
         * The array-based Builder setters leave id at 0, so it carries meaning only for lists the
         * caller builds.
         */
        public int id; // 加上ID, 以便外部使用
        /**
         * For lists passed in directly, the adapter writes this flag as rows are clicked, so the
         * caller's objects hold the final choices after the dialog closes.
         */
        public boolean selected; // 是否选中

        public ListItemData() {
        }

        /**
         * 构造单个 ListItemData 对象
         *
         * @param id   该 item 对象的 id 值
         * @param name item 的名字
         */
        public ListItemData(int id, CharSequence name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Setters overwrite earlier values and return this. Nothing is read until create(), so calling
     * the same setter again keeps only the last value.
     */
    public static class Builder {

        /**
         * At most one of these three lists is shown; createView checks single choice, then plain
         * list, then multiple choice.
         */
        private List<ListItemData> mSingleChoiceItems;
        private List<ListItemData> mMultipleChoiceItems;
        private List<ListItemData> mListItems;

        private CharSequence mTitle = null;
        private boolean mNoTextTitle = false;
        private CharSequence mComment = null;
        private final Context mContext;
        private Drawable mIconDrawable;
        private Drawable mImageTitle;
        /**
         * -1 means keep the AnimationDrawable's own fade timing; createView applies only positive
         * values, in milliseconds.
         */
        private int mImageTitleAnimatedDrawableEnterFadeDuration = -1;
        private int mImageTitleAnimatedDrawableExitFadeDuration = -1;
        private ImageTitleSize mImageTitleSize = ImageTitleSize.NORMAL;
        private int mImageTitleBgResId;
        /**
         * Left, top, right, bottom in pixels once set; null keeps the layout's own padding.
         */
        private int[] mImageTitleContainerPadding;
        private boolean mTitleSingleLine;
        private int mTitleViewResId;
        private ViewInflateCallback mTitleViewInflateCallback;
        /**
         * 0 (unset) or any non-positive value makes create() use the builder context's own theme.
         */
        private int mTheme;
        /**
         * A positive resource id here outranks mMessageCharSequence in createView.
         */
        private int mMessageResId = 0;
        private CharSequence mMessageCharSequence = null;
        private boolean mMessageLinkMovementMethodEnabled = false;
        private CharSequence mPositiveButtonStr = null;
        private CharSequence mNeutralButtonStr = null;
        private CharSequence mNegativeButtonStr = null;
        private DialogInterface.OnClickListener mPositiveButtonListener;
        private DialogInterface.OnClickListener mNeutralButtonListener;
        private DialogInterface.OnClickListener mNegativeButtonListener;
        private DialogInterface.OnClickListener mOnSingleChoiceItemClick;
        private DialogInterface.OnClickListener mOnListItemClick;
        private DialogInterface.OnMultiChoiceClickListener mOnMultipleChoiceItemClick;
        /**
         * Any value other than VISIBLE, including INVISIBLE, removes the whole title area, image
         * title and custom title view included.
         */
        private int mTitleVisibility = View.VISIBLE;
        private boolean mShowCheckbox = false;
        private CharSequence mCheckboxTitle = null;
        private boolean mCheckboxChecked = true; // CheckBox是否勾选了
        private ItemIconLoader mItemIconLoadListener; // 列表加载每项的graphic
        /**
         * Created in createView and read by the item click listeners; each create() call replaces
         * it.
         */
        private ThAlertDialogListViewAdapter mListAdapter;
        /**
         * createView adds this view into ll_content, so it must have no parent when create() runs;
         * addView rejects a child that already has one.
         */
        private View mContentView;

        public Builder(Context context) {
            mContext = context;
            // The default image-title background comes from UiResourceUtils, reading the
            // colorThDialogTitleBgPrimary attribute and passing th_primary as the fallback.
            mImageTitleBgResId = UiResourceUtils.getColorResIdOfAttr(context, R.attr.colorThDialogTitleBgPrimary, R.color.th_primary);
        }

        public Builder setIcon(@DrawableRes int resId) {
            // AppCompatResources also loads vector drawables on older API levels.
            return setIcon(AppCompatResources.getDrawable(mContext, resId));
        }

        public Builder setIcon(Drawable drawable) {
            mIconDrawable = drawable;
            return this;
        }

        public Builder setTitle(@StringRes int resId) {
            // The string is resolved immediately against the builder's context, not against any
            // theme set later through setTheme.
            mTitle = mContext.getString(resId);
            return this;
        }

        public Builder setTitle(CharSequence str) {
            mTitle = str;
            return this;
        }

        /**
         * 当出现特殊布局的时候将文字标题去掉，调用此方法即可
         */
        public Builder setNoTextTitle(boolean noTextTitle) {
            mNoTextTitle = noTextTitle;
            return this;
        }

        public Builder setComment(@StringRes int resId) {
            mComment = mContext.getString(resId);
            return this;
        }

        public Builder setComment(CharSequence str) {
            mComment = str;
            return this;
        }

        /**
         * 设置标题内容是否需要省略显示的模式
         */
        public Builder setTitleSingleLine(boolean singleLine) {
            mTitleSingleLine = singleLine;
            return this;
        }

        /**
         * 控制标题文字的可见度
         *
         * @param titleVisibility 该参数控制标题文字的可见度， 默认是 {@code View.VISIBLE} 可见，还可以是 {@code View.GONE}等
         */
        public Builder setTitleVisibility(int titleVisibility) {
            mTitleVisibility = titleVisibility;
            return this;
        }

        public Builder setTitleView(int titleViewResId, ViewInflateCallback inflateCallback) {
            // The layout is inflated only when the title is visible. Because inflate is given a
            // parent, it returns v_title_area itself rather than the new view, and that parent is
            // what the callback receives.
            mTitleViewResId = titleViewResId;
            mTitleViewInflateCallback = inflateCallback;
            return this;
        }

        /**
         * 根据Id从图片构建图片标题
         */
        public Builder setImageTitle(@DrawableRes int resId) {
            mImageTitle = AppCompatResources.getDrawable(mContext, resId);
            return this;
        }

        /**
         * 构建图片标题，即直接用一张图片作为标题
         */
        public Builder setImageTitle(Drawable drawable) {
            mImageTitle = drawable;
            return this;
        }

        /**
         * 设置图片标题区域的尺寸大小
         *
         * @return Builder
         */
        public Builder setImageTitleSize(ImageTitleSize sizeType) {
            mImageTitleSize = sizeType;
            return this;
        }

        /**
         * 设置图片标题背景资源
         */
        public Builder setImageTitleBgResId(@DrawableRes @ColorRes int imageTitleBgResId) {
            mImageTitleBgResId = imageTitleBgResId;
            return this;
        }

        /**
         * 设置图片标题的 内边距
         */
        public Builder setImageTitleContainerPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
            // Stored in the order setPadding expects, so createView can pass the four entries
            // straight through.
            mImageTitleContainerPadding = new int[]{paddingLeft, paddingTop, paddingRight, paddingBottom};
            return this;
        }

        public Builder setImageTitleAnimatedDrawableEnterFadeDuration(int mImageTitleAnimatedDrawableEnterFadeDuration) {
            this.mImageTitleAnimatedDrawableEnterFadeDuration = mImageTitleAnimatedDrawableEnterFadeDuration;
            return this;
        }

        public Builder setImageTitleAnimatedDrawableExitFadeDuration(int mImageTitleAnimatedDrawableExitFadeDuration) {
            this.mImageTitleAnimatedDrawableExitFadeDuration = mImageTitleAnimatedDrawableExitFadeDuration;
            return this;
        }

        /**
         * 设置alertdialog的主题
         */
        public Builder setTheme(@StyleRes int theme) {
            mTheme = theme;
            return this;
        }

        public Builder setMessage(@StringRes int resId) {
            // Stored as an id and resolved only when the view is built; 0 counts as unset.
            mMessageResId = resId;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            // Used only when no positive message resource id was set.
            mMessageCharSequence = message;
            return this;
        }

        /**
         * 设置 message 文字内部的链接是否可以点击
         */
        public Builder setMessageLinkMovementMethodEnabled(boolean enabled) {
            mMessageLinkMovementMethodEnabled = enabled;
            return this;
        }

        /**
         * Buttons go to AlertDialog.Builder, so a click closes the dialog after the listener runs,
         * as AlertDialog buttons do by default.
         */
        public Builder setPositiveButton(@StringRes int resId, DialogInterface.OnClickListener listener) {
            mPositiveButtonStr = mContext.getString(resId);
            mPositiveButtonListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence btnStr, DialogInterface.OnClickListener listener) {
            mPositiveButtonStr = btnStr;
            mPositiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(@StringRes int resId, DialogInterface.OnClickListener listener) {
            mNegativeButtonStr = mContext.getString(resId);
            mNegativeButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence btnStr, DialogInterface.OnClickListener listener) {
            // A button appears only when its text is non-null; a listener without text is never
            // attached.
            mNegativeButtonStr = btnStr;
            mNegativeButtonListener = listener;
            return this;
        }

        public Builder setNeutralButton(@StringRes int resId, DialogInterface.OnClickListener listener) {
            mNeutralButtonStr = mContext.getString(resId);
            mNeutralButtonListener = listener;
            return this;
        }

        public Builder setNeutralButton(CharSequence btnStr, DialogInterface.OnClickListener listener) {
            mNeutralButtonStr = btnStr;
            mNeutralButtonListener = listener;
            return this;
        }

        /**
         * 设置Dialog显示的 View 内容
         * 注意，此方法会替换整个 message 的区域，ContentView 会被填进去
         *
         * @param contentView 需要显示的 View
         */
        public Builder setView(View contentView) {
            // Ignored when a message id or message text is also set, because createView checks
            // messages first.
            mContentView = contentView;
            return this;
        }

        /**
         * 根据字符串数组设置对话框的列表，不需要去写 adapter
         *
         * @param listener 点击列表项的回调函数
         */
        public Builder setItems(CharSequence[] items, final DialogInterface.OnClickListener listener) {
            // A null array leaves any previously set list and listener unchanged.
            if (items != null) {
                // 根据字符串数组创建列表项的集合
                List<ListItemData> list = new ArrayList<>();
                // Items get the default id 0 and no icon or description.
                for (CharSequence name : items) {
                    ListItemData item = new ListItemData();
                    item.name = name;
                    list.add(item);
                }
                mListItems = list;
                mOnListItemClick = listener;
            }
            return this;
        }

        /**
         * 设置可点击的单个 List，各个选项可以通过 icon、title、desc 来显示，默认没有 checkbox
         *
         * @param listener 点击列表项的回调函数
         */
        public Builder setItems(List<ListItemData> listItems, final DialogInterface.OnClickListener listener) {
            setItems(listItems, listener, null);
            return this;
        }

        /**
         * 设置可点击的单个 List，各个选项可以通过 icon、title、desc 来显示
         *
         * @param listener 点击列表项的回调函数
         */
        public Builder setItems(List<ListItemData> listItems, final DialogInterface.OnClickListener listener,
                                ItemIconLoader itemIconLoadListener) {
            // The list is kept by reference, not copied, so the caller's objects are what the
            // adapter shows, and changes made to them before create() are seen.
            mListItems = listItems;
            mOnListItemClick = listener;
            mItemIconLoadListener = itemIconLoadListener;
            return this;
        }

        /**
         * 根据字符串数组设置对话框的多选列表
         */
        public Builder setMultipleChoiceItems(CharSequence[] items, boolean[] checkedItems,
                                              final DialogInterface.OnMultiChoiceClickListener listener) {
            setMultipleChoiceItems(items, null, checkedItems, listener);
            return this;
        }

        /**
         * 根据字符串数组设置对话框的多选列表，可附带每项的说明
         */
        public Builder setMultipleChoiceItems(CharSequence[] items, CharSequence[] descriptionItems, boolean[] checkedItems,
                                              final DialogInterface.OnMultiChoiceClickListener listener) {
            // checkedItems, and descriptionItems when non-null, must be at least as long as items,
            // because all three are indexed by the same position.
            if (items != null) {
                List<ListItemData> list = new ArrayList<>();
                for (int i = 0; i < items.length; i++) {
                    ListItemData item = new ListItemData();
                    item.name = items[i];
                    if (descriptionItems != null) {
                        item.desc = descriptionItems[i];
                    }
                    if (checkedItems[i]) {
                        item.selected = true;
                    }
                    list.add(item);
                }
                mMultipleChoiceItems = list;
                mOnMultipleChoiceItemClick = listener;
            }
            return this;
        }

        /**
         * 设置可点击的列表, 多选状态
         *
         * @param listItems                  列表的集合对象
         * @param onMultiChoiceClickListener 点击列表项的回调函数
         */
        public Builder setMultipleChoiceItems(List<ListItemData> listItems,
                                              final DialogInterface.OnMultiChoiceClickListener onMultiChoiceClickListener) {
            // Kept by reference; clicking a row toggles selected on the caller's own objects.
            mMultipleChoiceItems = listItems;
            mOnMultipleChoiceItemClick = onMultiChoiceClickListener;
            return this;
        }

        /**
         * 根据字符串数组设置对话框的单选列表，不需要去写 adapter
         *
         * @param items            单选项名称数组对象
         * @param selectedPosition 默认选中的位置
         * @param listener         点击列表项的回调函数
         */
        public Builder setSingleChoiceItems(CharSequence[] items, int selectedPosition, final DialogInterface.OnClickListener listener) {
            setSingleChoiceItems(items, null, selectedPosition, listener);
            return this;
        }

        /**
         * 根据字符串数组设置对话框的单选列表，可附带每项的说明
         *
         * @param items            单选项名称数组对象
         * @param selectedPosition 默认选中的位置
         * @param listener         点击列表项的回调函数
         */
        public Builder setSingleChoiceItems(CharSequence[] items, CharSequence[] descriptionItems, int selectedPosition, final DialogInterface.OnClickListener listener) {
            if (items != null) {
                List<ListItemData> list = new ArrayList<>();
                for (int i = 0; i < items.length; i++) {
                    ListItemData item = new ListItemData();
                    item.name =  items[i];
                    if (descriptionItems != null) {
                        item.desc = descriptionItems[i];
                    }
                    // Example: selectedPosition 1 with three items marks only the second item; a
                    // value outside 0..length-1, such as -1, leaves every item unselected.
                    if (i == selectedPosition) {
                        item.selected = true;
                    }
                    list.add(item);
                }
                mSingleChoiceItems = list;
                mOnSingleChoiceItemClick = listener;
            }
            return this;
        }


        /**
         * 设置可点击的列表, 单选状态
         *
         * @param listItems           列表的集合对象
         * @param onItemClickListener 点击列表项的回调函数
         */
        public Builder setSingleChoiceItems(List<ListItemData> listItems, DialogInterface.OnClickListener onItemClickListener) {
            // Kept by reference. On the first click, select() clears selected on every item before
            // marking the clicked one, so several pre-selected entries collapse to one.
            mSingleChoiceItems = listItems;
            mOnSingleChoiceItemClick = onItemClickListener;
            return this;
        }

        /**
         * 在对话框中显示一个 checkbox
         */
        public Builder showCheckbox(@StringRes int checkboxTitleResId, boolean checkboxChecked) {
            return showCheckbox(mContext.getString(checkboxTitleResId), checkboxChecked);
        }

        /**
         * 在对话框中显示一个 checkbox
         */
        public Builder showCheckbox(CharSequence checkboxTitle, boolean checkboxChecked) {
            // Only this method sets mShowCheckbox, and nothing in the Builder turns it back off.
            mShowCheckbox = true;
            mCheckboxChecked = true;
            mCheckboxTitle = checkboxTitle;
            mCheckboxChecked = checkboxChecked;
            return this;
        }

        /**
         * Creates a {@link AlertDialog} with the arguments supplied to this builder. 获得使用Builder进行配置后
         * 的Dialog对象, 参照 AlertDialog.Builder 使用方法即可。
         *
         * @return AlertDialog 对象
         */
        public AlertDialog create() {
            AlertDialog.Builder builder;
            // A positive style wraps the context, so the AlertDialog and its buttons use that
            // theme.
            if (mTheme > 0) {
                builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, mTheme));
            } else {
                builder = new AlertDialog.Builder(mContext);
            }
            if (mPositiveButtonStr != null) {
                builder.setPositiveButton(mPositiveButtonStr, mPositiveButtonListener);
            }
            if (mNeutralButtonStr != null) {
                builder.setNeutralButton(mNeutralButtonStr, mNeutralButtonListener);
            }
            if (mNegativeButtonStr != null) {
                builder.setNegativeButton(mNegativeButtonStr, mNegativeButtonListener);
            }
            // 通过title的visibility来确定是否启用自定义的title，就无需直接通过调用builder.setTitle()来设置title
            boolean useCustomTitle = mTitleVisibility == View.VISIBLE;
            // The dialog is created before its content so that the list click listeners built in
            // createView can capture it, pass it to callbacks and dismiss it.
            AlertDialog dialog = builder.create();
            View contentView = createView(dialog, useCustomTitle);
            // Zero spacing lets the custom layout fill the AlertDialog's custom panel without
            // extra insets.
            dialog.setView(contentView, 0, 0, 0, 0);
            return dialog;
        }

        /**
         * @param useCustomTitle 是否使用自定义的 title
         */
        private View createView(final Dialog dialog, boolean useCustomTitle) {
            // A fresh layout is inflated on every call, so each dialog from one Builder gets its
            // own views.
            View contentView = View.inflate(mContext, R.layout.th_alert_dialog, null);
            //------------- 设置title和icon相关的 --------------
            boolean hasImageTitleOrTitle = false;
            FrameLayout vgTitleArea = contentView.findViewById(R.id.v_title_area);
            if (useCustomTitle) {
                // A custom title layout counts as a title when choosing the second view set, even
                // if it shows nothing.
                if (mTitleViewResId != 0) {
                    View titleView = LayoutInflater.from(mContext).inflate(mTitleViewResId, vgTitleArea);
                    if (mTitleViewInflateCallback != null) {
                        mTitleViewInflateCallback.onViewInflated(titleView);
                    }
                    hasImageTitleOrTitle = true;
                }

                // 若存在图片标题，则显示图片标题
                if (mImageTitle != null) {
                    // Setting mImageTitle switches to the second view set and makes the title-area
                    // sizing below apply.
                    ImageView ivImageTitle = contentView.findViewById(R.id.iv_image_title);
                    hasImageTitleOrTitle = true;
                    ivImageTitle.setVisibility(View.VISIBLE);
                    ivImageTitle.setImageDrawable(mImageTitle);
                    // 按需设置 AnimationDrawable 的 enter/exit fade duration
                    if (mImageTitle instanceof AnimationDrawable) {
                        AnimationDrawable animatedDrawable = (AnimationDrawable) mImageTitle;
                        // Example: an enter duration of 300 applies 300 ms, while -1 or 0 keeps
                        // the drawable's setting.
                        if (mImageTitleAnimatedDrawableEnterFadeDuration > 0) {
                            animatedDrawable.setEnterFadeDuration(mImageTitleAnimatedDrawableEnterFadeDuration);
                        }
                        if (mImageTitleAnimatedDrawableExitFadeDuration > 0) {
                            animatedDrawable.setExitFadeDuration(mImageTitleAnimatedDrawableExitFadeDuration);
                        }
                        // AnimationDrawable does not animate until start() is called, so it is
                        // started as soon as it is attached.
                        animatedDrawable.start();
                    }
                }

                // Size, background and padding apply only when a custom title view or image title
                // exists; with a plain text title the area keeps its layout defaults.
                if (hasImageTitleOrTitle) {
                    // 设置图片标题区域的高度
                    if (mImageTitleSize == ImageTitleSize.BIG) {
                        // NORMAL and BIG are the only enum values, so one of the two heights is
                        // always set here unless the size was set to null.
                        ViewGroup.LayoutParams layoutParams = vgTitleArea.getLayoutParams();
                        layoutParams.height = mContext.getResources().getDimensionPixelSize(R.dimen.th_image_title_area_big_height);
                        vgTitleArea.setLayoutParams(layoutParams);
                    } else if (mImageTitleSize == ImageTitleSize.NORMAL) {
                        ViewGroup.LayoutParams layoutParams = vgTitleArea.getLayoutParams();
                        layoutParams.height = mContext.getResources().getDimensionPixelSize(R.dimen.th_image_title_area_normal_height);
                        vgTitleArea.setLayoutParams(layoutParams);
                    }

                    // The default is the theme-derived colour from the constructor, so this branch
                    // always gives the area a background.
                    vgTitleArea.setBackgroundResource(mImageTitleBgResId);

                    if (mImageTitleContainerPadding != null) {
                        vgTitleArea.setPadding(mImageTitleContainerPadding[0], mImageTitleContainerPadding[1], mImageTitleContainerPadding[2],
                                mImageTitleContainerPadding[3]);
                    }
                }

                ImageView ivTitleIcon;
                TextView tvTitle;
                // With an image or custom title, the second title/icon set is used and the first
                // is hidden; otherwise the second is hidden. usesSecondViews relies on exactly
                // this choice.
                if (hasImageTitleOrTitle) {
                    ivTitleIcon = contentView.findViewById(R.id.iv_title_icon_2);
                    tvTitle = contentView.findViewById(R.id.tv_title_2);
                    contentView.findViewById(R.id.v_title_and_icon_1).setVisibility(View.GONE);
                } else {
                    ivTitleIcon = contentView.findViewById(R.id.iv_title_icon);
                    tvTitle = contentView.findViewById(R.id.tv_title);
                    contentView.findViewById(R.id.v_title_and_icon_2).setVisibility(View.GONE);
                }

                if (mNoTextTitle) { // 特殊情况下，也有去掉标题文字的需求
                    tvTitle.setVisibility(View.GONE);
                } else if (mTitle != null) {
                    tvTitle.setText(mTitle);
                    tvTitle.setVisibility(View.VISIBLE);
                } else {
                    // With no title text the TextView is hidden rather than left as an empty line,
                    // leaving only the icon if one is set.
                    tvTitle.setVisibility(View.GONE);
                }

                // 设置Icon
                if (mIconDrawable != null) {
                    ivTitleIcon.setImageDrawable(mIconDrawable);
                    ivTitleIcon.setVisibility(View.VISIBLE);
                } else {
                    ivTitleIcon.setVisibility(View.GONE);
                }

                // Middle ellipsizing keeps both the start and the end of a long title visible on
                // one line.
                if (mTitleSingleLine) {
                    tvTitle.setSingleLine(true);
                    tvTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                }
            } else {
                // Hides the whole area, dropping icon, image title and custom title view.
                // hasImageTitleOrTitle stays false, so the first message view is used.
                vgTitleArea.setVisibility(View.GONE);
            }

            ListView lvList = null;
            TextView tvMessage;

            // The message view follows the same variant as the title, so the static setMessage can
            // find the same view later.
            if (hasImageTitleOrTitle) {
                tvMessage = contentView.findViewById(R.id.tv_message_2);
                contentView.findViewById(R.id.tv_message).setVisibility(View.GONE);
            } else {
                tvMessage = contentView.findViewById(R.id.tv_message);
                contentView.findViewById(R.id.tv_message_2).setVisibility(View.GONE);
            }
            // Made visible first; every body branch below except the two message branches hides it
            // again.
            tvMessage.setVisibility(View.VISIBLE);

            // Applied even when no message text is set, but it only matters when a message branch
            // is taken.
            if (mMessageLinkMovementMethodEnabled) {
                tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // ------------ 设置message /list /contentView 内容区域 ---------------
            // 若使用 listview 做列表，则不显示 message
            if (mMessageResId > 0) {
                // Body priority: message resource id, message text, custom view, single choice,
                // plain list, multiple choice. Only the first one present is used; for example,
                // setMessage together with setItems shows only the message.
                tvMessage.setText(mMessageResId);
            } else if (mMessageCharSequence != null) {
                tvMessage.setText(mMessageCharSequence);
            } else if (mContentView != null) { // 用户 view 内容其次
                tvMessage.setVisibility(View.GONE);
                LinearLayout llContent = contentView.findViewById(R.id.ll_content);
                // Removes every existing child of ll_content before adding the custom view, so the
                // view takes the whole content area.
                llContent.removeAllViews();
                llContent.addView(mContentView);
            } else if (mSingleChoiceItems != null) { // 顺序排位，单选优先于list
                tvMessage.setVisibility(View.GONE);
                lvList = contentView.findViewById(R.id.lv_list);
                lvList.setVisibility(View.VISIBLE);
                mListAdapter = new ThAlertDialogListViewAdapter(mSingleChoiceItems, ThinkAlertDialogListItemType.SingleChoice);
                lvList.setAdapter(mListAdapter);
                lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Clears the other items, marks this one and redraws before the callback,
                        // so the callback already sees the new state in the list objects.
                        mListAdapter.select(position);
                        mListAdapter.notifyDataSetChanged();
                        if (mOnSingleChoiceItemClick != null) {
                            mOnSingleChoiceItemClick.onClick(dialog, position);
                        }
                    }
                });
            } else if (mListItems != null) {
                tvMessage.setVisibility(View.GONE);
                lvList = contentView.findViewById(R.id.lv_list);
                lvList.setVisibility(View.VISIBLE);
                mListAdapter = new ThAlertDialogListViewAdapter(mListItems, ThinkAlertDialogListItemType.OnlyList, mItemIconLoadListener);
                lvList.setAdapter(mListAdapter);
                lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // 通知点击回调后直接关闭当前dialog
                        if (mOnListItemClick != null) {
                            // The dialog closes only when a listener is set; without one, clicking
                            // a row does nothing.
                            mOnListItemClick.onClick(dialog, position);
                            dialog.dismiss();
                        }
                    }
                });
            } else if (mMultipleChoiceItems != null) {
                tvMessage.setVisibility(View.GONE);
                lvList = contentView.findViewById(R.id.lv_list);
                lvList.setVisibility(View.VISIBLE);
                mListAdapter = new ThAlertDialogListViewAdapter(mMultipleChoiceItems, ThinkAlertDialogListItemType.MultipleChoice);
                lvList.setAdapter(mListAdapter);
                lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Toggles the clicked item. The third argument passed below is its state
                        // after the toggle, so clicking an unchecked row reports true.
                        mListAdapter.select(position);
                        mListAdapter.notifyDataSetChanged();
                        if (mOnMultipleChoiceItemClick != null) {
                            mOnMultipleChoiceItemClick.onClick(dialog, position,
                                    mListAdapter.getItem(position) != null && ((ListItemData) mListAdapter.getItem(position)).selected);
                        }
                    }
                });
            } else {
                // No body was set: the message view is hidden, leaving only the title, comment,
                // checkbox and buttons.
                tvMessage.setVisibility(View.GONE);
            }

            // ------------ 如果有附加说明内容，设置说明文字 ----------------
            if (mComment != null) {
                TextView tvComment = contentView.findViewById(R.id.tv_comment);
                if (tvComment != null) {
                    tvComment.setVisibility(View.VISIBLE);
                    tvComment.setText(mComment);
                }
            }

            // Dividers are removed only on Lollipop and later; earlier versions keep the
            // ListView's default divider.
            if ((lvList != null) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                lvList.setDividerHeight(0);
            }

            // 设置CheckBox
            if (mShowCheckbox) {
                // Unlike tv_comment, there is no null check here, so the layout must contain the
                // checkbox id.
                CheckBox checkBox = contentView.findViewById(R.id.checkbox);
                checkBox.setText(mCheckboxTitle);
                checkBox.setChecked(mCheckboxChecked);
                checkBox.setVisibility(View.VISIBLE);
            }

            return contentView;
        }

        /**
         * Receives whatever inflate returned in createView, which is the title-area parent.
         */
        public interface ViewInflateCallback {
            void onViewInflated(View view);
        }
    }

    /**
     * Works on the caller's list objects and writes their selected flag; with the two-argument
     * constructor mItemIconLoader stays null.
     */
    private static class ThAlertDialogListViewAdapter extends BaseAdapter {
        private List<ListItemData> mData;
        private ThinkAlertDialogListItemType mItemType;
        private ItemIconLoader mItemIconLoader;

        public ThAlertDialogListViewAdapter(List<ListItemData> listItems, ThinkAlertDialogListItemType itemType) {
            mData = listItems;
            mItemType = itemType;
        }

        public ThAlertDialogListViewAdapter(List<ListItemData> listItems, ThinkAlertDialogListItemType itemType,
                                            ItemIconLoader itemIconLoader) {
            mData = listItems;
            mItemType = itemType;
            mItemIconLoader = itemIconLoader;
        }

        /**
         * Called from row clicks with ListView positions, so selectedIndex is within
         * 0..getCount()-1.
         */
        public void select(int selectedIndex) {
            if (mData == null) {
                return;
            }

            if (mItemType == ThinkAlertDialogListItemType.SingleChoice) { // 单选列表，先清除其他选中值
                for (int i = 0; i < getCount(); i++) {
                    mData.get(i).selected = false;
                }
            }
            // OnlyList falls to the else branch and marks the item without clearing the others;
            // the flag stays invisible because OnlyList rows hide both selectors.
            if (mItemType == ThinkAlertDialogListItemType.MultipleChoice) { // 多选列表，反转当前选中值
                mData.get(selectedIndex).selected = !mData.get(selectedIndex).selected;
            } else {
                mData.get(selectedIndex).selected = true; // 选中当前项
            }
        }

        @Override
        public int getCount() {
            // A null list yields an empty ListView, so getView and getItem are never reached for
            // it.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData == null ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView != null) {
                // Reused rows carry the ViewHolder stored as their tag in the inflate branch,
                // which avoids repeated findViewById calls.
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.th_alert_dialog_list_item, parent, false);
                viewHolder.tvName = convertView.findViewById(R.id.tv_name);
                viewHolder.tvDesc = convertView.findViewById(R.id.tv_desc);
                viewHolder.rbSelect = convertView.findViewById(R.id.rb_select);
                viewHolder.cbSelect = convertView.findViewById(R.id.cb_select);
                viewHolder.ivIcon = convertView.findViewById(R.id.iv_icon);
                convertView.setTag(viewHolder);
            }

            ListItemData item = mData.get(position);
            // A preset icon takes precedence over the loader. The loader runs on every bind,
            // recycled rows included, and must set the image itself, because a reused ImageView
            // still shows its previous drawable.
            if (item.icon != null) {
                viewHolder.ivIcon.setImageDrawable(item.icon);
                viewHolder.ivIcon.setVisibility(View.VISIBLE);
            } else if (mItemIconLoader != null) {
                mItemIconLoader.loadItemIcon(viewHolder.ivIcon, item, position);
                viewHolder.ivIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.ivIcon.setVisibility(View.GONE);
            }

            viewHolder.tvName.setText(item.name);

            // An empty or null description hides the second line.
            if (!TextUtils.isEmpty(item.desc)) {
                viewHolder.tvDesc.setText(item.desc);
                viewHolder.tvDesc.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tvDesc.setVisibility(View.GONE);
            }

            // Each row shows at most one selector, chosen by the list type, and its checked state
            // mirrors item.selected.
            if (mItemType == ThinkAlertDialogListItemType.OnlyList) {
                viewHolder.rbSelect.setVisibility(View.GONE);
                viewHolder.cbSelect.setVisibility(View.GONE);
            } else if (mItemType == ThinkAlertDialogListItemType.SingleChoice) {
                viewHolder.rbSelect.setVisibility(View.VISIBLE);
                viewHolder.cbSelect.setVisibility(View.GONE);
                viewHolder.rbSelect.setChecked(item.selected);
            } else if (mItemType == ThinkAlertDialogListItemType.MultipleChoice) {
                viewHolder.rbSelect.setVisibility(View.GONE);
                viewHolder.cbSelect.setVisibility(View.VISIBLE);
                viewHolder.cbSelect.setChecked(item.selected);
            }

            return convertView;
        }

        private static class ViewHolder {
            TextView tvName;
            TextView tvDesc;
            RadioButton rbSelect;
            CheckBox cbSelect;
            ImageView ivIcon;
        }
    }

    /**
     * Set once per adapter by createView; it decides both click handling in select() and which
     * selector getView shows.
     */
    private enum ThinkAlertDialogListItemType {
        OnlyList, SingleChoice, MultipleChoice
    }

    /**
     * 列表项加载图标的自定义回调
     */
    public interface ItemIconLoader {
        /**
         * Called from getView for rows without a preset icon; position is the row index within the
         * list.
         */
        void loadItemIcon(ImageView iconTarget, ListItemData itemData, int position);
    }

    /**
     * Selects th_image_title_area_normal_height or th_image_title_area_big_height for the title
     * area in createView.
     */
    public enum ImageTitleSize {
        NORMAL, BIG
    }
}
