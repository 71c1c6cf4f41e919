/*
 * Exercises the guide screens one by one under Robolectric. A test calls a screen's static
 * show(...) with the application context, builds the activity from the intent that call queued,
 * then checks the texts it shows and how pressing its button closes it. Helpers read the dialog
 * message, press the dialog's positive button and let the main looper run, and find the floating
 * tips among the window manager's views by their text. Choreographer frames are paused before each
 * test so that the repeating animations do not keep the looper busy.
 */
package com.welvelix.common.permissionguide.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.welvelix.common.permissionguide.PermissionController;
import com.welvelix.common.permissionguide.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuideDialogActivitiesTest {

    /**
     * show(...) is called with this context, so started intents are queued on the application's
     * shadow, where startFromLastIntent reads them.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        // The guides' animations repeat while they are shown: frames only come when asked
        ShadowChoreographer.setPaused(true);
    }

    /** Starts the screen from the intent the guide's show(...) sent, as Android does. */
    private static <T extends Activity> T startFromLastIntent(Class<T> screen) {
        // Each call takes one intent off the application's queue, so every show(...) needs its own
        // call; the built screen gets the extras that show put in.
        Application app = ApplicationProvider.getApplicationContext();
        return Robolectric.buildActivity(screen, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static String message(Dialog dialog) {
        // Expects the dialog layout to hold a TextView with the shared UI library's message id;
        // the cast fails for any other view.
        return ((TextView) dialog.findViewById(com.welvelix.common.ui.R.id.tv_message)).getText().toString();
    }

    /**
     * Works only on appcompat AlertDialogs, since the positive button is looked up through that
     * class.
     */
    private static void gotIt(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the dismissal completes on the next frames
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The floating tips among the windows on screen. */
    private List<View> tips() {
        // The tips are windows of their own, outside any activity's view tree, so they are found
        // through the shadow of the window manager.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        String tipText = app.getString(R.string.th_tip_indicator_text);
        List<View> tips = new ArrayList<>();
        for (View view : windowManager.getViews()) {
            // A window counts as a tip when it is a TextView holding exactly the tip text;
            // contentEquals compares the string with the CharSequence the view holds.
            if (view instanceof TextView && tipText.contentEquals(((TextView) view).getText())) {
                tips.add(view);
            }
        }
        return tips;
    }

    @Test
    public void theCommonGuideShowsTheTextOfItsCode() {
        // The int code picks a message resource that the screen formats with the app name from the
        // controller's config callback.
        CommonGuideDialogActivity.show(app, CommonGuideDialogActivity.SAY_WHAT_OPPO_HOW_TO_ENABLE_AUTO_START);
        CommonGuideDialogActivity activity = startFromLastIntent(CommonGuideDialogActivity.class);
        String appName = PermissionController.getInstance().getPermissionConfigCallback().getAppName();
        assertEquals(app.getString(R.string.dialog_msg_oppo_how_to_enable_auto_start, appName).replaceAll("<[^>]*>", ""),
                message(ShadowDialog.getLatestDialog()));
        gotIt(ShadowDialog.getLatestDialog());
        // Pressing the positive button finishes the activity, not only the dialog.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMessageGuideLeavesATipThatShowsTheSameGuideAgain() {
        // The tags are stripped from what the dialog shows, but the tip's second start passes the
        // message on with its tags intact.
        CommonGuideDialogActivity.show(app, "Find <b>Files</b> and turn it on");
        startFromLastIntent(CommonGuideDialogActivity.class);
        assertEquals("Find Files and turn it on", message(ShadowDialog.getLatestDialog()));
        // No tip exists while the dialog is up; it appears only once got-it is pressed.
        assertTrue(tips().isEmpty());

        gotIt(ShadowDialog.getLatestDialog());
        assertEquals(1, tips().size());
        // Clicking the tip removes it and starts the common guide again with the same message
        // extra.
        tips().get(0).performClick();
        assertTrue(tips().isEmpty());
        assertEquals("Find <b>Files</b> and turn it on", shadowOf(app).getNextStartedActivity()
                .getStringExtra(CommonGuideDialogActivity.INTENT_KEY_MESSAGE));
    }

    @Test
    public void theAnimatedGuideShowsItsTextsAndGotItClosesIt() {
        CommonAnimGuideEnableDialogActivity.show(app, true, "Find <b>Files</b> and enable", "Files");
        CommonAnimGuideEnableDialogActivity activity = startFromLastIntent(CommonAnimGuideEnableDialogActivity.class);
        // The first text is shown without its tags in the description, and the second is set
        // unchanged on the tap label.
        assertEquals("Find Files and enable", ((TextView) activity.findViewById(R.id.tv_desc)).getText().toString());
        assertEquals("Files", ((TextView) activity.findViewById(R.id.tv_tap_two)).getText().toString());
        // Visible here with the boolean passed to show as true.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_icon).getVisibility());
        activity.findViewById(R.id.btn_got_it).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withIndicatorParamsTheAnimatedGuideMarksTheSpotAndClosesAfterTwoSeconds() {
        // Passing layout params, here 40 by 40, changes got-it: it hides the dialog and shows the
        // indicator instead of finishing, and the screen finishes itself two seconds later.
        CommonAnimGuideEnableDialogActivity.show(app, false, "Tap", "Open", new RelativeLayout.LayoutParams(40, 40));
        CommonAnimGuideEnableDialogActivity activity = startFromLastIntent(CommonAnimGuideEnableDialogActivity.class);
        activity.findViewById(R.id.btn_got_it).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.rl_dialog).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_indicator).getVisibility());
        assertFalse(activity.isFinishing());
        // The delayed finish only runs once the looper is advanced by these two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theTapAndEnableGuideShowsItsAnimationInADialog() {
        CommonAnimGuideTapAndEnableDialogActivity.show(app, "Tap <b>Files</b>", "Files", "Allow");
        CommonAnimGuideTapAndEnableDialogActivity activity = startFromLastIntent(CommonAnimGuideTapAndEnableDialogActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Not cancelable, so only the dialog's button closes it.
        assertFalse(shadowOf(dialog).isCancelable());
        gotIt(dialog);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachAntiKilledGuideShowsItsHowToAndClosesWithIt() {
        // Each of these screens is built without an intent, so none of them needs extras to show
        // its dialog.
        for (Class<? extends Activity> guide : List.of(HuaweiAntiKilledGuideDialogActivity.class,
                MiuiAntiKilledGuideDialogActivity.class, MeizuAntiKilledGuideDialogActivity.class,
                MiuiOldAndHuaweiNewAntiKilledGuideDialogActivity.class, OnePlusAntiKilledGuideDialogActivity.class,
                OppoAntiKilledGuideDialogActivity.class, VivoAntiKilledGuideDialogActivity.class)) {
            Activity activity = Robolectric.buildActivity(guide).setup().get();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The simple name is the failure message, so a failing check names the guide it came
            // from.
            assertTrue(guide.getSimpleName(), dialog.isShowing());
            assertFalse(shadowOf(dialog).isCancelable());
            gotIt(dialog);
            assertTrue(guide.getSimpleName(), activity.isFinishing());
        }
    }
}
