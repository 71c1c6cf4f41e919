/*
 * Shows a one-button "how to do" dialog that tells the user how to turn on a device setting,
 * hosted in an activity of its own. Callers start the activity through a show method with either
 * an integer code or a ready-made message. showDialogFragment passes that choice to a
 * CommonGuideDialogFragment. For a code, the fragment's getMessage looks up a localized string,
 * and either kind of text is rendered as HTML. The floating tip indicator is hidden while the
 * dialog is visible and posted again when it stops; tapping the tip calls show to reopen the same
 * guide, and dismissing the dialog finishes the host activity.
 */
package com.welvelix.common.permissionguide.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import com.welvelix.common.permissionguide.PermissionConfigCallback;
import com.welvelix.common.permissionguide.PermissionController;
import com.welvelix.common.permissionguide.R;
import com.welvelix.common.permissionguide.TipIndicator;
import com.welvelix.common.ui.activity.DialogFragmentActivity;
import com.welvelix.common.ui.dialog.ThinkDialogFragment;

public class CommonGuideDialogActivity extends DialogFragmentActivity {
    /**
     * Codes passed as the SayWhat extra and resolved by getMessage. The generic guides use 0 to 4,
     * and each vendor block starts at a multiple of 16, so every valid code is non-negative and -1
     * can stand for "no code".
     */
    public static final int SAY_WHAT_BIND_NOTIFICATION = 0;
    public static final int SAY_WHAT_HOW_TO_ENABLE_AUTO_START = 1;
    public static final int SAY_WHAT_HOW_TO_ENABLE_AUTO_START_NEW = 2;
    public static final int SAY_WHAT_FIND_AND_ENABLE = 3;
    public static final int SAY_WHAT_SINGLE_OPTION_ENABLE = 4;

    public static final int SAY_WHAT_HUAWEI_HOW_TO_ALLOW_BACKGROUND_RUNNING = 16;
    public static final int SAY_WHAT_HUAWEI_HOW_TO_ALLOW_BACKGROUND_RUNNING_EMUI5 = 17;
    public static final int SAY_WHAT_HUAWEI_HOW_TO_ALLOW_FLOAT_WINDOW = 18;
    public static final int SAY_WHAT_HUAWEI_HOW_TO_ENABLE_CAMERA_PERMISSION = 19;
    public static final int SAY_WHAT_HUAWEI_HOW_TO_ENABLE_AUTO_START_ABOVE_EMUI8 = 20;
    public static final int SAY_WHAT_HUAWEI_HOW_TO_ALLOW_BACKGROUND_RUNNING_AND_AUTO_START_ABOVE_EMUI8 = 21;

    public static final int SAY_WHAT_MIUI_HOW_TO_ALLOW_FLOAT_WINDOW = 32;
    public static final int SAY_WHAT_MIUI_HOW_TO_ALLOW_FLOAT_WINDOW_ON_LOCK_SCREEN = 33;
    public static final int SAY_WHAT_MIUI_HOW_TO_ALLOW_BACKGROUND_START = 34;
    public static final int SAY_WHAT_MIUI_HOW_TO_CREATE_SHORTCUT = 35;
    public static final int SAY_WHAT_MIUI_HOW_TO_ENABLE_FLOATING_NOTIFICATION = 36;
    public static final int SAY_WHAT_MIUI_HOW_TO_ENABLE_BACKGROUND_RUNNING = 37;
    public static final int SAY_WHAT_MIUI_HOW_TO_ENABLE_NOTIFICATION_IN_LOCKING = 38;

    public static final int SAY_WHAT_OPPO_HOW_TO_ALLOW_FLOAT_WINDOW = 48;
    public static final int SAY_WHAT_OPPO_HOW_TO_ENABLE_AUTO_START = 49;
    public static final int SAY_WHAT_OPPO_HOW_TO_ENABLE_CALL = 50;

    public static final int SAY_WHAT_VIVO_HOW_TO_ALLOW_FLOAT_WINDOW = 64;
    public static final int SAY_WHAT_VIVO_HOW_TO_ENABLE_AUTO_START = 65;
    public static final int SAY_WHAT_VIVO_HOW_TO_ALLOW_FLOAT_WINDOW_ON_LOCK_SCREEN = 66;

    public static final int SAY_WHAT_MEIZU_HOW_TO_ALLOW_FLOAT_WINDOW = 96;

    public static final int SAY_WHAT_MEIZU_HOW_TO_ALLOW_BACKGROUND_RUNNING = 97;

    public static final int SAY_WHAT_SAMSUNG_S8_HOW_TO_ALLOW_BACKGROUND_RUNNING = 80;
    public static final int SAY_WHAT_SAMSUNG_OTHER_HOW_TO_ALLOW_BACKGROUND_RUNNING = 81;

    public static final int SAY_WHAT_SMARTISAN_HOW_TO_ALLOW_FLOAT_WINDOW = 112;
    public static final int SAY_WHAT_ONEPLUS_HOW_TO_ALLOW_BACKGROUND_RUNNING = 128;
    public static final int SAY_WHAT_ONEPLUS_HOW_TO_ALLOW_FLOAT_WINDOW = 129;

    public static final String BLACK_BACKGROUND_ACTIVITY =
            "com.welvelix.common.permissionguide.activity.BlackBackgroundCommonGuideDialogActivity";

    /**
     * Extra keys read back in showDialogFragment. Only the message overload writes the
     * tip-indicator flag; a launch by code never sets it, so the reader's default of true applies.
     */
    public static final String INTENT_KEY_MESSAGE = "Message";
    public static final String INTENT_KEY_SAY_WHAT = "SayWhat";
    public static final String INTENT_KEY_SHOW_TIP_INDICATOR_WHEN_DISMISS = "ShowTipIndicator";

    /**
     * Launches the guide for a code. FLAG_ACTIVITY_NEW_TASK is needed because callers such as the
     * tip listener pass a plain Context, and Android rejects startActivity from a non-activity
     * context without it.
     */
    public static void show(Context context, int sayWhat) {
        Intent intent = new Intent(context, CommonGuideDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_KEY_SAY_WHAT, sayWhat);
        context.startActivity(intent);
    }

    /**
     * Message launch that always shows the tip indicator again once the dialog stops.
     */
    public static void show(Context context, String message) {
        show(context, message, true);
    }

    /**
     * The message is passed through Html.fromHtml later, so it may carry HTML markup. A null or
     * empty message makes the activity finish without showing a dialog.
     */
    public static void show(Context context, String message, boolean showTipIndicatorWhenDismiss) {
        Intent intent = new Intent(context, CommonGuideDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_KEY_MESSAGE, message);
        intent.putExtra(INTENT_KEY_SHOW_TIP_INDICATOR_WHEN_DISMISS, showTipIndicatorWhenDismiss);
        context.startActivity(intent);
    }

    @Override
    protected void showDialogFragment() {
        // The -1 default means no code was sent, and because every code is non-negative, any
        // negative value selects the message path. Example: show(context, 33) yields 33 here and
        // the message branch is skipped.
        int sayWhat = getIntent().getIntExtra(INTENT_KEY_SAY_WHAT, -1);
        if (sayWhat < 0) {
            String message = getIntent().getStringExtra(INTENT_KEY_MESSAGE);
            boolean showTipIndicatorWhenDismiss = getIntent().getBooleanExtra(INTENT_KEY_SHOW_TIP_INDICATOR_WHEN_DISMISS, true);
            // With nothing to show, the activity finishes at once instead of staying open with no
            // dialog.
            if (TextUtils.isEmpty(message)) {
                finish();
            } else {
                CommonGuideDialogFragment fragment = CommonGuideDialogFragment.newInstance(message, showTipIndicatorWhenDismiss);
                fragment.showSafely(this, "CommonGuideDialogFragment");
            }
        } else {
            CommonGuideDialogFragment fragment = CommonGuideDialogFragment.newInstance(sayWhat);
            fragment.showSafely(this, "CommonGuideDialogFragment");
        }
    }

    /**
     * Keeps either a code or a message in its arguments bundle, so the content survives the
     * framework recreating the fragment.
     */
    public static class CommonGuideDialogFragment extends ThinkDialogFragment {

        private static final String ARGS_KEY_SAY_WHAT_INDEX = "say_what_index";

        private static final String ARGS_KEY_MESSAGE = "message";
        private static final String ARGS_KEY_SHOW_TIP_INDICATOR_WHEN_DISMISS = "show_tip_indicator_when_dismiss";

        /**
         * Copied from the arguments in onCreateDialog and read in onStop to choose which kind of
         * tip to post; there, a negative value means the message path.
         */
        private int mSayWhatIndex = 0;

        /**
         * The framework needs a public no-argument constructor to recreate the fragment, so the
         * factories pass all state through arguments instead of constructor parameters.
         */
        public CommonGuideDialogFragment() {
        }

        /**
         * Code form: no tip flag is stored, so onStop falls back to true and a code dialog always
         * restores the tip indicator when it stops.
         */
        public static CommonGuideDialogFragment newInstance(int sayWhatIndex) {
            CommonGuideDialogFragment fragment = new CommonGuideDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putInt(ARGS_KEY_SAY_WHAT_INDEX, sayWhatIndex);
            fragment.setArguments(arguments);
            return fragment;
        }

        public static CommonGuideDialogFragment newInstance(String message, boolean showTipIndicatorWhenDismiss) {
            CommonGuideDialogFragment fragment = new CommonGuideDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putString(ARGS_KEY_MESSAGE, message);
            arguments.putBoolean(ARGS_KEY_SHOW_TIP_INDICATOR_WHEN_DISMISS, showTipIndicatorWhenDismiss);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Hides the tip while the guide is on screen. onStop posts it again, so the two calls
            // pair up across each start/stop cycle.
            TipIndicator.hide(getContext());
        }

        @Override
        public void onStop() {
            Context context = getContext();
            // getContext is null once the fragment is detached, and then no tip is posted.
            if (context != null) {
                Bundle arguments = getArguments();
                if (arguments.getBoolean(ARGS_KEY_SHOW_TIP_INDICATOR_WHEN_DISMISS, true)) {
                    // A message dialog passes its message, a code dialog its code. Tapping the tip
                    // reopens the guide through CommonTipIndicatorListener.
                    TipIndicator.TipIndicatorParam param = mSayWhatIndex < 0
                            ? new TipIndicator.TipIndicatorParam(arguments.getString(ARGS_KEY_MESSAGE))
                            : new TipIndicator.TipIndicatorParam(mSayWhatIndex);
                    TipIndicator.show(context, param, new CommonTipIndicatorListener());
                }
            }
            super.onStop();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Finishing the host activity ties its lifetime to the dialog, so the activity does
            // not linger after the guide closes.
            super.onDismiss(dialog);
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle arguments = getArguments();

            // Mirrors the sign test in showDialogFragment: a non-negative code wins, otherwise the
            // stored message is used. mSayWhatIndex has to be set here because onStop later relies
            // on it to pick between a code tip and a message tip.
            int whatToSayIndex = arguments.getInt(ARGS_KEY_SAY_WHAT_INDEX, -1);
            mSayWhatIndex = whatToSayIndex;
            String message;
            if (whatToSayIndex >= 0) {
                message = getMessage(whatToSayIndex);
            } else {
                message = arguments.getString(ARGS_KEY_MESSAGE);
            }

            // The icon comes from the config callback held by PermissionController, so that
            // callback has to be registered before any guide opens.
            PermissionConfigCallback permissionCallBack = PermissionController.getInstance().getPermissionConfigCallback();

            // Html.fromHtml turns any markup in the message into styled text. The positive button
            // is given no listener of its own.
            Builder builder = new Builder(getActivity())
                    .setIcon(permissionCallBack.getAppIcon())
                    .setTitle(R.string.dialog_title_how_to_do)
                    .setMessage(Html.fromHtml(message))
                    .setPositiveButton(R.string.got_it, null);

            return builder.create();
        }

        /**
         * Maps a code to a formatted string resource, filling its placeholders with the app name
         * or with another resolved label. A code that matches no case returns the empty string,
         * which gives an empty message. Several codes share one resource: for example, 2, 3, 16,
         * 18 and 129 all format dialog_msg_find_and_enable with the app name.
         */
        private String getMessage(int whatToSayIndex) {
            String appName = PermissionController.getInstance().getPermissionConfigCallback().getAppName();
            String message = "";

            switch (whatToSayIndex) {
                case SAY_WHAT_BIND_NOTIFICATION: {
                    message = this.getString(R.string.th_dialog_msg_bind_notification, appName);
                    break;
                }
                case SAY_WHAT_HOW_TO_ENABLE_AUTO_START: {
                    // Here the placeholder is filled with the localized name of the auto-start
                    // setting instead of the app name.
                    message = this.getString(R.string.dialog_msg_how_to_enable_auto_start, this.getString(R.string.autostart));
                    break;
                }
                case SAY_WHAT_HOW_TO_ENABLE_AUTO_START_NEW: {
                    message = this.getString(R.string.dialog_msg_find_and_enable, appName);
                    break;
                }
                case SAY_WHAT_FIND_AND_ENABLE: {
                    message = this.getString(R.string.dialog_msg_find_and_enable, appName);
                    break;
                }
                case SAY_WHAT_SINGLE_OPTION_ENABLE: {
                    message = this.getString(R.string.dialog_msg_single_option_enable);
                    break;
                }

                case SAY_WHAT_HUAWEI_HOW_TO_ALLOW_BACKGROUND_RUNNING: {
                    message = this.getString(R.string.dialog_msg_find_and_enable, appName);
                    break;
                }
                case SAY_WHAT_HUAWEI_HOW_TO_ALLOW_BACKGROUND_RUNNING_EMUI5: {
                    // Unlike code 16, this code uses the find-and-disable wording, still with the
                    // app name.
                    message = this.getString(R.string.dialog_msg_find_and_disable, appName);
                    break;
                }
                case SAY_WHAT_HUAWEI_HOW_TO_ALLOW_FLOAT_WINDOW: {
                    message = this.getString(R.string.dialog_msg_find_and_enable, appName);
                    break;
                }
                case SAY_WHAT_HUAWEI_HOW_TO_ENABLE_CAMERA_PERMISSION: {
                    message = this.getString(R.string.dialog_msg_huawei_how_to_enable_camera);
                    break;
                }
                // Codes 20 and 21 resolve to the same resource with the same argument, so they
                // show identical text.
                case SAY_WHAT_HUAWEI_HOW_TO_ENABLE_AUTO_START_ABOVE_EMUI8: {
                    message = this.getString(R.string.dialog_msg_huawei_how_to_allow_background_running_and_auto_start, appName);
                    break;
                }
                case SAY_WHAT_HUAWEI_HOW_TO_ALLOW_BACKGROUND_RUNNING_AND_AUTO_START_ABOVE_EMUI8: {
                    message = this.getString(R.string.dialog_msg_huawei_how_to_allow_background_running_and_auto_start, appName);
                    break;
                }

                case SAY_WHAT_MIUI_HOW_TO_ALLOW_FLOAT_WINDOW: {
                    message = this.getString(R.string.dialog_msg_miui_how_to_allow_float_window);
                    break;
                }
                case SAY_WHAT_MIUI_HOW_TO_ALLOW_FLOAT_WINDOW_ON_LOCK_SCREEN: {
                    message = this.getString(R.string.dialog_msg_miui_how_to_allow_float_window_on_lock_screen);
                    break;
                }
                case SAY_WHAT_MIUI_HOW_TO_ALLOW_BACKGROUND_START: {
                    // Codes 34, 35 and 38 share this template; only the permission label inserted
                    // into it differs.
                    message = this.getString(R.string.dialog_msg_miui_how_to_allow_enable_permission, this.getString(R.string.permission_item_background_start));
                    break;
                }
                case SAY_WHAT_MIUI_HOW_TO_CREATE_SHORTCUT: {
                    message = this.getString(R.string.dialog_msg_miui_how_to_allow_enable_permission, this.getString(R.string.create_shortcut));
                    break;
                }
                case SAY_WHAT_MIUI_HOW_TO_ENABLE_FLOATING_NOTIFICATION: {
                    // The same find-and-enable template as the generic codes, but filled with the
                    // floating-notification label rather than the app name.
                    message = this.getString(R.string.dialog_msg_find_and_enable, this.getString(R.string.floating_notification));
                    break;
                }
                case SAY_WHAT_MIUI_HOW_TO_ENABLE_BACKGROUND_RUNNING: {
                    // Fills two placeholders in order: first the power strategy label, then the
                    // no-limit label.
                    message = this.getString(R.string.dialog_msg_tap_and_tap, this.getString(R.string.power_strategy), this.getString(R.string.no_limit));
                    break;
                }
                case SAY_WHAT_MIUI_HOW_TO_ENABLE_NOTIFICATION_IN_LOCKING: {
                    message = this.getString(R.string.dialog_msg_miui_how_to_allow_enable_permission, this.getString(R.string.permission_item_notification_in_lock));
                    break;
                }

                case SAY_WHAT_OPPO_HOW_TO_ALLOW_FLOAT_WINDOW: {
                    message = this.getString(R.string.dialog_msg_oppo_how_to_allow_float_window, appName);
                    break;
                }
                case SAY_WHAT_OPPO_HOW_TO_ENABLE_AUTO_START: {
                    message = this.getString(R.string.dialog_msg_oppo_how_to_enable_auto_start, appName);
                    break;
                }
                case SAY_WHAT_OPPO_HOW_TO_ENABLE_CALL: {
                    message = this.getString(R.string.dialog_msg_oppo_how_to_enable_call, appName);
                    break;
                }

                case SAY_WHAT_VIVO_HOW_TO_ALLOW_FLOAT_WINDOW: {
                    message = this.getString(R.string.dialog_msg_vivo_how_to_allow_float_window, appName);
                    break;
                }
                case SAY_WHAT_VIVO_HOW_TO_ALLOW_FLOAT_WINDOW_ON_LOCK_SCREEN: {
                    message = this.getString(R.string.dialog_msg_vivo_how_to_allow_float_window_on_lock_screen, appName);
                    break;
                }
                case SAY_WHAT_VIVO_HOW_TO_ENABLE_AUTO_START: {
                    message = this.getString(R.string.dialog_msg_vivo_how_to_enable_auto_start, appName);
                    break;
                }

                case SAY_WHAT_MEIZU_HOW_TO_ALLOW_FLOAT_WINDOW: {
                    message = this.getString(R.string.dialog_msg_meizu_how_to_allow_float_window, appName);
                    break;
                }
                case SAY_WHAT_MEIZU_HOW_TO_ALLOW_BACKGROUND_RUNNING: {
                    // This background-running code reuses the Meizu auto-start resource.
                    message = this.getString(R.string.dialog_msg_meizu_how_to_enable_auto_start, appName);
                    break;
                }
                case SAY_WHAT_SAMSUNG_S8_HOW_TO_ALLOW_BACKGROUND_RUNNING: {
                    message = this.getString(R.string.dialog_msg_samsung_s8_how_to_enable_background_running, appName);
                    break;
                }
                case SAY_WHAT_SAMSUNG_OTHER_HOW_TO_ALLOW_BACKGROUND_RUNNING: {
                    message = this.getString(R.string.dialog_msg_samsung_other_how_to_enable_background_running, appName);
                    break;
                }
                case SAY_WHAT_SMARTISAN_HOW_TO_ALLOW_FLOAT_WINDOW: {
                    message = getString(R.string.dialog_msg_smartisan_how_to_allow_float_window, appName);
                    break;
                }
                case SAY_WHAT_ONEPLUS_HOW_TO_ALLOW_BACKGROUND_RUNNING: {
                    message = getString(R.string.dialog_msg_oneplus_how_to_allow_background_running, appName);
                    break;
                }
                case SAY_WHAT_ONEPLUS_HOW_TO_ALLOW_FLOAT_WINDOW: {
                    message = getString(R.string.dialog_msg_find_and_enable, appName);
                    break;
                }
            }

            return message;
        }
    }


    /**
     * Reopens the guide from the tip. A non-empty message takes priority; otherwise the stored
     * code is used. A reopened message goes through show(context, message), which turns the tip
     * flag on again, so the guide and the tip can keep alternating.
     */
    private static class CommonTipIndicatorListener implements TipIndicator.TipIndicatorListener {

        @Override
        public void onTipIndicatorClicked(Context context, TipIndicator.TipIndicatorParam tipIndicatorParam) {
            if (!TextUtils.isEmpty(tipIndicatorParam.getMessage())) {
                CommonGuideDialogActivity.show(context, tipIndicatorParam.getMessage());
            } else {
                CommonGuideDialogActivity.show(context, tipIndicatorParam.getSayWhatIndex());
            }
        }
    }
}
