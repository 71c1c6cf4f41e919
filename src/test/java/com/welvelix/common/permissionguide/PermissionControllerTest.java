/*
 * Checks that the permission controller chooses its guide screens by the device's ROM, under
 * Robolectric with a faked maker and faked system properties. The controller caches its ROM util
 * in a static field, so the field is cleared before and after each test and on every rom(...)
 * call; otherwise the first ROM seen would decide every later tap. tap(...) asks the controller
 * for the item of one permission type, clicks it on a plain host activity, runs the main looper
 * for two seconds and returns the most recent screen started, whose class name the tests compare
 * with the expected guide.
 */
package com.welvelix.common.permissionguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import com.welvelix.common.permissionguide.activity.CommonAnimGuideEnableDialogActivity;
import com.welvelix.common.permissionguide.activity.CommonGuideDialogActivity;
import com.welvelix.common.permissionguide.activity.MeizuAntiKilledGuideDialogActivity;
import com.welvelix.common.permissionguide.activity.MiuiAntiKilledGuideDialogActivity;
import com.welvelix.common.permissionguide.activity.MiuiOldAndHuaweiNewAntiKilledGuideDialogActivity;
import com.welvelix.common.permissionguide.activity.OnePlusAntiKilledGuideDialogActivity;
import com.welvelix.common.permissionguide.activity.OppoAntiKilledGuideDialogActivity;
import com.welvelix.common.permissionguide.activity.VivoAntiKilledGuideDialogActivity;
import com.welvelix.common.permissionguide.model.PermissionItem;
import com.welvelix.common.permissionguide.model.PermissionType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionControllerTest {

    /**
     * Built fresh for each test; items start their screens from it, so tap reads the
     * started-screen queue of this activity.
     */
    private Activity host;

    @Before
    public void setUp() {
        // Cleared before the host exists, so the first tap of a test picks its util from the
        // default Robolectric build and not from a ROM that an earlier test set.
        forgetTheRom();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The field is static, so without this reset the last ROM chosen in one test would still be
     * cached when the next test starts.
     */
    @After
    public void forgetTheRom() {
        // The controller picks the ROM's util once per process
        ReflectionHelpers.setStaticField(PermissionController.class, "gPermissionUtil", null);
    }

    /** Sets the device's maker and the MIUI and EMUI version properties, as the ROM checks read them. */
    private static void rom(String manufacturer, String miuiVersion, String emuiVersion) {
        // Dropping the cached util first makes the next getPermissionItems call pick a util from
        // the new maker and properties instead of keeping the previous one.
        ReflectionHelpers.setStaticField(PermissionController.class, "gPermissionUtil", null);
        ShadowBuild.setManufacturer(manufacturer);
        ShadowSystemProperties.override("ro.miui.ui.version.name", miuiVersion);
        ShadowSystemProperties.override("ro.build.version.emui", emuiVersion);
    }

    /** Taps the item of this type, as the guide list does, and returns the last screen started, or null. */
    private Intent tap(int type) {
        // Only the first item is clicked; an empty list means no item for this type on the current
        // ROM, and tap then reports null, just as it does when the click starts nothing.
        List<PermissionItem> items = PermissionController.getInstance().getPermissionItems(Collections.singletonList(type));
        if (items.isEmpty()) {
            return null;
        }
        items.get(0).handleClick(host);
        // Two seconds of main-looper time let starts that the click posts with a delay run before
        // the queue is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Robolectric hands back the most recently started intent first, so this is the screen
        // that opened last.
        Intent last = shadowOf(host).getNextStartedActivity();
        // Draining the queue keeps these earlier intents from being returned by the next tap in
        // the same test.
        while (shadowOf(host).getNextStartedActivity() != null) {
            // the settings screens started before the guide
        }
        return last;
    }

    private static String screen(Intent intent) {
        // A null intent passes through, so a test can assert that nothing was started without a
        // NullPointerException.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void theAntiKilledGuideFollowsTheRom() {
        // No rom(...) call has run yet, so the default build is in effect and the anti-killed item
        // opens no guide.
        assertNull(tap(PermissionType.ANTI_KILLED));
        // Because rom(...) clears the cache each time, one test can go through several makers in a
        // row, and each tap sees only the maker set just before it.
        rom("Meizu", "", "");
        assertEquals(MeizuAntiKilledGuideDialogActivity.class.getName(), screen(tap(PermissionType.ANTI_KILLED)));
        rom("Xiaomi", "V12", "");
        assertEquals(MiuiAntiKilledGuideDialogActivity.class.getName(), screen(tap(PermissionType.ANTI_KILLED)));
        rom("HUAWEI", "", "EmotionUI_9.1.0");
        assertEquals(MiuiOldAndHuaweiNewAntiKilledGuideDialogActivity.class.getName(), screen(tap(PermissionType.ANTI_KILLED)));
        rom("OPPO", "", "");
        assertEquals(OppoAntiKilledGuideDialogActivity.class.getName(), screen(tap(PermissionType.ANTI_KILLED)));
        rom("vivo", "", "");
        assertEquals(VivoAntiKilledGuideDialogActivity.class.getName(), screen(tap(PermissionType.ANTI_KILLED)));
        rom("OnePlus", "", "");
        assertEquals(OnePlusAntiKilledGuideDialogActivity.class.getName(), screen(tap(PermissionType.ANTI_KILLED)));
    }

    @Test
    public void theFloatWindowGuideFollowsTheRom() {
        Intent guide = tap(PermissionType.FLOAT_WINDOW);
        assertEquals(CommonGuideDialogActivity.class.getName(), screen(guide));
        // The text code travels as an int extra; the -1 default makes a missing extra fail the
        // check instead of matching by chance.
        assertEquals(CommonGuideDialogActivity.SAY_WHAT_SINGLE_OPTION_ENABLE, guide.getIntExtra(CommonGuideDialogActivity.INTENT_KEY_SAY_WHAT, -1));

        rom("HUAWEI", "", "EmotionUI_9.1.0");
        // On this ROM the same item opens the animated guide rather than the common one.
        assertEquals(CommonAnimGuideEnableDialogActivity.class.getName(), screen(tap(PermissionType.FLOAT_WINDOW)));
    }

    @Test
    public void oppoStartsTheBlackBackgroundGuideByItsNameAndItOpensTheCommonGuide() {
        rom("OPPO", "", "");
        Intent guide = tap(PermissionType.FLOAT_WINDOW);
        // The intent names the screen by a string constant, not by the common guide's class, so
        // the class name read from it is that constant.
        assertEquals(CommonGuideDialogActivity.BLACK_BACKGROUND_ACTIVITY, screen(guide));

        // The manifest's alias leads to the common guide
        ResolveInfo resolved = host.getPackageManager().resolveActivity(guide, 0);
        // The alias's target is the common guide, which is why the same intent can build
        // CommonGuideDialogActivity below.
        assertEquals(CommonGuideDialogActivity.class.getName(), resolved.activityInfo.targetActivity);
        Robolectric.buildActivity(CommonGuideDialogActivity.class, guide).setup();
        String appName = PermissionController.getInstance().getPermissionConfigCallback().getAppName();
        // The expected text is the resource formatted with the app name, with everything between
        // angle brackets removed, since the dialog's TextView holds the message without its tags.
        assertEquals(host.getString(R.string.dialog_msg_find_and_enable, appName).replaceAll("<[^>]*>", ""),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(com.welvelix.common.ui.R.id.tv_message)).getText().toString());
    }

    @Test
    public void aTappedItemCountsAsCheckedUntilTheStatusIsCleaned() {
        rom("OPPO", "", "");
        // Taken straight from the controller instead of through tap, since only the checked state
        // matters here.
        PermissionItem antiKilled = PermissionController.getInstance()
                .getPermissionItems(Collections.singletonList(PermissionType.ANTI_KILLED)).get(0);
        // Whether the app is locked in the recent tasks cannot be read: only a tap counts
        assertFalse(PermissionUtil.isPermissionGrantedOrChecked(host, antiKilled));
        antiKilled.handleClick(host);
        assertTrue(PermissionUtil.isPermissionGrantedOrChecked(host, antiKilled));
        // Cleaning resets the tap, so the same item reads as not checked again.
        PermissionController.getInstance().cleanPermissionsCheckedStatus(host);
        assertFalse(PermissionUtil.isPermissionGrantedOrChecked(host, antiKilled));
    }
}
