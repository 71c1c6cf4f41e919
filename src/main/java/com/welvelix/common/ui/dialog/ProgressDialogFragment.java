/*
 * Shows a circular-progress dialog that later switches in place to a result view with a status
 * icon, a Done button and an optional second button. Builder fills a Parcelable Parameter that
 * travels in the fragment arguments, and onCreateView reads it, or the saved state after
 * recreation, then binds the views and applies the cancel rules. The public setters write into the
 * same Parameter before refreshing the views, so they need onCreateView to have run first.
 * setResultMessage may hold the result view back so the progress stays visible for a minimum time.
 * After recreation the listener is looked up again by id through a host activity that implements
 * ProgressDialogBinder.
 */
package com.welvelix.common.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.welvelix.common.ui.ProgressState;
import com.welvelix.common.ui.R;
import com.welvelix.common.ui.UiResourceUtils;
import com.welvelix.common.ui.view.CircularProgressBar;

/**
 * 显示正在读取的Dialog，进度条是圆形的。
 * 包含以下功能:
 * 1. 可以显示一个链接按钮
 * 2. 可以设置进度
 */
public class ProgressDialogFragment extends ThinkDialogFragment {

    /**
     * BUNDLE_KEY_PARAMETER is used both for the creation arguments and for the saved state, and
     * the other three keys are used only in the saved state.
     */
    private static final String BUNDLE_KEY_PARAMETER = "parameter";
    private static final String BUNDLE_KEY_LISTENER_ID = "listener_id";
    private static final String BUNDLE_KEY_SHOW_RESULT = "is_result_view";
    private static final String BUNDLE_KEY_DIALOG_STATE = "dialog_state";

    private Parameter mParameter;
    private TextView mMessageTextView;
    private TextView mPercentageTextView;
    private TextView mProgressValueTextView;
    private TextView mSubMessageTextView;
    private TextView mLinkButtonTextView;
    private CircularProgressBar mCircularProgressBar;
    private Button mCancelButton;
    private Button mDoneButton;
    private Button mSecondButton;
    private SecondButtonInfo mSecondButtonInfo;

    private FrameLayout mExtendAreaTop;
    private FrameLayout mExtendAreaBottom;
    private ImageView mResultStatusImageView;
    private AlertDialog mConfirmDialog;

    /**
     * Zero means no line limit was requested; the value is kept here because setSubMessageLines
     * may run before the views exist.
     */
    private int mSubMessageLines;
    private boolean mIsCancelled;
    /**
     * True once the result view is shown; it also makes cancel() report Done instead of Cancel.
     */
    private boolean mShowResult;
    private ProgressState mDialogState = ProgressState.SUCCESS;
    private ProgressDialogListener mProgressDialogListener;
    /**
     * Only the listener's id survives recreation, and rebindTaskAndListener uses it to fetch the
     * listener again.
     */
    private String mListenerId;
    /**
     * Taken from SystemClock.elapsedRealtime in milliseconds on every onCreateView, so a recreated
     * dialog starts its minimum display time again.
     */
    private long mDialogShowTime;

    /**
     * Wraps the Parameter under the same key that onCreateView reads when there is no saved state.
     */
    protected static Bundle buildArgs(Parameter parameter) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_KEY_PARAMETER, parameter);
        return bundle;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Closes an open cancel-confirmation dialog so it does not stay on screen after the
        // progress dialog is gone.
        if (mConfirmDialog != null && mConfirmDialog.isShowing()) {
            mConfirmDialog.dismiss();
        }
        if (mProgressDialogListener != null) {
            mProgressDialogListener.onProgressDismiss(this);
        }
        super.onDismiss(dialog);
    }

    /**
     * Stores the value in mParameter and recomputes the percentage; it needs mParameter and the
     * views, so call it only after onCreateView.
     */
    public void setProgress(long progress) {
        mParameter.progress = progress;
        refreshProgressValue();
    }

    public void setSubMessage(String subMessage) {
        // A null or empty string hides the line entirely instead of showing a blank row.
        if (TextUtils.isEmpty(subMessage)) {
            mSubMessageTextView.setVisibility(View.GONE);
        } else {
            mSubMessageTextView.setVisibility(View.VISIBLE);
            mSubMessageTextView.setText(subMessage);
        }
    }

    /**
     * 设置子信息的行数，超出部分以省略号结尾。
     *
     * 多次调用的话，以最后一次为准。
     *
     * @param lines 行数。
     */
    public void setSubMessageLines(int lines) {
        // Kept in the field so onCreateView can apply it later if the view does not exist yet.
        mSubMessageLines = lines;
        if (mSubMessageTextView != null) {
            mSubMessageTextView.setLines(lines);
            mSubMessageTextView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    public void showLinkButton() {
        mLinkButtonTextView.setVisibility(View.VISIBLE);
    }

    public void hideLinkButton() {
        mLinkButtonTextView.setVisibility(View.GONE);
    }

    /**
     * Stored in mParameter, so the link survives saving state and is rebuilt by onCreateView.
     */
    public void setLinkButton(String buttonText, String buttonTag) {
        mParameter.linkButtonText = buttonText;
        mParameter.linkButtonTag = buttonTag;
        doSetLinkButton();
    }

    private void doSetLinkButton() {
        // LinkMovementMethod is what routes touches to the ClickableSpan; without it onClick would
        // never fire.
        mLinkButtonTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mLinkButtonTextView.setClickable(true);

        final SpannableString spannableString = new SpannableString(mParameter.linkButtonText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (mProgressDialogListener != null) {
                    // The tag passed to setLinkButton comes back to the listener so it can tell
                    // which link was pressed.
                    mProgressDialogListener.onProgressLinkButtonClick(ProgressDialogFragment.this, mParameter.linkButtonTag);
                }
                // Moves the selection on the spannable back to its start after the click.
                Selection.setSelection(spannableString, 0);
            }

            @Override
            public void updateDrawState(final TextPaint ds) {
                super.updateDrawState(ds);
                Context context = getContext();
                // The link color comes from UiResourceUtils.getColorResIdOfAttr, given the
                // colorThSecondary theme attribute and th_clickable_span as the default resource.
                int color = ContextCompat.getColor(context, UiResourceUtils.getColorResIdOfAttr(context, R.attr.colorThSecondary, R.color.th_clickable_span));
                ds.setColor(color);
            }
        };
        // The span covers the whole text, so every character of the link label is clickable.
        spannableString.setSpan(clickableSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mLinkButtonTextView.setText(spannableString);
        // A transparent highlight keeps the link from showing a colored box while it is pressed.
        mLinkButtonTextView.setHighlightColor(ContextCompat.getColor(getContext(), R.color.transparent));
    }

    private void refreshProgressValue() {
        // In auto mode the mode is recomputed from max on every refresh: setMax(1) or setMax(0)
        // turns the bar into a spinner and hides both numbers, while setMax(5) shows them. When
        // auto mode is off, visibility is left as onCreateView set it.
        if (mParameter.autoIndeterminateOnly) {
            mParameter.indeterminateOnly = mParameter.max <= 1;
            mCircularProgressBar.setIndeterminate(mParameter.indeterminateOnly);
            mPercentageTextView.setVisibility(mParameter.indeterminateOnly ? View.GONE : View.VISIBLE);
            mProgressValueTextView.setVisibility(mParameter.indeterminateOnly || mParameter.hideProgressValue ? View.GONE : View.VISIBLE);
        }

        // The max > 0 check keeps the division below from dividing by zero.
        if (!mParameter.indeterminateOnly && mParameter.max > 0) {
            // The multiplication is done in long before the integer division, so progress 37 of
            // max 200 gives 3700 / 200 = 18 and the fraction is dropped; the bar's max is 100, so
            // this percentage is also its progress.
            int percentage = (int) (mParameter.progress * 100 / mParameter.max);
            mPercentageTextView.setText(getString(R.string.th_percentage_text, percentage));
            mCircularProgressBar.setProgress(percentage);
            mProgressValueTextView.setText(mParameter.progress + "/" + mParameter.max);
        }
    }

    public String getMessage() {
        return mMessageTextView.getText().toString();
    }

    /**
     * Writing to mParameter as well keeps the new message in the saved state.
     */
    public void setMessage(String message) {
        mParameter.message = message;
        mMessageTextView.setText(mParameter.message);
    }

    public void setMax(long max) {
        mParameter.max = max;
        refreshProgressValue();
    }

    public void setResultMessage(final String message, final ProgressState dialogState) {
        setResultMessage(message, dialogState, null);
    }

    /**
     * The actual switch to the result view is wrapped in a Runnable so it can run either now or
     * after a delay. actionAfterShowResult runs only after the view has changed. The second button
     * info is stored at once, even if the switch is delayed.
     */
    public void setResultMessage(final String message, SecondButtonInfo secondButtonInfo, final ProgressState dialogState, final Runnable actionAfterShowResult) {
        mSecondButtonInfo = secondButtonInfo;
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mShowResult = true;
                mParameter.message = message;
                mDialogState = dialogState;
                refreshViewToShowResult();
                if (actionAfterShowResult != null) {
                    actionAfterShowResult.run();
                }
            }
        };

        // Example with the default minimum of 1500 ms: the dialog was shown at 1000 ms and the
        // result arrives at 1600 ms, so duration is 600 and the result is posted 900 ms later; at
        // 2600 ms or more it runs at once.
        if (mParameter.minDurationBeforeShowResult > 0) {
            long duration = SystemClock.elapsedRealtime() - mDialogShowTime;
            // A duration of zero or less also runs at once, not delayed.
            if (duration > 0 && duration < mParameter.minDurationBeforeShowResult) {
                // new Handler() binds to the calling thread's looper, so the caller must be on a
                // looper thread; because the Runnable touches views, that means the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runnable.run();
                    }
                }, (mParameter.minDurationBeforeShowResult - duration));
            } else {
                runnable.run();
            }
        } else {
            runnable.run();
        }
    }

    public void setResultMessage(final String message, final ProgressState dialogState, final Runnable actionAfterShowResult) {
        setResultMessage(message, null, dialogState, actionAfterShowResult);
    }

    /**
     * Hides every progress widget, the sub-message and the link, and shows the Done button and the
     * status icon. It is called both on a fresh result and again from onCreateView when restored
     * state has mShowResult set.
     */
    private void refreshViewToShowResult() {
        mMessageTextView.setText(mParameter.message);

        mDoneButton.setVisibility(View.VISIBLE);
        mCancelButton.setVisibility(View.GONE);

        mPercentageTextView.setVisibility(View.GONE);
        mCircularProgressBar.setVisibility(View.GONE);
        mProgressValueTextView.setVisibility(View.GONE);
        mSubMessageTextView.setVisibility(View.GONE);
        mLinkButtonTextView.setVisibility(View.GONE);

        mResultStatusImageView.setVisibility(View.VISIBLE);

        if (mSecondButtonInfo != null) {
            mSecondButton.setVisibility(View.VISIBLE);
            mSecondButton.setText(mSecondButtonInfo.buttonText);
            mSecondButton.setOnClickListener(mSecondButtonInfo.onClickListener);
        } else {
            mSecondButton.setVisibility(View.GONE);
        }

        // Starts at the success icon so any state not listed in the switch also shows the success
        // icon.
        int resId = R.drawable.th_ic_vector_success;
        switch (mDialogState) {
            case SUCCESS:
                resId = R.drawable.th_ic_vector_success;
                break;
            case FAILED:
                resId = R.drawable.th_ic_vector_failed;
                break;
            case WARNING:
                resId = R.drawable.th_ic_vector_warning;
                break;
        }
        mResultStatusImageView.setImageResource(resId);

        // Making the dialog cancelable lets the back key close the result; onCancel then goes
        // through cancel(), which reports Done because mShowResult is true.
        setCancelable(true);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // This runs when the dialog is cancelled through the system, for example the back key;
        // cancel() only notifies and sets the flag, it does not dismiss the dialog itself.
        cancel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(BUNDLE_KEY_PARAMETER, mParameter);
        outState.putString(BUNDLE_KEY_LISTENER_ID, mListenerId);
        outState.putBoolean(BUNDLE_KEY_SHOW_RESULT, mShowResult);
        // The state is stored by its int value, and onCreateView turns it back with
        // ProgressState.valueOf on that int.
        outState.putInt(BUNDLE_KEY_DIALOG_STATE, mDialogState.getValue());
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDialogShowTime = SystemClock.elapsedRealtime();
        // A first creation reads the Parameter from the arguments; after recreation everything
        // comes from the saved state instead, because the setters have changed the Parameter since
        // the arguments were built.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                mParameter = getArguments().getParcelable(BUNDLE_KEY_PARAMETER);
            }
        } else {
            mParameter = savedInstanceState.getParcelable(BUNDLE_KEY_PARAMETER);
            mListenerId = savedInstanceState.getString(BUNDLE_KEY_LISTENER_ID);
            mShowResult = savedInstanceState.getBoolean(BUNDLE_KEY_SHOW_RESULT);
            mDialogState = ProgressState.valueOf(savedInstanceState.getInt(BUNDLE_KEY_DIALOG_STATE));
        }

        // When no Parameter was passed, a default one comes from createParameter, which subclasses
        // can override.
        if (mParameter == null) {
            mParameter = createParameter();
        }
        // Recomputed here because the Builder may have flagged the bar as determinate from
        // setProgress alone: with progress 5 but max 0, auto mode turns it back into a spinner.
        if (mParameter.autoIndeterminateOnly) {
            mParameter.indeterminateOnly = mParameter.max <= 1;
        }

        View view = inflater.inflate(R.layout.th_dialog_progress, container);

        mMessageTextView = view.findViewById(R.id.tv_message);
        mCircularProgressBar = view.findViewById(R.id.cpb_line);
        mPercentageTextView = view.findViewById(R.id.tv_percentage);
        mProgressValueTextView = view.findViewById(R.id.tv_progress_value);
        mSubMessageTextView = view.findViewById(R.id.tv_sub_message);
        mCancelButton = view.findViewById(R.id.btn_cancel);
        mDoneButton = view.findViewById(R.id.btn_done);
        mSecondButton = view.findViewById(R.id.btn_second_button);
        // -1 is the unset value of progressColor, and it leaves the bar's own color.
        if (mParameter.progressColor != -1) {
            mCircularProgressBar.setProgressColor(mParameter.progressColor);
        }

        // Applies a line limit that setSubMessageLines stored before the views existed.
        if (mSubMessageLines > 0) {
            mSubMessageTextView.setLines(mSubMessageLines);
            mSubMessageTextView.setEllipsize(TextUtils.TruncateAt.END);
        }

        mExtendAreaTop = view.findViewById(R.id.v_extend_area_top);
        mExtendAreaBottom = view.findViewById(R.id.v_extend_area_bottom);
        mResultStatusImageView = view.findViewById(R.id.iv_result);
        mLinkButtonTextView = view.findViewById(R.id.tv_link_button);

        view.setKeepScreenOn(mParameter.keepScreenOn);

        // Not cancelable: no back key and no Cancel button. CancelType.Button: Cancel button only,
        // because setCancelable(false) blocks the back key. BackKey: back key only.
        // ButtonAndBackKey: both.
        if (!mParameter.cancelable) {
            setCancelable(false);
            mCancelButton.setVisibility(View.GONE);
        } else {
            if (mParameter.cancelType == CancelType.Button) {
                setCancelable(false);
                mCancelButton.setVisibility(View.VISIBLE);
            } else {
                setCancelable(true);
                if (mParameter.cancelType == CancelType.BackKey) {
                    mCancelButton.setVisibility(View.GONE);
                } else {
                    mCancelButton.setVisibility(View.VISIBLE);
                }
            }
        }

        // Rebuilds the link span from the Parameter, which also covers a link restored from the
        // saved state.
        if (!TextUtils.isEmpty(mParameter.linkButtonText)) {
            doSetLinkButton();
        }

        // 不显示成功失败图标
        mResultStatusImageView.setVisibility(View.GONE);

        mCircularProgressBar.setVisibility(View.VISIBLE);
        mCircularProgressBar.setIndeterminate(mParameter.indeterminateOnly);
        if (!mParameter.indeterminateOnly) {
            // The bar always works in percent, with 0..100, and the real progress/max pair is
            // shown only as text.
            mCircularProgressBar.setMax(100);
            if (mParameter.max > 0) {
                mCircularProgressBar.setProgress((int) (mParameter.progress * 100 / mParameter.max));
            }
        }
        mPercentageTextView.setVisibility(mParameter.indeterminateOnly ? View.GONE : View.VISIBLE);
        mProgressValueTextView.setVisibility(mParameter.indeterminateOnly ? View.GONE : View.VISIBLE);
        if (mParameter.hideProgressValue) {
            mProgressValueTextView.setVisibility(View.GONE);
        }
        // The sub-message starts hidden and only setSubMessage makes it visible again.
        mSubMessageTextView.setVisibility(View.GONE);

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel asks for confirmation first. Only Yes calls cancel(), and the dialog is
                // kept in mConfirmDialog so onDismiss can close it.
                mConfirmDialog = new ThinkDialogFragment.Builder(getActivity())
                        .setTitle(R.string.cancel)
                        .setMessage(R.string.th_cancel_confirm)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        cancel();
                                    }
                                })
                        .setNegativeButton(R.string.no, null)
                        .create();
                mConfirmDialog.setOwnerActivity(getActivity());
                mConfirmDialog.show();
            }
        });

        mDoneButton.setVisibility(View.GONE);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first and notifies afterwards, so the listener is called when the
                // dialog is already being dismissed.
                dismissSafely(getActivity());

                if (mProgressDialogListener != null) {
                    mProgressDialogListener.onProgressDoneButtonClick(ProgressDialogFragment.this);
                }
            }
        });

        // Called after the visibility setup above, so in auto mode it can apply its own visibility
        // and fill in the percentage and value text.
        refreshProgressValue();

        mMessageTextView.setText(mParameter.message);

        // A dialog recreated while showing a result goes straight back to the result view rather
        // than to the spinner.
        if (mShowResult) {
            refreshViewToShowResult();
        }

        // Only a recreated fragment needs rebinding; on first creation the listener is set
        // directly by Builder.create.
        if (savedInstanceState != null) {
            rebindTaskAndListener();
        }

        return view;
    }

    /**
     * create parameter instance here. the subclass's parameter should
     * extends from {@link com.welvelix.common.ui.dialog.ProgressDialogFragment.Parameter}
     */
    protected Parameter createParameter() {
        return new Parameter();
    }

    protected Parameter getParameter() {
        return mParameter;
    }

    protected FrameLayout getExtendAreaTop() {
        return mExtendAreaTop;
    }

    protected FrameLayout getExtendAreaBottom() {
        return mExtendAreaBottom;
    }

    private void rebindTaskAndListener() {
        // Rebinding needs a host activity that implements ProgressDialogBinder; otherwise the
        // dialog keeps running with no listener.
        if (!(getActivity() instanceof ProgressDialogBinder)) {
            return;
        }

        ProgressDialogBinder dialogBinder = (ProgressDialogBinder)getActivity();
        // If the task with this taskId is no longer running, the dialog has nothing left to
        // report. The dismissal is posted so it runs after onCreateView has returned rather than
        // during it.
        if (!dialogBinder.isTaskPerforming(mParameter.taskId)) {
            // task not performing, dismiss dialog
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    dismissSafely(getActivity());
                }
            });
            return;
        }


        // The listener object itself is not saved, so it is fetched again from the activity by the
        // id saved with the state.
        if (mListenerId != null) {
            mProgressDialogListener = dialogBinder.getProgressDialogListener(mListenerId);
        }
    }

    private void cancel() {
        // After the result is shown, any cancel means the user has finished, so the Done callback
        // is sent instead of the Cancel callback.
        if (mShowResult) {
            if (mProgressDialogListener != null) {
                mProgressDialogListener.onProgressDoneButtonClick(this);
            }
        } else {
            if (mProgressDialogListener != null) {
                mProgressDialogListener.onProgressCancelButtonClick(this);
            }
        }

        mIsCancelled = true;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * Also records the listener's id for later rebinding; passing null clears the listener but
     * keeps the previous id.
     */
    public void setProgressDialogListener(ProgressDialogListener progressDialogListener) {
        mProgressDialogListener = progressDialogListener;
        if (mProgressDialogListener != null) {
            mListenerId = mProgressDialogListener.getId();
        }
    }

    protected void triggerButtonDoneClick() {
        // Runs the Done button's click handler as if it were tapped, so it dismisses and notifies;
        // it needs the views from onCreateView.
        mDoneButton.performClick();
    }

    /**
     * Every field is written to and read from the Parcel in one fixed order, and the two lists
     * must stay in step. cancelType travels as its ordinal, so reordering CancelType would break
     * restored Parcels.
     */
    protected static class Parameter implements Parcelable {
        /**
         * rebindTaskAndListener checks this id with the host activity after recreation.
         */
        public String taskId; // must set this property before launch task and show progress dialog
        public String message; //default message
        public long progress = 0;
        public long max = 0;
        public boolean cancelable = false;
        public CancelType cancelType = CancelType.Button;
        public boolean indeterminateOnly = true;
        public boolean autoIndeterminateOnly = true;
        public boolean hideProgressValue = false;
        public String linkButtonText;
        public String linkButtonTag;
        public boolean keepScreenOn = false;
        /**
         * In milliseconds, compared against the elapsedRealtime difference in setResultMessage;
         * zero or less turns off the delay.
         */
        public long minDurationBeforeShowResult = 1500;
        /**
         * -1 means no custom color, and onCreateView then leaves the bar's default.
         */
        public int progressColor = -1;

        protected Parameter() {
        }

        protected Parameter(Parcel in) {
            taskId = in.readString();
            message = in.readString();
            progress = in.readLong();
            max = in.readLong();
            cancelable = in.readByte() != 0;
            // Turns the ordinal written by writeToParcel back into the enum constant.
            cancelType = CancelType.values()[in.readInt()];
            indeterminateOnly = in.readByte() != 0;
            autoIndeterminateOnly = in.readByte() != 0;
            hideProgressValue = in.readByte() != 0;
            linkButtonText = in.readString();
            linkButtonTag = in.readString();
            keepScreenOn = in.readByte() != 0;
            minDurationBeforeShowResult = in.readLong();
            progressColor = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(taskId);
            dest.writeString(message);
            dest.writeLong(progress);
            dest.writeLong(max);
            dest.writeByte((byte) (cancelable ? 1 : 0));
            dest.writeInt(cancelType.ordinal());
            dest.writeByte((byte) (indeterminateOnly ? 1 : 0));
            dest.writeByte((byte) (autoIndeterminateOnly ? 1 : 0));
            dest.writeByte((byte) (hideProgressValue ? 1 : 0));
            dest.writeString(linkButtonText);
            dest.writeString(linkButtonTag);
            dest.writeByte((byte) (keepScreenOn ? 1 : 0));
            dest.writeLong(minDurationBeforeShowResult);
            dest.writeInt(progressColor);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<Parameter> CREATOR = new Parcelable.Creator<Parameter>() {
            @Override
            public Parameter createFromParcel(Parcel in) {
                return new Parameter(in);
            }

            @Override
            public Parameter[] newArray(int size) {
                return new Parameter[size];
            }
        };
    }

    /**
     * Second button shown in the result view
     */
    public static class SecondButtonInfo {
        /**
         * Both fields are applied as-is by refreshViewToShowResult when the result view appears.
         */
        public String buttonText;
        public View.OnClickListener onClickListener;

        public SecondButtonInfo() {
        }
    }

    /**
     * Only onCreateView reads this, to decide between the back key, the Cancel button, or both.
     */
    private enum CancelType {
        Button,
        BackKey,
        ButtonAndBackKey
    }

    /**
     * getId must return a value that the host's ProgressDialogBinder can later resolve to the same
     * listener.
     */
    public interface ProgressDialogListener {
        void onProgressCancelButtonClick(ProgressDialogFragment fragment);
        void onProgressDoneButtonClick(ProgressDialogFragment fragment);
        void onProgressDismiss(ProgressDialogFragment fragment);
        void onProgressLinkButtonClick(ProgressDialogFragment fragment, String tag);
        String getId();
    }

    /**
     * Implemented by the host activity so a recreated dialog can check its task and find its
     * listener.
     */
    public interface ProgressDialogBinder {
        boolean isTaskPerforming(String taskId);
        ProgressDialogListener getProgressDialogListener(String listenerId);
    }

    public static class Builder {
        private Parameter mParameter;
        private Context mAppContext;
        private ProgressDialogListener mProgressDialogListener;

        public Builder(Context context) {
            // Only the application context is kept; it is used to resolve string resources.
            mAppContext = context.getApplicationContext();
            mParameter = new Parameter();
        }

        public Builder setMessage(int messageResId) {
            return setMessage(mAppContext.getString(messageResId));
        }

        public Builder setMessage(String message) {
            mParameter.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mParameter.cancelable = cancelable;
            return this;
        }

        public Builder setAutoIndeterminateOnly(boolean autoIndeterminateOnly) {
            mParameter.autoIndeterminateOnly = autoIndeterminateOnly;
            return this;
        }

        /**
         * Turning auto mode off makes sure this explicit choice is not recomputed from max later.
         */
        public Builder setIndeterminateOnly(boolean indeterminateOnly) {
            mParameter.indeterminateOnly = indeterminateOnly;
            mParameter.autoIndeterminateOnly = false;
            return this;
        }

        /**
         * A positive progress marks the bar determinate, but unless auto mode is off, onCreateView
         * still decides from max.
         */
        public Builder setProgress(long progress) {
            mParameter.progress = progress;
            if (progress > 0) {
                mParameter.indeterminateOnly = false;
            }
            return this;
        }

        /**
         * With auto mode on, only max greater than 1 keeps the bar determinate, so setMax(1) still
         * ends up as a spinner.
         */
        public Builder setMax(long max) {
            mParameter.max = max;
            if (max > 0) {
                mParameter.indeterminateOnly = false;
            }
            return this;
        }

        public Builder setHideProgressValue(boolean hideProgressValue) {
            mParameter.hideProgressValue = hideProgressValue;
            return this;
        }

        public Builder setLinkButton(String buttonText, String tag) {
            mParameter.linkButtonText = buttonText;
            mParameter.linkButtonTag = tag;
            return this;
        }

        public Builder setKeepScreenOn(boolean keepScreenOn) {
            mParameter.keepScreenOn = keepScreenOn;
            return this;
        }

        /**
         * The value is in milliseconds; 0 shows the result as soon as setResultMessage is called.
         */
        public Builder setMinDurationBeforeShowResult(long min) {
            mParameter.minDurationBeforeShowResult = min;
            return this;
        }

        public Builder setListener(ProgressDialogListener listener) {
            mProgressDialogListener = listener;
            return this;
        }

        /**
         * 设置进度颜色
         */
        public Builder setProgressColor(int progressColor) {
            mParameter.progressColor = progressColor;
            return this;
        }

        /**
         * Returns the Builder's own Parameter instance, so any later Builder calls still change
         * it.
         */
        public Parameter createParameter(String taskId) {
            mParameter.taskId = taskId;
            return mParameter;
        }

        public ProgressDialogFragment create(String taskId) {
            mParameter.taskId = taskId;
            ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
            Bundle args = buildArgs(mParameter);
            dialogFragment.setArguments(args);
            // The listener is set on the instance directly rather than through the arguments; only
            // its id is kept if the fragment is recreated.
            dialogFragment.setProgressDialogListener(mProgressDialogListener);
            return dialogFragment;
        }
    }
}
