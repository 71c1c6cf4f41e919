/*
 * Shows an overlay with an animated guide view that names the permission groups the user should
 * enable; the request activity opens it after sending the user to the app settings screen. The
 * groups arrive as a serializable list extra. onCreate finishes at once if that list is missing or
 * empty; otherwise initView fills the view from getTitleText and starts its animation, which
 * onDestroy stops. Any touch-down closes the overlay.
 */
package com.welvelix.common.runtimepermissionguide.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.MotionEvent;

import com.welvelix.common.ThLog;
import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.common.permissionguide.R;
import com.welvelix.common.runtimepermissionguide.model.RuntimePermissionGroup;
import com.welvelix.common.runtimepermissionguide.ui.view.RuntimePermissionGuideView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RuntimePermissionGuideActivity extends ThinkActivity {

    private static final ThLog gDebug = ThLog.fromClass(RuntimePermissionGuideActivity.class);

    private static final String KEY_PERMISSION_GROUPS = "permission_groups";

    private List<RuntimePermissionGroup> mPermissionGroups;

    RuntimePermissionGuideView mHelperDialogView;

    /**
     * The list is put as a Serializable, so its runtime type must be serializable, such as
     * ArrayList, or the cast fails.
     */
    public static void showRuntimePermissionGuide(Context context, List<RuntimePermissionGroup> permissionGroups) {
        Intent intent = new Intent(context, RuntimePermissionGuideActivity.class);
        intent.putExtra(KEY_PERMISSION_GROUPS, (Serializable) permissionGroups);

        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(0, 0);
            context.startActivity(intent);
        } else {
            // Starting an activity from a non-Activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_runtime_permission_guide);

        Intent intent = getIntent();
        mPermissionGroups = (List<RuntimePermissionGroup>) intent.getSerializableExtra(KEY_PERMISSION_GROUPS);
        if (mPermissionGroups == null || mPermissionGroups.isEmpty()) {
            gDebug.e("Permission Group is Empty!! Do Not show Guide");
            finish();
            return;
        }

        initView();
    }

    @Override
    protected void onDestroy() {
        // The view is not set up when the activity finishes early in onCreate
        if (mHelperDialogView != null) {
            mHelperDialogView.stopAnimation();
        }
        super.onDestroy();
    }

    private void initView() {
        // Ties the animated guide view to the lifetime of this screen: onDestroy checks this field
        // before stopping the animation.
        mHelperDialogView = findViewById(R.id.v_guide_view);
        Pair<String, String> pair = getTitleText();
        mHelperDialogView.setText(pair.first, pair.second);
        mHelperDialogView.startAnimation();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The first touch-down anywhere closes the guide; the event is still passed on to the
        // normal dispatch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            finish();
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Builds the title from every distinct group name and the description from only one name.
     * Names come from a HashSet, so groups that share a name resource appear once, and which name
     * comes first is not fixed. For names A, B and C, the title is title(A) + desc(B) + desc(C)
     * and the description is desc(A). The list is never empty here because onCreate has already
     * rejected empty input.
     */
    private Pair<String, String> getTitleText() {
        StringBuilder descTitle = new StringBuilder();
        Set<String> permissionNameList = new HashSet<>();

        for (int i = 0; i < mPermissionGroups.size(); i++) {
            permissionNameList.add(getString(mPermissionGroups.get(i).getPermissionNameRes()));
        }

        List<String> permissionNames = new ArrayList<>(permissionNameList);
        String descContent = getString(R.string.desc_runtime_permission, permissionNames.get(0));
        descTitle.append(getString(R.string.desc_title_runtime_permission, permissionNames.get(0)));

        if (permissionNames.size() == 1) {
            return Pair.create(descTitle.toString(), descContent);
        } else {
            for (int i = 1; i < permissionNames.size(); i++) {
                descTitle.append(getString(R.string.desc_runtime_permission, permissionNames.get(i)));
            }
        }

        return Pair.create(descTitle.toString(), descContent);
    }
}
