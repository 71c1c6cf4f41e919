/*
 * Applies window and orientation settings at fixed points of an activity's creation: the no-title
 * feature before onCreate and the orientation after it. Tablets get an unspecified orientation;
 * phones are locked to portrait only when asked.
 */
package com.welvelix.common.ui.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.Log;
import android.view.Window;

import com.welvelix.common.util.AndroidUtils;

public class ThemeActivityDelegate {
    public void onPreCreate(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void onPostCreate(Activity activity, boolean forcePortraitInPhones) {
        try {
            if (AndroidUtils.isTablet(activity)) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                if (forcePortraitInPhones) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        } catch (IllegalStateException e) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                Log.w("ThemeActivityDelegate", "Just try catch that for Android 8.0, the activity " +
                        "with transparent background cannot set orientation.");
                Log.w("ThemeActivityDelegate", e);
            } else {
                throw e;
            }
        }
    }

    public void onSetTheme(Activity activity) {
    }
}
