/*
 * Runs one runtime permission request and reports the result through a RuntimePermissionHelper
 * broadcast before finishing. onCreate reports success at once if every permission is already
 * held. Otherwise it sets up the screen and either shows a rationale dialog whose Grant button
 * calls requestPermissions, or calls requestPermissions directly. If any requested group carries
 * the stored "always denied" flag, requestPermissions opens the app settings screen with the guide
 * overlay, and onActivityResult re-checks the permissions. Otherwise it asks the system, and
 * onRequestPermissionsResult sorts the answers. Denials without a rationale set their group's
 * flag, and any success clears the flag for every requested group.
 */
package com.welvelix.common.runtimepermissionguide.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welvelix.common.ThLog;
import com.welvelix.common.permissionguide.R;
import com.welvelix.common.runtimepermissionguide.business.RuntimePermissionConfigHost;
import com.welvelix.common.runtimepermissionguide.business.RuntimePermissionHelper;
import com.welvelix.common.runtimepermissionguide.model.RuntimePermissionGroup;
import com.welvelix.common.ui.activity.ThemedBaseActivity;
import com.welvelix.common.ui.dialog.ThinkDialogFragment;
import com.welvelix.common.ui.view.TitleBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RuntimePermissionRequestActivity extends ThemedBaseActivity {
    private static final String SUGGEST_GRANT_RUNTIME_PERMISSION_DIALOG_FRAG_TAG = "SuggestGrantRuntimePermissionDialogFragment";

    /**
     * The system prompt and the settings screen both use this one code; they come back through
     * different callbacks, so the code does not clash.
     */
    private static final int REQ_CODE = 11145;

    private static final String INTENT_KEY_ACTIVITY_TITLE = "key_from_activity";
    private static final String INTENT_KEY_BACKGROUND_COLOR = "background_color";
    private static final String INTENT_KEY_PERMISSIONS = "key_permission_groups";
    private static final String INTENT_KEY_SHOW_SUGGESTION_DIALOG = "show_suggestion_dialog";
    private static final String INTENT_KEY_TRANSPARENT_MODE = "transparent_mode";

    private static final ThLog gDebug = ThLog.fromClass(RuntimePermissionRequestActivity.class);

    private String[] mPermissions;
    private List<String> mGrantedPermissions;
    private List<String> mDeniedPermissions;
    private int mTitleTextResId;

    /**
     * Defaults to no background color, the rationale dialog shown, and the normal, non-transparent
     * screen.
     */
    public static void checkRuntimePermission(Context fromActivity, String[]
            permissions, int titleTextResId) {
        checkRuntimePermission(fromActivity, permissions, titleTextResId, 0, true, false);
    }


    public static void checkRuntimePermission(Context fromActivity, String[] permissions,
                                              int titleTextResId, int backgroundColor, boolean showSuggestionDialog, boolean
                                                      transparentMode) {
        Intent intent = new Intent(fromActivity, RuntimePermissionRequestActivity.class);
        intent.putExtra(INTENT_KEY_ACTIVITY_TITLE, titleTextResId);
        intent.putExtra(INTENT_KEY_PERMISSIONS, permissions);
        intent.putExtra(INTENT_KEY_BACKGROUND_COLOR, backgroundColor);
        intent.putExtra(INTENT_KEY_SHOW_SUGGESTION_DIALOG, showSuggestionDialog);
        intent.putExtra(INTENT_KEY_TRANSPARENT_MODE, transparentMode);
        // Callers that are activities get no transition animation; other contexts need a new task
        // to start an activity.
        if (fromActivity instanceof Activity) {
            fromActivity.startActivity(intent);
            ((Activity) fromActivity).overridePendingTransition(0, 0);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fromActivity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        mPermissions = intent.getStringArrayExtra(INTENT_KEY_PERMISSIONS);
        mTitleTextResId = intent.getIntExtra(INTENT_KEY_ACTIVITY_TITLE, 0);

        // Verify that the intent contains permission details
        if (mPermissions == null) {
            return;
        }

        mGrantedPermissions = new ArrayList<>();
        mDeniedPermissions = new ArrayList<>();

        // Check if the permissions have already been granted
        boolean hasPermissions = true;
        // The check stops at the first missing permission. An empty array leaves hasPermissions
        // true and is reported as success.
        for (String perm : mPermissions) {
            boolean hasPerm = (ContextCompat.checkSelfPermission(this, perm) ==
                    PackageManager.PERMISSION_GRANTED);
            if (!hasPerm) {
                hasPermissions = false;
                break;
            }
        }

        // Return success if permissions have already been granted
        if (hasPermissions) {
            // On this early path every requested permission counts as granted and the denied list
            // stays empty.
            mGrantedPermissions.addAll(Arrays.asList(mPermissions));
            reportPermissionsRequestAndFinish(true);
            return;
        }

        // Process transparent mode
        boolean transparentMode = intent.getBooleanExtra(INTENT_KEY_TRANSPARENT_MODE, false);
        // The theme has to be set before setContentView to take effect. In transparent mode the
        // activity keeps its declared theme.
        if (!transparentMode) {
            setTheme(R.style.RuntimePermissionGuideTheme_Light);
        }

        setContentView(R.layout.activity_runtime_permission);

        //set activity background
        int backgroundColor = intent.getIntExtra(INTENT_KEY_BACKGROUND_COLOR, 0);
        // A color of 0 means no color was requested. initView can still override the background
        // when transparent mode is on.
        if (backgroundColor != 0) {
            findViewById(R.id.content).setBackgroundColor(backgroundColor);
        }

        initView(transparentMode);

        // The default of true only matters for intents built without checkRuntimePermission, which
        // always writes this extra.
        if (getIntent().getBooleanExtra(INTENT_KEY_SHOW_SUGGESTION_DIALOG, true)) {
            SuggestGrantRuntimePermissionDialogFragment confirmDialogFragment =
                    SuggestGrantRuntimePermissionDialogFragment.newInstance(mTitleTextResId);
            // Because the dialog cannot be cancelled, the user must press Grant or Cancel, and
            // both paths lead to a result.
            confirmDialogFragment.setCancelable(false);
            confirmDialogFragment.showSafely(this, SUGGEST_GRANT_RUNTIME_PERMISSION_DIALOG_FRAG_TAG);
        } else {
            requestPermissions();
        }
    }

    private void initView(boolean transparentMode) {
        if(!transparentMode) {
            setupTitle();
        }else{
            findViewById(R.id.title_bar).setVisibility(View.GONE);
            findViewById(R.id.content).setBackgroundColor(ContextCompat.getColor(this,R.color.transparent));
        }
    }

    private void setupTitle() {
        List<TitleBar.TitleButtonInfo> information = new ArrayList<>();
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.getConfigure().setTitleText(TitleBar.TitleMode.View, mTitleTextResId)
                .showBackButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }).setViewButtons(information).setElevation(0f).apply();
    }

    /**
     * The broadcast goes out before finish(). On success, each requested permission's group has
     * its "always denied" flag cleared, so a later request goes to the system prompt again. A
     * permission without a group throws inside this loop.
     */
    private void reportPermissionsRequestAndFinish(boolean isSuccess) {
        RuntimePermissionHelper.sendPermissionsResultBroadcast(this, mGrantedPermissions, mDeniedPermissions, isSuccess);
        if (isSuccess) {
            for (String permission : mPermissions) {
                RuntimePermissionConfigHost.setPermissionChooseAlwaysDenied(this, RuntimePermissionHelper.permissionToPermissionGroup
                        (permission), false);
            }
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        gDebug.d("==> onRequestPermissionsResult");

        // Called when the user is prompted to allow some permissions
        if (requestCode == REQ_CODE) {

            // Sorts answers by index. For example, requesting A and B with A granted and B denied
            // gives granted [A] and denied [B], which is reported as failure.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    mGrantedPermissions.add(permissions[i]);
                } else {
                    mDeniedPermissions.add(permissions[i]);
                }
            }
            // An empty result array, which Android returns when the prompt is interrupted, is
            // treated as failure just like any denial.
            if (grantResults.length == 0 || (mDeniedPermissions != null && !mDeniedPermissions.isEmpty())) {
                for (String permission : mDeniedPermissions) {
                    // If no rationale should be shown after a denial, the user chose not to be
                    // asked again. The group's flag is then stored, so the next request opens the
                    // settings screen instead of the system prompt.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        gDebug.d("Perms denied");
                    } else {
                        gDebug.d("Choose Don't Ask Again");
                        setDontAskAgainConfig(RuntimePermissionHelper.permissionToPermissionGroup(permission));
                    }
                }
                reportPermissionsRequestAndFinish(false);
            } else {
                gDebug.d("All perms granted");
                reportPermissionsRequestAndFinish(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no permission data, so each permission is checked again
        // here. The granted and denied lists stay empty on this path, and only the flag carries
        // the outcome.
        if (requestCode == REQ_CODE) {
            // 重新检测是否有全部权限
            boolean hasAllPermission = true;
            for (String permission : mPermissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    hasAllPermission = false;
                    break;
                }
            }
            reportPermissionsRequestAndFinish(hasAllPermission);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Explains why the permissions are needed, using the title text passed from the caller. Grant
     * starts the request; Cancel reports failure.
     */
    public static class SuggestGrantRuntimePermissionDialogFragment extends ThinkDialogFragment<RuntimePermissionRequestActivity> {
        private static final String ARG_KEY_TITLE = "arg_key_title";

        public static SuggestGrantRuntimePermissionDialogFragment newInstance(int titleArgRes) {
            SuggestGrantRuntimePermissionDialogFragment fragment = new SuggestGrantRuntimePermissionDialogFragment();

            Bundle args = new Bundle();
            args.putInt(ARG_KEY_TITLE, titleArgRes);

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The argument must be a valid string resource, because it is resolved with getString
            // for the message.
            int titleId = getArguments().getInt(ARG_KEY_TITLE);
            return new Builder(getActivity())
                    .setTitle(R.string.grant_permission)
                    .setMessage(getString(R.string.rationale_runtime_permission, getString(titleId)))
                    .setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            RuntimePermissionRequestActivity activity = getHostActivity();
                            // Guards against clicks that arrive after the host activity has
                            // already started finishing.
                            if (activity.isFinishing()) {
                                return;
                            }

                            activity.requestPermissions();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            RuntimePermissionRequestActivity activity = getHostActivity();
                            if (activity.isFinishing()) {
                                return;
                            }
                            // The dialog is dismissed before reporting, because reporting finishes
                            // the activity.
                            activity.dismissDialogFragmentSafely(
                                    SUGGEST_GRANT_RUNTIME_PERMISSION_DIALOG_FRAG_TAG);
                            activity.reportPermissionsRequestAndFinish(false);
                        }
                    })
                    .create();
        }
    }

    /**
     * A single flagged group is enough to send all requested permissions through the settings
     * screen instead of the system prompt.
     */
    private void requestPermissions() {
        boolean permissionsHasAlwaysDenied = false;
        for (String permission : mPermissions) {
            boolean permissionHasAlwaysDenied = isPermissionsAlwaysDenied(RuntimePermissionHelper.permissionToPermissionGroup(permission));
            if (permissionHasAlwaysDenied) {
                permissionsHasAlwaysDenied = true;
                break;
            }
        }

        if (permissionsHasAlwaysDenied) {
            showAppSettingAndGuide(this);
        } else {
            ActivityCompat.requestPermissions(this,
                    mPermissions, REQ_CODE);
        }
    }

    private void setDontAskAgainConfig(RuntimePermissionGroup permissionGroup) {
        if (permissionGroup != null) {
            RuntimePermissionConfigHost.setPermissionChooseAlwaysDenied(this, permissionGroup, true);
        }
    }

    private boolean isPermissionsAlwaysDenied(RuntimePermissionGroup permissionGroup) {
        // A missing group counts as always denied, which routes the request to the settings
        // screen.
        if (permissionGroup == null) {
            return true;
        }

        return RuntimePermissionConfigHost.isPermissionChooseAlwaysDenied(this, permissionGroup);
    }

    private void showAppSettingAndGuide(Context context) {
        // Opens this app's details page in system settings. Returning from it arrives in
        // onActivityResult with REQ_CODE.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", context.getPackageName(),
                null));
        intent.addCategory("android.intent.category.DEFAULT");
        startActivityForResult(intent, REQ_CODE);

        // Groups are collected in request order and may repeat. The guide removes duplicate names
        // when it builds its text.
        final List<RuntimePermissionGroup> permissionGroups = new ArrayList<>();
        for (String permission : mPermissions) {
            permissionGroups.add(RuntimePermissionHelper.permissionToPermissionGroup(permission));
        }
        // The guide opens 500 ms later, after the settings screen has been launched, so it appears
        // over it; the Handler posts to the current thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RuntimePermissionGuideActivity.showRuntimePermissionGuide(RuntimePermissionRequestActivity.this, permissionGroups);
            }
        }, 500);
    }
}
