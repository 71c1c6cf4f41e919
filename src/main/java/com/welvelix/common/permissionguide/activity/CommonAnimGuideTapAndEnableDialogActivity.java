/*
 * Hosts a non-cancelable dialog that plays a two-tap guide animation above a message. show puts
 * the message, converted to a String, and the two words into intent extras; showDialogFragment
 * reads them back and passes them to the fragment as arguments. onCreateDialog builds the
 * animation view from those arguments inside a titled dialog with a got-it button, and dismissing
 * the dialog finishes the host activity.
 */
package com.welvelix.common.permissionguide.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.ViewGroup;

import com.welvelix.common.permissionguide.R;
import com.welvelix.common.permissionguide.view.PermissionGuideTapAndEnableAnimView;
import com.welvelix.common.ui.activity.DialogFragmentActivity;
import com.welvelix.common.ui.dialog.ThinkDialogFragment;
import com.welvelix.common.util.DensityUtils;

public class CommonAnimGuideTapAndEnableDialogActivity extends DialogFragmentActivity {
    public static final String INTENT_KEY_MESSAGE = "Message";
    public static final String INTENT_KEY_TAP_ONE_WORD = "TapOneWord";
    public static final String INTENT_KEY_TAP_TWO_WORD = "TapTwoWord";

    public static void show(Context context, CharSequence message, String tapOneWord, String tapTwoWord) {
        Intent intent = new Intent(context, CommonAnimGuideTapAndEnableDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Converting to String drops any spans; the fragment parses the text as HTML instead, so
        // formatting must be passed as HTML markup.
        intent.putExtra(INTENT_KEY_MESSAGE, message != null ? message.toString() : null);
        intent.putExtra(INTENT_KEY_TAP_ONE_WORD, tapOneWord);
        intent.putExtra(INTENT_KEY_TAP_TWO_WORD, tapTwoWord);
        context.startActivity(intent);
    }

    @Override
    protected void showDialogFragment() {
        // The extras are read back by the same keys used in show and handed to the fragment
        // unchanged.
        CommonAnimGuideTapAndEnableDialogFragment.newInstance(getIntent().getStringExtra(INTENT_KEY_MESSAGE), getIntent().getStringExtra(INTENT_KEY_TAP_ONE_WORD), getIntent().getStringExtra(INTENT_KEY_TAP_TWO_WORD)).showSafely(this, "CommonAnimGuideDialogFragment");
    }

    public static class CommonAnimGuideTapAndEnableDialogFragment extends ThinkDialogFragment {
        public static final String INTENT_KEY_MESSAGE = "Message";
        public static final String INTENT_KEY_TAP_ONE_WORD = "TapOneWord";
        public static final String INTENT_KEY_TAP_TWO_WORD = "TapTwoWord";

        public static CommonAnimGuideTapAndEnableDialogFragment newInstance(String message, String tapOneWord, String tapTwoWord) {
            CommonAnimGuideTapAndEnableDialogFragment fragment = new CommonAnimGuideTapAndEnableDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString(INTENT_KEY_MESSAGE, message);
            bundle.putString(INTENT_KEY_TAP_ONE_WORD, tapOneWord);
            bundle.putString(INTENT_KEY_TAP_TWO_WORD, tapTwoWord);
            fragment.setArguments(bundle);
            // Back and outside taps cannot dismiss the dialog, so the host activity stays until
            // the dialog is dismissed some other way.
            fragment.setCancelable(false);
            return fragment;
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            super.onDismiss(dialogInterface);
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            Bundle arguments = getArguments();
            String message = arguments.getString(INTENT_KEY_MESSAGE);
            String tapOneWord = arguments.getString(INTENT_KEY_TAP_ONE_WORD);
            String tapTwoWord = arguments.getString(INTENT_KEY_TAP_TWO_WORD);
            PermissionGuideTapAndEnableAnimView permissionGuideTapAndEnableAnimView = new PermissionGuideTapAndEnableAnimView(getActivity());
            permissionGuideTapAndEnableAnimView.setText(Html.fromHtml(message), tapOneWord, tapTwoWord);
            // The view fills the dialog width with a fixed 350 dp height converted to pixels, and
            // the animation starts before the dialog is built.
            permissionGuideTapAndEnableAnimView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(getActivity(), 350.0f)));
            permissionGuideTapAndEnableAnimView.startAnimation();
            return new ThinkDialogFragment.Builder(getContext()).setTitle(R.string.dialog_title_how_to_do).setView(permissionGuideTapAndEnableAnimView).setPositiveButton(R.string.got_it, null).create();
        }
    }
}
