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
        // This flag lets show be called with a context that is not an activity.
        intent.addFlags(268435456);
        intent.putExtra("Message", message != null ? message.toString() : null);
        intent.putExtra("TapOneWord", tapOneWord);
        intent.putExtra("TapTwoWord", tapTwoWord);
        context.startActivity(intent);
    }

    @Override
    protected void showDialogFragment() {
        // The extras are read back as strings and handed to the fragment as arguments.
        CommonAnimGuideTapAndEnableDialogFragment.newInstance(getIntent().getStringExtra("Message"), getIntent().getStringExtra("TapOneWord"), getIntent().getStringExtra("TapTwoWord")).showSafely(this, "CommonAnimGuideDialogFragment");
    }

    /**
     * Shows the tap-and-enable animation in a dialog. The host activity exists only to display it.
     */
    public static class CommonAnimGuideTapAndEnableDialogFragment extends ThinkDialogFragment {
        public static final String INTENT_KEY_MESSAGE = "Message";
        public static final String INTENT_KEY_TAP_ONE_WORD = "TapOneWord";
        public static final String INTENT_KEY_TAP_TWO_WORD = "TapTwoWord";

        public static CommonAnimGuideTapAndEnableDialogFragment newInstance(String message, String tapOneWord, String tapTwoWord) {
            CommonAnimGuideTapAndEnableDialogFragment commonAnimGuideTapAndEnableDialogFragment = new CommonAnimGuideTapAndEnableDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("Message", message);
            bundle.putString("TapOneWord", tapOneWord);
            bundle.putString("TapTwoWord", tapTwoWord);
            commonAnimGuideTapAndEnableDialogFragment.setArguments(bundle);
            // Not cancelable, so back and outside taps do not close it; the dialog button is how
            // it goes away.
            commonAnimGuideTapAndEnableDialogFragment.setCancelable(false);
            return commonAnimGuideTapAndEnableDialogFragment;
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            // The host activity has nothing else to show, so it finishes whenever the dialog is
            // dismissed.
            super.onDismiss(dialogInterface);
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            Bundle arguments = getArguments();
            String string = arguments.getString("Message");
            String string2 = arguments.getString("TapOneWord");
            String string3 = arguments.getString("TapTwoWord");
            PermissionGuideTapAndEnableAnimView permissionGuideTapAndEnableAnimView = new PermissionGuideTapAndEnableAnimView(getActivity());
            permissionGuideTapAndEnableAnimView.setText(Html.fromHtml(string), string2, string3);
            // Full width and a fixed height of 350 dp, converted to pixels for the current
            // density.
            permissionGuideTapAndEnableAnimView.setLayoutParams(new ViewGroup.LayoutParams(-1, DensityUtils.dpToPx(getActivity(), 350.0f)));
            permissionGuideTapAndEnableAnimView.startAnimation();
            // The positive button has no listener of its own.
            return new ThinkDialogFragment.Builder(getContext()).setTitle(R.string.dialog_title_how_to_do).setView(permissionGuideTapAndEnableAnimView).setPositiveButton(R.string.got_it, null).create();
        }
    }
}
