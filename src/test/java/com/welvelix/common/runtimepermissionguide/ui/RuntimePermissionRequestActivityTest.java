/*
 * Drives the runtime-permission request screen the way a caller does: a helper bound to a host
 * activity sends the request, the test builds the request screen from the intent it started,
 * answers the rationale dialog or the system request through Robolectric shadows, and checks what
 * the helper's callback received. The results list records each callback in call order as granted,
 * denied and all-granted. The tests cover a grant, a permanent denial whose next request goes to
 * the app settings with a guide on top, a cancel in the rationale dialog, an interrupted system
 * request, and the guide screen's text and touch-to-close.
 */
package com.welvelix.common.runtimepermissionguide.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.welvelix.common.permissionguide.R;
import com.welvelix.common.runtimepermissionguide.business.RuntimePermissionConfigHost;
import com.welvelix.common.runtimepermissionguide.business.RuntimePermissionHelper;
import com.welvelix.common.runtimepermissionguide.model.RuntimePermissionGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RuntimePermissionRequestActivityTest {

    /**
     * A single storage permission, whose group is the one the config host keys the always-denied
     * flag by.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE};

    private final Application app = ApplicationProvider.getApplicationContext();
    private Activity host;
    private RuntimePermissionHelper helper;
    /** What the helper's callback received: granted, denied, all granted. */
    private final List<List<Object>> results = new ArrayList<>();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new RuntimePermissionHelper(host, com.welvelix.feedback.R.string.feedback);
        helper.register();
    }

    /** Requests as the caller does and starts the request screen from the intent it sent. */
    private RuntimePermissionRequestActivity request(boolean showSuggestionDialog, boolean transparentMode) {
        // The callback packs its three values into one list; the two booleans are passed through
        // unchanged.
        helper.requestRuntimePermissions(STORAGE, (granted, denied, allGranted) ->
                results.add(Arrays.asList(granted, denied, allGranted)), showSuggestionDialog, transparentMode);
        // The request screen is started from the host, so its intent is taken from the host's
        // shadow and carries the permissions and flags.
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(RuntimePermissionRequestActivity.class, intent).setup().get();
    }

    private static void clickLatestDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Lets the work the click posts to the main looper run before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantInTheSystemDialogReachesTheCallback() {
        // FeedbackActivity's way: no rationale dialog, transparent screen
        RuntimePermissionRequestActivity activity = request(false, true);
        // Without a rationale dialog, setup alone issues the system request, which the shadow
        // records.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, asked.requestedPermissions);

        // The system's answer is delivered by calling the handler directly with the recorded
        // request code and permissions.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        // One callback: storage granted, nothing denied, all granted true.
        assertEquals(Collections.singletonList(Arrays.asList(Arrays.asList(STORAGE), Collections.emptyList(), true)), results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void denialIsRememberedAndTheNextRequestGoesToTheAppSettingsWithTheGuide() {
        RuntimePermissionRequestActivity activity = request(true, false);
        // Confirming the rationale dialog goes on to the system request.
        clickLatestDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Denied with no rationale to show: the user chose "don't ask again"
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Collections.emptyList(), Arrays.asList(STORAGE), false), results.get(0));
        // The denial is stored per group, so it outlives this screen and shapes the next request.
        assertTrue(RuntimePermissionConfigHost.isPermissionChooseAlwaysDenied(app, RuntimePermissionGroup.STORAGE));

        activity = request(true, false);
        clickLatestDialogButton(DialogInterface.BUTTON_POSITIVE);
        // With the group marked always denied, confirming the dialog opens the app details
        // settings for a result instead of asking the system again; the data URI is package:
        // followed by this app's package name.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
        // The guide screen starts over the settings 500 ms after them, so the looper is run that
        // long first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(RuntimePermissionGuideActivity.class.getName(), guide.getComponent().getClassName());

        // The user turns the permission on in the settings and comes back
        shadowOf(app).grantPermissions(STORAGE);
        // Settings hands back RESULT_CANCELED; the outcome follows the permission, now granted,
        // not the result code.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The second callback lists nothing as granted or denied yet reports all granted, and the
        // always-denied flag is cleared.
        assertEquals(Arrays.asList(Collections.emptyList(), Collections.emptyList(), true), results.get(1));
        assertFalse(RuntimePermissionConfigHost.isPermissionChooseAlwaysDenied(app, RuntimePermissionGroup.STORAGE));
    }

    @Test
    public void cancelInTheRationaleDialogReportsFailure() {
        RuntimePermissionRequestActivity activity = request(true, false);
        // Cancelling reports failure with both lists empty and closes the screen without asking
        // the system.
        clickLatestDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Collections.singletonList(Arrays.asList(Collections.emptyList(), Collections.emptyList(), false)), results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anInterruptedSystemRequestReportsFailure() {
        RuntimePermissionRequestActivity activity = request(false, true);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Android hands back empty arrays when the request was interrupted
        activity.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList(Arrays.asList(Collections.emptyList(), Collections.emptyList(), false)), results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theGuideNamesEachGroupOnceAndATouchClosesIt() {
        // The guide's animation repeats for as long as it is shown: frames only come when asked
        ShadowChoreographer.setPaused(true);
        // The group is passed twice, and each text below is formatted with its name once.
        RuntimePermissionGuideActivity.showRuntimePermissionGuide(app,
                Arrays.asList(RuntimePermissionGroup.STORAGE, RuntimePermissionGroup.STORAGE));
        RuntimePermissionGuideActivity guide = Robolectric.buildActivity(RuntimePermissionGuideActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        String storage = app.getString(R.string.permission_group_storage);
        assertEquals(app.getString(R.string.desc_title_runtime_permission, storage),
                ((TextView) guide.findViewById(R.id.tv_desc)).getText().toString());
        assertEquals(app.getString(R.string.desc_runtime_permission, storage),
                ((TextView) guide.findViewById(R.id.tv_permission)).getText().toString());

        // A down event at 10, 10 is enough to close the guide; no up event follows.
        guide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(guide.isFinishing());
    }
}
