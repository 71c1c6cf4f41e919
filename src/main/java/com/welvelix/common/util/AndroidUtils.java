/*
 * Static helpers over Android platform services: device state checks (lock, foreground, screen,
 * network, memory, region), package lookups and launches, audio playback and volume, vibration,
 * date and number formatting, view and window tweaks, and clickable link text. Each call asks the
 * system service, resource or proc file it needs at that moment, so results follow the current
 * device state. The one exception is the process name, which is kept in a static field after it is
 * first found. Many failures are logged through one shared logger and turned into a fallback such
 * as false, null, 0 or -1 instead of being thrown. The navigation bar size methods build on the
 * soft-bar check and the orientation helper; most other methods stand alone.
 */
package com.welvelix.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;

import com.welvelix.common.AppContext;
import com.welvelix.common.R;
import com.welvelix.common.ThLog;
import com.welvelix.common.ThinkCrashlytics;
import com.welvelix.common.model.Size;
import com.welvelix.common.util.roms.MeizuUtils;
import com.welvelix.common.util.roms.OppoUtils;
import com.welvelix.common.util.roms.VivoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Holds only static members and small nested data holders. Deprecation warnings are suppressed for
 * the whole class because several helpers call older platform APIs on the API levels that need
 * them.
 */
@SuppressWarnings("deprecation")
public class AndroidUtils {

    /**
     * Shared logger for every method here; errors caught below are reported through it rather than
     * rethrown.
     */
    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("26010B16300E12321B06082C"));

    /**
     * Marker that opens the clickable part in the single-link setTextWithLink; only the first
     * occurrence is used to place the span.
     */
    private static final String LINK_FLAG_START = "[";
    /**
     * Marker that closes the clickable part; its first occurrence ends the span.
     */
    private static final String LINK_FLAG_END = "]";

    /**
     * Process name found by getCurrentProcessName. A null value means not yet found, so a failed
     * lookup is retried on the next call.
     */
    private static String gProcessNameCache = null;

    @Deprecated
    public static boolean isPhoneUnlocked(final Context context) {
        // Same result as isDeviceUnlocked; kept so older callers still compile.
        return isDeviceUnlocked(context);
    }

    /**
     * Get the device lock status. Returns true if the keyguard is not locked, or if the
     * KeyguardManager is not available.
     */
    public static boolean isDeviceUnlocked(final Context context) {
        // A missing KeyguardManager is read as unlocked, so callers never block on a service they
        // cannot query.
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if(km == null) {
            return true;
        }
        return !km.isKeyguardLocked();
    }

    public static boolean isForeground() {
        // getMyMemoryState fills this object with the calling process's own importance, so no
        // process list has to be scanned.
        final ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        // A process that is only visible, not focused, still counts as foreground here.
        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            || myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /**
     * Writes two error-level log lines, first the Java heap as the runtime reports it, then the
     * native heap, each value formatted as a readable size.
     */
    public static void logMemoryInfo(final Context context) {
        String strTotalMemory = Formatter.formatFileSize(context.getApplicationContext(), Runtime.getRuntime().totalMemory());
        String strFreeMemory = Formatter.formatFileSize(context.getApplicationContext(), Runtime.getRuntime().freeMemory());
        String strMaxMemory = Formatter.formatFileSize(context.getApplicationContext(), Runtime.getRuntime().maxMemory());
        gDebug.e("Total Memory:" + strTotalMemory + ", Free Memory:" + strFreeMemory+ ", Max Memory:" + strMaxMemory);
        // From here the same three variables are reused for native heap free, allocated and total
        // size, in that order.
        strFreeMemory = Formatter.formatFileSize(context.getApplicationContext(), Debug.getNativeHeapFreeSize());
        strTotalMemory = Formatter.formatFileSize(context.getApplicationContext(), Debug.getNativeHeapAllocatedSize());
        strMaxMemory = Formatter.formatFileSize(context.getApplicationContext(), Debug.getNativeHeapSize());
        gDebug.e("NativeHeapFreeSize:" + strFreeMemory + ", NativeHeapAllocatedSize:" + strTotalMemory+ ", NativeHeapSize:" + strMaxMemory);
    }

    public static void showLongToast(final Context context, final String message) {
        // Must run on a thread with a Looper, usually the main thread, as Toast requires.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(final Context context, final String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void vibratePhone(final Context context, final int vibrateMS) {
        // Does nothing when the vibrator service is missing.
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator != null) {
            vibrator.vibrate(vibrateMS); // vibrate for vibrateMS milliseconds
        }
    }

    /**
     * Parses text in the pattern year.month.day.hour.minute.second, all separated by dots, in the
     * default locale and time zone, and returns epoch milliseconds. Text that does not match
     * returns 0 after the stack trace is printed.
     */
    public static long getMillisOfDate(final String formatDate) {
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state and
        // is not thread-safe.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss", Locale.getDefault());
        try {
            return formatter.parse(formatDate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }


    public static long getDateTime() {
        return System.currentTimeMillis();
    }


    public static String getFormatDate() {
        return getFormatDate(System.currentTimeMillis());
    }


    /**
     * Formats as year.month.day followed by 24-hour hours:minutes in the default time zone; a
     * fresh formatter each call keeps concurrent callers apart.
     */
    public static String getFormatDate(final long millisecond) {
        final Date date = new Date();
        date.setTime(millisecond);
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
        return formatter.format(date);
    }


    /**
     * Like getFormatDate but drops the year, giving month.day hours:minutes.
     */
    public static String getFormatDateMonthDayTime(final long millisecond) {
        final Date date = new Date();
        date.setTime(millisecond);
        final SimpleDateFormat formatter = new SimpleDateFormat("MM.dd HH:mm", Locale.getDefault());
        return formatter.format(date);
    }


    /**
     * Month and day only, separated by a slash.
     */
    public static String getFormatDateMonthDay(final long millisecond) {
        final Date date = new Date();
        date.setTime(millisecond);
        final SimpleDateFormat formatter = new SimpleDateFormat("MM/dd", Locale.getDefault());
        return formatter.format(date);
    }


    /**
     * Time of day only, as 24-hour hours:minutes.
     */
    public static String getFormatDateTime(final long millisecond) {
        final Date date = new Date();
        date.setTime(millisecond);
        final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return formatter.format(date);
    }


    /**
     * Builds one SmsMessage per PDU found in the broadcast's "pdus" extra. A null intent or one
     * without extras yields an empty array rather than null.
     */
    public static SmsMessage[] getMessagesFromSmsIntent(final Intent intent) {
        SmsMessage[] intentMsg = new SmsMessage[0];

        if (intent != null) {
            final Bundle bundle = intent.getExtras();

            if (bundle != null) {
                final Object[] pdusObj = (Object[])bundle.get("pdus");

                // The array length matches the PDU count, so each slot is filled by the loop
                // below.
                intentMsg = new SmsMessage[pdusObj.length];
                for (int i = 0; i < pdusObj.length; i++) {
                    intentMsg[i] = SmsMessage.createFromPdu((byte[])pdusObj[i]);
                }
            }
        }

        return intentMsg;
    }

    /**
     * Starts the home screen as a new task, so it works from a non-activity context.
     */
    public static void startHomeLauncher(final Context context) {
        final Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startMain);
    }

    /**
     * Returns true only when a launch intent exists and startActivity did not throw; a package
     * with no launchable activity gives false without an attempt.
     */
    public static boolean startApp(final Context context, final String packageName) {
        try {
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launcher != null) {
                // Pins the intent to the package so no other app can resolve it.
                launcher.setPackage(packageName);
                // NEW_TASK lets this start from a non-activity context; setFlags also replaces any
                // flags the launch intent already carried.
                launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launcher);
                return true;
            }

        } catch (ActivityNotFoundException ex) {
            gDebug.e(ex);
        }
        return false;
    }


    public static boolean isStringEmpty(final String strValue) {
        // Whitespace-only text counts as empty as well as null.
        return strValue == null || strValue.trim().length() <= 0;
    }

    /**
     * Treats two numbers as equal when the shorter one is a prefix of the longer. For example
     * "1234" and "123456" match, "1235" and "123456" do not. Equal lengths mean exact equality.
     * Both arguments must be non-null because their lengths are read first.
     */
    public static boolean doesPhoneNumberKeyEquals(final String numberKey1, final String numberKey2) {
        String minNumberKey = numberKey1;
        String maxNumberKey = numberKey2;

        // Swaps so that minNumberKey always holds the shorter string before the prefix test.
        if(numberKey1.length() > numberKey2.length()) {
            String temp = minNumberKey;
            minNumberKey = maxNumberKey;
            maxNumberKey = temp;
        }

        return maxNumberKey.startsWith(minNumberKey);
    }


    @SuppressWarnings("deprecation")
    public static void playResourceAudio(final Context context, final int rawResId) {
        AssetFileDescriptor afd = context.getResources().openRawResourceFd(rawResId);
        MediaPlayer mp = null;
        try {
            // MediaPlayer.create already loads the resource; reset below clears that state so the
            // player can be fed the descriptor range instead.
            mp = MediaPlayer.create(context, rawResId);

            mp.reset();
            // Plays only the resource's byte range inside the package file, given by offset and
            // declared length.
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
            // Synchronous prepare must finish before start; it blocks the calling thread while the
            // data loads.
            mp.prepare();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // Releases the native player once playback ends, so callers need not keep a
                    // reference.
                    player.release();
                }
            });
            mp.start();

            // The descriptor is closed only after start; on the failure path the catch below
            // closes it instead.
            afd.close();
        } catch(Exception ex) {
            gDebug.e(ex);
            // mp stays null when create itself threw, so the release is guarded.
            if (mp != null) {
                mp.release();
            }
            try {
                afd.close();
            } catch (IOException e) {
                gDebug.e(e);
            }
        }
    }


    public static void playAudioFromUri(final Context context, final Uri audioUri) {
        // Plays the whole clip; a duration of 0 means run to the end.
        playAudioFromUri(context, audioUri, 0);
    }


    /**
     * Plays the vibration pattern once; -1 means no repeat index. It is synchronized on the class
     * together with playAudioFromUri.
     */
    public static synchronized void startVibration(final Context context, final long[] time) {
        ((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(time,-1);
    }


    /**
     * Synchronized on the class, so concurrent callers start players one at a time. A null player
     * from create is skipped, and any exception is logged rather than thrown.
     */
    public static synchronized void playAudioFromUri(final Context context, final Uri audioUri,
                                                     final long playLastTime) {
        try {
            final MediaPlayer mediaPlayer = MediaPlayer.create(context, audioUri);

            if(mediaPlayer != null) {
                mediaPlayer.setLooping(false);
                // The completion listener is added only when no time limit is set, because a timed
                // play is released by the thread below. This keeps one player from being released
                // twice.
                if (playLastTime <= 0) {
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                        }
                    });
                }
                mediaPlayer.start();
                // When playLastTime is positive, a background thread stops and releases the player
                // after that many milliseconds. When it is 0, the player runs to its end and is
                // released on completion.
                if (playLastTime > 0) {
                    Thread thread = new Thread() {

                        @Override
                        public void run() {
                            try {
                                // If interrupted, the sleep ends early and the player is stopped
                                // sooner than asked.
                                Thread.sleep(playLastTime);
                            } catch (InterruptedException e) {
                                gDebug.e("Interrupt happend in the wait audio play");
                            }

                            // The player may already have finished before the timer ran out, so
                            // stop is called only while it is still playing.
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                            mediaPlayer.release();
                        }
                    };
                    thread.start();

                }
            }
        } catch (Exception ex) {
            gDebug.e(ex);
        }
    }

    public static boolean isNetworkAvailable(final Context context) {
        // Uses the application context so an activity context passed in is not held by the
        // service.
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // if no network is available networkInfo will be null, otherwise check if it is available
        if(connectivityManager == null) {
            return false;
        }
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Needs both an active network and that network reporting itself available; a missing
        // service also gives false.
        return networkInfo != null && networkInfo.isAvailable();
    }

    /**
     * @param context the context
     * @param pkgName such as com.android.vending
     */
    public static boolean isAppInstalled(final Context context, final String pkgName) {
        // Installation is decided by whether getPackageInfo finds the package;
        // NameNotFoundException means not installed.
        boolean installed = false;
        PackageManager pm = context.getApplicationContext().getPackageManager();
        if(pm == null) {
            return false;
        }
        try {
            pm.getPackageInfo(pkgName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static boolean isRTL(Context context) {
        // Layout direction exists only from API 17, so older devices always report left-to-right.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
            && context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
    }

    /**
     * Returns the status bar height in pixels, or 0 for a null context.
     */
    public static int getStatusBarHeight(Context context) {
        if(context == null) {
            return 0;
        }
        int statusBarHeight = 0;
        // Looks up the platform's own dimension by name; 0 means the resource is absent.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        } else {
            // Fallback of 25 dp scaled by density; for example density 3.0 gives 75 pixels.
            statusBarHeight = (int) (25 * context.getResources().getDisplayMetrics().density);
        }
        return statusBarHeight;
    }

    /**
     * True when the platform config says a soft navigation bar is shown. The Flyme, Oppo and Vivo
     * checks override that to false, and a missing config value also gives false.
     */
    public static boolean hasSoftNavigationBar(Context ctx) {
        Resources resources = ctx.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return resources.getBoolean(id) && !MeizuUtils.isFlyme() && !OppoUtils.isOppo() && !VivoUtils.isVivo();
        } else {
            return false;
        }
    }

    /**
     * Bottom navigation bar height in pixels, or 0 when there is no soft bar or the bar is not
     * taken to sit at the bottom.
     */
    public static int getNavigationBottomBarHeight(Context ctx) {
        if (!hasSoftNavigationBar(ctx)) {
            return 0;
        }
        Resources resources = ctx.getResources();
        int orientation = getScreenOrientation(ctx);
        // Devices whose smallest width is under 600 dp are treated as phones; these get 0 in
        // landscape below.
        boolean isSmartPhone = resources.getConfiguration().smallestScreenWidthDp < 600;
        if (isSmartPhone && Configuration.ORIENTATION_LANDSCAPE == orientation) {
            return 0;
        }
        // Any orientation other than portrait, including square, reads the landscape dimension.
        String key = orientation == Configuration.ORIENTATION_PORTRAIT
            ? "navigation_bar_height" : "navigation_bar_height_landscape";
        int id = resources.getIdentifier(key, "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        } else {
            return 0;
        }
    }

    /**
     * Width in pixels of a navigation bar on the side of the screen. It is non-zero only in
     * landscape, on non-tablets, with a soft bar present and the platform width dimension found.
     */
    public static int getNavigationBarSideWidth(Context ctx) {
        if (!hasSoftNavigationBar(ctx)) {
            return 0;
        }
        Resources resources = ctx.getResources();
        int orientation = getScreenOrientation(ctx);
        if (Configuration.ORIENTATION_LANDSCAPE != orientation) {
            return 0;
        }
        // Tablet status comes from the library's is_tablet boolean resource.
        boolean isTablet = AndroidUtils.isTablet(ctx);
        if (isTablet) {
            return 0;
        }
        int id = resources.getIdentifier("navigation_bar_width", "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        } else {
            return 0;
        }
    }

    public static float getMusicVolumePercentage(Context context) {
        return getVolumePercentage(context, AudioManager.STREAM_MUSIC);
    }

    public static float getNotificationVolumePercentage(Context context) {
        return getVolumePercentage(context, AudioManager.STREAM_NOTIFICATION);
    }

    /**
     * Returns the current stream volume as a fraction of its maximum, for example 7 of 15 gives
     * about 0.467. A missing AudioManager gives 0.
     */
    public static float getVolumePercentage(Context context, int audioStream) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager == null) {
            return 0f;
        }
        int maxVolume = audioManager.getStreamMaxVolume(audioStream);
        int currentVolume = audioManager.getStreamVolume(audioStream);
        // Multiplying by 1f makes this a float division instead of an integer one that would give
        // 0.
        return currentVolume * 1f / maxVolume;
    }

    /**
     * Tuning the device's sound
     *
     * @param context
     * @param percentage A float point between 0.0 ~ 1.0.
     */
    public static void tuneMusicSound(final Context context, final float percentage) {
        tuneSound(context, AudioManager.STREAM_MUSIC, percentage);
    }

    /**
     * Moves the stream volume toward percentage of its maximum one step at a time, since
     * adjustStreamVolume moves a single step per call.
     */
    private static void tuneSound(final Context context, int streamType, float percentage) {
        // Out-of-range input is clamped to 0..1 before use.
        if(percentage < 0f) {
            percentage = 0f;
        }
        if(percentage > 1f) {
            percentage = 1f;
        }
        final AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // The target is truncated. For example a maximum of 15 and 0.5 gives 7; from a current
        // volume of 10 the delta is -3, so three lower steps follow.
        final int currentVolume = (int) ((float)audioManager.getStreamMaxVolume(streamType) * percentage);
        int delta = currentVolume - audioManager.getStreamVolume(streamType);
        if (delta != 0) {
            try {
                // 1 and -1 are the platform's raise and lower directions; flag 0 shows no volume
                // UI.
                int dir = delta > 0 ? 1 : -1;
                int count = Math.abs(delta);
                for (int i = 0; i < count; ++i) {
                    audioManager.adjustStreamVolume(streamType, dir, 0);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the system brightness setting, 0..255, as a fraction; for example 128 gives about
     * 0.502. A missing setting returns -1.
     */
    public static float getScreenBrightness(Context context) {
        int screenBrightValue;
        try {
            screenBrightValue = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return -1f;
        }

        return screenBrightValue * 1f / 255;
    }

    /**
     * Returns true when dir already is a directory or mkdirs created it. It returns false for
     * null, and also when mkdirs fails, for example because a plain file already has that path.
     */
    public static boolean ensureDirectory(File dir) {
        if(dir != null && !dir.isDirectory()) {
            return dir.mkdirs();
        }
        return dir != null;
    }

    @SuppressWarnings("deprecation")
    public static int getScreenOrientation(Context context) {
        int orientation;
        if(context instanceof Activity) {
            Display defaultDisplay = ((Activity) context).getWindowManager().getDefaultDisplay();
            // Equal width and height give ORIENTATION_SQUARE, which the configuration path never
            // gives here.
            if (defaultDisplay.getWidth() == defaultDisplay.getHeight()) {
                orientation = Configuration.ORIENTATION_SQUARE;
            } else {
                if (defaultDisplay.getWidth() < defaultDisplay.getHeight()) {
                    orientation = Configuration.ORIENTATION_PORTRAIT;
                } else {
                    orientation = Configuration.ORIENTATION_LANDSCAPE;
                }
            }
        } else {
            orientation = context.getResources().getConfiguration().orientation;
        }
        return orientation;
    }

    /**
     * Note: It's current height.
     * We may have different height in both landscape or portrait mode.
     * This function will give you the current screen height in density-independent(dp) unit.
     *
     * @see Configuration#screenWidthDp
     * @see Configuration#screenHeightDp
     */
    public static float getCurrentScreenHeightInDp(Context context) {
        Configuration config = context.getResources().getConfiguration();
        if(config == null) {
            return 0f;
        }
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE
            ? Math.min(config.screenWidthDp, config.screenHeightDp)
            : config.screenHeightDp;
    }

    /**
     * Note: It's current width.
     * We may have different width in both landscape or portrait mode.
     * This function will give you the current screen width in density-independent(dp) unit.
     *
     * @see Configuration#screenWidthDp
     * @see Configuration#screenHeightDp
     */
    public static float getCurrentScreenWidthInDp(Context context) {
        Configuration config = context.getResources().getConfiguration();
        if(config == null) {
            return 0f;
        }
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE
            ? Math.max(config.screenWidthDp, config.screenHeightDp)
            : config.screenWidthDp;
    }

    public static String getAndroidId(Context context) {
        // Returns the secure-settings ANDROID_ID string as the platform provides it.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     *
     * @return the app's approximate memory limit in megabytes
     */
    public static int getMemoryClass(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getApplicationContext()
            .getSystemService(Context.ACTIVITY_SERVICE);
        // The application context is used to reach the service; no null check is made on the
        // manager.
        return activityManager.getMemoryClass();
    }

    public static boolean hasTelephony(Context context) {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        // Telephony is read from the declared system feature, not from whether a SIM is present.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean isSystemApp(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
            // Counts both preinstalled apps and preinstalled apps that were later updated as
            // system apps.
            return (ai.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            // Not installed, treat as non-system app
        }
        return false;
    }

    /**
     * Collects the packages of every activity that can handle the home intent; the set removes
     * duplicates when one package has several such activities.
     */
    public static Set<String> getLauncherApps(Context context) {
        final Set<String> launcherApps = new HashSet<String>();
        final PackageManager packageManager = context.getPackageManager();
        Intent search = new Intent(Intent.ACTION_MAIN);
        search.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> list = packageManager.queryIntentActivities(search, 0);
        for (ResolveInfo resolveInfo : list) {
            launcherApps.add(resolveInfo.activityInfo.packageName);
        }
        return launcherApps;
    }

    /**
     * Prefers the region from the telephony path, then falls back to the default locale's country
     * in upper case, which may be empty.
     */
    public static String getRegion(Context context) {
        String region = getRegionBySim(context);
        if(!TextUtils.isEmpty(region)) {
            return region;
        }

        return Locale.getDefault().getCountry().toUpperCase();
    }

    /**
     *
     * @param context
     * @return Null if it's not available.
     */
    public static String getRegionBySim(Context context) {
        //Use network region and sim region.
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Returns null when there is no telephony service, no SIM country, or no network country.
        // Only the network country is ever returned, in upper case.
        if(tm == null) {
            return null;
        }

        // An empty SIM country is taken to mean no usable SIM, so no region is reported.
        if(TextUtils.isEmpty(tm.getSimCountryIso())) {
            return null;
        }

        String networkCountryIso = tm.getNetworkCountryIso();
        if(!TextUtils.isEmpty(networkCountryIso)) {
            return networkCountryIso.toUpperCase();
        }

        return null;
    }

    /**
     * Shortens counts for display. 123456789 gives "123m", 1234567 gives "1.2m", 123456 gives
     * "123k", 12345 gives "12.3k", and 9999 or any negative value is returned unchanged.
     */
    public static String getHumanFriendlyNumber(int number) {
        String unitString;
        double value;
        // One fraction digit rounded down, with no grouping separators. The decimal mark follows
        // the default locale.
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(1);
        numberFormat.setRoundingMode(RoundingMode.FLOOR);
        numberFormat.setGroupingUsed(false);
        // At 100 million and above whole millions are shown by integer division, so no fraction
        // appears.
        if(number >= 100000000) {
            unitString = "m";
            return number / 1000000 + unitString;
        } else if(number >= 1000000) {
            value = number / 1000000.0;
            unitString = "m";
            return numberFormat.format(value) + unitString;
        } else if(number >= 100000) {
            unitString = "k";
            return number / 1000 + unitString;
        } else if(number >= 10000) {
            value = number / 1000.0;
            unitString = "k";
            return numberFormat.format(value) + unitString;
        }
        unitString = "";
        return number + unitString;
    }

    /**
     * Binary byte units. 0 gives "0", 500 gives "500 B", 1536 gives "1.5 KB" and 1048576 gives
     * "1.0 MB".
     */
    public static String getHumanFriendlyByteCount(long bytes) {
        if (bytes == 0L) {
            return "0";
        }
        if (bytes < 1024) {
            return bytes + " B";
        }
        double doubleBytes = bytes;
        // exp is the power of 1024 below bytes; for 1536 it is 1, which selects 'K' from the unit
        // letters.
        int exp = (int) (Math.log(doubleBytes) / Math.log(1024));
        String unit = "" + ("KMGTPE").charAt(exp - 1);
        // Formatted with the locale from CustomLocaleUtils, so the decimal mark follows that
        // locale.
        return String.format(CustomLocaleUtils.getLocale(), "%.1f %sB", doubleBytes / Math.pow(1024, exp),
            unit);
    }

    /**
     * Opens the default EGL display, takes the largest pbuffer width any config reports, and
     * terminates the display before returning.
     */
    public static int getMaxTextureSize(){

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        // Initialise
        int[] version = new int[2];
        egl.eglInitialize(display, version);

        int[] value = new int[1];
        // First call passes no array, only to learn how many configs exist; the second call fills
        // an array of that size.
        egl.eglGetConfigs(display, null, 0, value);
        EGLConfig[] eglConfigs = new EGLConfig[value[0]];
        egl.eglGetConfigs(display, eglConfigs, value[0], value);

        int[] textureSize = new int[1];
        int maximumTextureSize = 0;

        for (int i = 0; i < value[0]; i++) {
            // EGL_MAX_PBUFFER_WIDTH is read for each config and the largest value kept.
            egl.eglGetConfigAttrib(display, eglConfigs[i],
                EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);
            if (maximumTextureSize < textureSize[0])
                maximumTextureSize = textureSize[0];
        }

        egl.eglTerminate(display);

        // Never below 2048, even when no config reports a size.
        return Math.max(maximumTextureSize, 2048); // At least 2048
    }

    /**
     * Total RAM in bytes. From API 16 it comes from ActivityManager through the app-wide context;
     * earlier versions parse the proc meminfo file.
     */
    public static long getTotalMemory() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager am = (ActivityManager) AppContext.get().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            return mi.totalMem;
        }

        String memInfoPath = "/proc/meminfo";
        String firstLine;
        String[] lineParts;
        long totalMemory = -1;

        try {
            FileReader fileReader = new FileReader(memInfoPath);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            firstLine = bufferedReader.readLine();//meminfo

            // The first line has the form "MemTotal: N kB", so after splitting on whitespace the
            // number is part 1.
            lineParts = firstLine.split("\\s+");
            for (String num : lineParts) {
                // Each part is logged at info level with the whole first line as the tag.
                Log.i(firstLine, num + "\t");
            }

            // The value is in kilobytes; times 1024L gives bytes in long arithmetic. For example
            // 2048000 gives 2097152000.
            totalMemory = Integer.valueOf(lineParts[1]).intValue() * 1024L;//get the number,convert to byte
            bufferedReader.close();

        } catch (IOException e) {
            // Unable to read meminfo, return -1
        }
        // Stays -1 when the file cannot be read.
        return totalMemory;
    }

    public static Point getScreenSize(Context context) {
        // Size in pixels of the default display as getSize reports it.
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point;
    }

    /**
     * Get the screen width and height.
     * @param context
     * @return The width and height in dp.
     */
    public static Size getScreenSizeInDp(Context context) {
        Point point = getScreenSize(context);
        Size size = new Size();
        size.width = DensityUtils.pxToDp(context, point.x);
        size.height = DensityUtils.pxToDp(context, point.y);
        return size;
    }

    /**
     * Only views whose layout params support margins are changed; for others nothing happens.
     */
    public static void setMargins(View v, int left, int top, int right, int bottom) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            // Margins take effect only after a new layout pass, which this requests.
            v.requestLayout();
        }
    }

    /**
     * Diagonal size in inches from pixel counts and the reported dpi. For example 1080 by 2340
     * pixels at 420 dpi on both axes gives about 2.57 and 5.57 inches and returns 6.1.
     */
    public static double getScreenInches(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // x、y 分别是屏幕宽度和高度的英寸数
        double x = metrics.widthPixels / metrics.xdpi;
        double y = metrics.heightPixels / metrics.ydpi;
        // 对角线长度
        double diagonalInches = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        // 取一位小数
        return Math.round(diagonalInches * 10) / 10.0;
    }

    private static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * @see Build.VERSION_CODES#LOLLIPOP
     */
    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static void setBackgroundCompat(View view, Drawable drawable) {
        // setBackground exists from API 16; older versions use the deprecated setter with the same
        // effect.
        if(hasJellyBean()) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Set the color of the status bar of {@code window} to {@code color}.
     *
     * <p>This will only have an effect on Android {@link Build.VERSION_CODES#LOLLIPOP Lollipop} and forward.
     */
    public static void setStatusBarColorCompat(Window window, int color) {
        if(hasLollipop()) {
            // Older versions silently do nothing.
            window.setStatusBarColor(color);
        }
    }

    /**
     * Removes the global layout listener, using the API available on the running platform.
     */
    public static void removeOnGlobalLayoutListenerCompat(View view, ViewTreeObserver.OnGlobalLayoutListener victim) {
        // The renamed removal method exists from API 16; earlier versions use the old name.
        if(hasJellyBean()) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(victim);
        } else {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(victim);
        }
    }

    /**
     * @see Build#RADIO
     * @see Build#SERIAL
     * @see Build#BOOTLOADER
     */
    public static String getSystemProperty(final String key) {
        //ro.product.cpu.abi
        //ro.mediatek.chip_ver
        //ro.mediatek.chip_hw
        String value = null;
        // SystemProperties is a hidden platform class, so it is reached by reflection; any failure
        // is logged and null is returned.
        try {
            value = (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class)
                    .invoke(null, key);
        } catch (Exception e) {
            gDebug.e(e);
        }
        return value;
    }

    /**
     *
     * @return the package name of an app that installed yours.
     */
    public static String getAppInstaller(Context context) {
        // Installer package name as the package manager reports it; it may be null when the
        // installer is not recorded.
        String installer = context.getPackageManager()
                .getInstallerPackageName(context.getPackageName());
        gDebug.d("app installer: " + installer);
        return installer;
    }

    /**
     * @return The process name, or null if it cannot be determined.
     */
    public static String getCurrentProcessName(Context context) {
        // A cached name is returned at once, so the proc file and process list are read only until
        // a name is found.
        if(gProcessNameCache != null) {
            return gProcessNameCache;
        }

        String processName = null;
        BufferedReader cmdlineReader = null;
        try {
            int pid = android.os.Process.myPid();
            // ISO-8859-1 maps each byte to one char, so bytes are copied without decoding errors.
            cmdlineReader = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/proc/" + pid + "/cmdline"), "iso-8859-1"));
            int c;
            StringBuilder processNameSB = new StringBuilder();
            // The name ends at the first NUL, which read returns as 0, or at end of stream (-1);
            // any later arguments are not read.
            while ((c = cmdlineReader.read()) > 0) {
                processNameSB.append((char) c);
            }
            processName = processNameSB.toString();
        } catch (IOException e) {
            gDebug.e(e);
        } finally {
            // The reader is closed on both paths, including when the file cannot be opened and the
            // reader is still null.
            IOUtils.closeQuietly(cmdlineReader);
        }

        // An empty or failed read falls back to matching this process id in the running-process
        // list.
        if(TextUtils.isEmpty(processName)) {
            gDebug.w("Fail to get process name by /proc/{pid}/cmdline, fallback to list all process mode!");
            int myPid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if(manager != null) {
                List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
                if(processes != null) {
                    for (ActivityManager.RunningAppProcessInfo process : processes) {
                        // If several entries share the id, the last one wins.
                        if (process.pid == myPid) {
                            processName = process.processName;
                        }
                    }
                }
            }
        }
        // A null result is stored too; since the cache check above tests for non-null, a later
        // call retries the lookup.
        gProcessNameCache = processName;
        return processName;
    }

    public static boolean hasDialer(Context context) {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        if(packageManager != null) {
            // Checks the same telephony feature as hasTelephony, but a null package manager gives
            // false.
            return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        } else {
            return false;
        }
    }

    /**
     * @see PowerManager#isScreenOn()
     */
    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if(pm == null) {
            gDebug.e("PowerManager is null, return true as default");
            return true;
        }

        // isInteractive replaced isScreenOn in API 20; both report whether the device is awake for
        // use.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return pm.isScreenOn();
        } else {
            return pm.isInteractive();
        }
    }

    /**
     * Get inotify max watch limitations on devices.
     */
    public static int getINotifyMaxUserWatches() {
        // Returns the kernel's inotify watch limit, or 8192 when the value cannot be read or
        // parsed.
        int max;
        try {
            File maxWatchesFile = new File("/proc/sys/fs/inotify/max_user_watches");
            String maxWatchesString = getStringFromFile(maxWatchesFile);
            max = Integer.parseInt(maxWatchesString);
        } catch (Exception e) {
            gDebug.e(e);
            max = 8 * 1024;
        }
        return max;
    }

    /**
     * Joins every line with no separator between them, so line breaks are lost; fine for the
     * one-line proc value read here.
     */
    private static String convertStreamToString(java.io.InputStream is)
            throws Exception {
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    /**
     * The stream is closed only when reading succeeds.
     */
    private static String getStringFromFile(java.io.File file) throws Exception {
        java.io.FileInputStream input = new java.io.FileInputStream(file);
        String string = convertStreamToString(input);
        input.close();
        return string;
    }

    public static boolean isInstalledFromGooglePlay(Context context) {
        try {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // Matches the Play Store package name case-insensitively; any exception is logged,
            // reported to the crash reporter, and gives false.
            return (installer != null && "com.android.vending".equalsIgnoreCase(installer));
        } catch (Exception e) {
            gDebug.e(e);
            ThinkCrashlytics.getInstance().logException(e);
        }
        return false;
    }

    /**
     * Builds a flag emoji from a two-letter country code by moving each letter into the regional
     * indicator range. For example "us" is upper-cased to "US"; 'U' becomes 0x1F1FA and 'S'
     * becomes 0x1F1F8. Null or empty input gives null, and at least two characters are needed.
     */
    public static String countryCodeToEmoji(String countryCode) {
        if(TextUtils.isEmpty(countryCode)) {
            return null;
        }

        countryCode = countryCode.toUpperCase();

        // 0x41 is Letter A
        // 0x1F1E6 is Regional Indicator Symbol Letter A
        // Example :
        // County Code FR ==> 🇫🇷
        // D83C + DDEB
        // FLAG UNICODE : U+1F1EB U+1F1F7
        int firstLetter = Character.codePointAt(countryCode, 0) - 0x41 + 0x1F1E6;
        int secondLetter = Character.codePointAt(countryCode, 1) - 0x41 + 0x1F1E6;

        // Each code point lies above the basic plane, so toChars returns a surrogate pair for each
        // letter.
        return new String(Character.toChars(firstLetter)) + new String(Character.toChars(secondLetter));
    }

    /**
     * Plain holder for the label, version and package name read from an APK file.
     */
    public static class AppData {
        public String appName;
        public String versionName;
        public String packageName;
        public int versionCode;
    }

    @Nullable
    public static AppData getAppDataFromApk(PackageManager pm, final File file) {
        final String APKFilePath = file.getAbsolutePath();
        PackageInfo info = pm.getPackageArchiveInfo(APKFilePath, 0);
        if(info == null) {
            return null;
        }

        // Pointing both source paths at the archive lets loadLabel read the label from the APK's
        // own resources, not from an installed copy.
        info.applicationInfo.sourceDir = APKFilePath;
        info.applicationInfo.publicSourceDir = APKFilePath;

        AppData appData = new AppData();
        appData.appName = info.applicationInfo.loadLabel(pm).toString();
        appData.versionName = info.versionName;
        appData.packageName = info.packageName;
        appData.versionCode = info.versionCode;
        return appData;
    }

    /**
     * Returns the icon stored in an APK file, or null when the file cannot be parsed.
     */
    public static Drawable getAppIconFromApk(PackageManager pm, final File file) {
        final String APKFilePath = file.getAbsolutePath();

        PackageInfo info = pm.getPackageArchiveInfo(APKFilePath, 0);
        if(info == null) {
            return null;
        }

        // The source paths must point at the archive so loadIcon can read resources from it.
        info.applicationInfo.sourceDir = APKFilePath;
        info.applicationInfo.publicSourceDir = APKFilePath;

        return info.applicationInfo.loadIcon(pm);
    }

    /**
     * Sends the URL as plain text to the Facebook app only. It returns false when that app cannot
     * take the intent, for example when it is not installed.
     */
    public static boolean shareUrlToFB(Activity activity, final String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);

        intent.setPackage("com.facebook.katana");
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception ex) {
            gDebug.e(ex);
        }
        return false;
    }

    /**
     * Shows longText with the first bracketed part made clickable and the brackets removed. For
     * "Read [terms] now", '[' is at 5 and ']' at 11, so end is 10; after the brackets go, "terms"
     * sits at 5..10 in "Read terms now". Text with no valid bracket pair is shown as is.
     */
    public static void setTextWithLink(final Context context, final TextView textView, final String longText, final int textColor, final View.OnClickListener onLinkClickListener) {
        int start = longText.indexOf(LINK_FLAG_START);
        // One is subtracted because removing the opening bracket shifts the link text left by one
        // position.
        int end = longText.indexOf(LINK_FLAG_END) - 1;
        if(start < 0 ||end <= start) {
            textView.setText(longText);
            return;
        }

        // Every bracket is removed, but only the first pair places the span.
        String rawLongText = longText.replace(LINK_FLAG_START, "").replace(LINK_FLAG_END, "");
        final SpannableString spannableString = new SpannableString(rawLongText);
        final ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (onLinkClickListener != null) {
                    onLinkClickListener.onClick(view);
                }
                // remove the text selection
                Selection.setSelection(spannableString, 0);
            }

            @Override
            public void updateDrawState(final TextPaint drawState) {
                super.updateDrawState(drawState);
                // Link text is drawn in textColor; the default underline from the base class
                // stays.
                drawState.setColor(textColor);
            }
        };

        spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // LinkMovementMethod is what passes taps on to the ClickableSpan; without it the link
        // never fires.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString);
        // Transparent highlight hides the colored flash on tap.
        textView.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Pairs a piece of link text with the listener to run when it is tapped.
     */
    public static class TextAndClickListener {
        public String linkText;
        public View.OnClickListener onLinkClickListener;
        public TextAndClickListener(String linkText, View.OnClickListener onLinkClickListener) {
            this.linkText = linkText;
            this.onLinkClickListener = onLinkClickListener;
        }
    }

    /**
     * Makes each listed piece of text clickable where it first appears in longText; the text
     * itself is not changed.
     */
    public static void setTextWithLink(final Context context, final TextView textView, final String longText, final int textColor, List<TextAndClickListener> textAndClickListenerList) {
        final SpannableString spannableString = new SpannableString(longText);

        for (final TextAndClickListener textAndClickListener : textAndClickListenerList) {
            String linkText = textAndClickListener.linkText;
            int start = longText.indexOf(linkText);
            int end = start + linkText.length();
            // Missing text gives -1, and empty text gives a zero-length range; both are skipped.
            if (start < 0 || end <= start) {
                continue;
            }

            final ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if (textAndClickListener.onLinkClickListener != null) {
                        textAndClickListener.onLinkClickListener.onClick(view);
                    }
                    // remove the text selection
                    Selection.setSelection(spannableString, 0);
                }

                @Override
                public void updateDrawState(final TextPaint drawState) {
                    super.updateDrawState(drawState);
                    drawState.setColor(textColor);
                }
            };

            // Each listener gets its own span, so overlapping or repeated link texts link only
            // their first occurrence.
            spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        }

        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString);
        textView.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Open an app with action and extra when receiver app exists.
     */
    public static void openApp(Context context, String packageName, String action, Bundle data) {
        // Starts the package's launch activity, adding the given extras and replacing its action
        // when one is given. A null context, a missing launch intent or a failed start only logs.
        if(context == null) {
            return;
        }

        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if(intent != null) {
            if(data != null) {
                intent.putExtras(data);
            }
            if(!TextUtils.isEmpty(action)) {
                intent.setAction(action);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                gDebug.e(e);
            }
        } else {
            String msg = "Failed to get getLaunchIntentForPackage from packageName: " + packageName;
            gDebug.e(msg);
        }
    }

    public static void openApp(Context context, String packageName) {
        openApp(context, packageName, null, null);
    }

    /**
     * Plain holder for an installed package's version code and name.
     */
    public static class VersionInfo {
        public int versionCode;
        public String versionName;
    }

    /**
     * Returns null when the package is not installed.
     */
    public static VersionInfo getVersionCode(Context context, String packageName) {
        VersionInfo versionInfo = null;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, 0);
            versionInfo = new VersionInfo();
            versionInfo.versionCode = packageInfo.versionCode;
            versionInfo.versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            gDebug.e(e);
        }
        return versionInfo;
    }

    /**
     * Returns a bitmap for the drawable, or null for null input. A bitmap-backed drawable returns
     * its own bitmap; anything else is drawn onto a new one.
     */
    public static Bitmap drawableToBitmap(Drawable drawable){
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, which createBitmap rejects, so at
        // least one pixel is used.
        int width=  Math.max(1, drawable.getIntrinsicWidth());
        int height=  Math.max(1, drawable.getIntrinsicHeight());
        // Opaque drawables use RGB_565 with no alpha; anything that may be transparent keeps
        // ARGB_8888 so transparency is not lost.
        Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before drawing, or the drawable may draw nothing.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns the installed app's label, or null when the package is unknown.
     */
    public static String getAppName(Context context, String pkgUniqueIdentifier) {
        String appName = null;
        final PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(pkgUniqueIdentifier, 0);
            appName = pm.getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
            gDebug.w(e);
        }
        return appName;
    }

    /**
     * Returns the installed app's icon, or null when the package is unknown.
     */
    public static Drawable getAppIcon(Context context, String pkgUniqueIdentifier) {
        final PackageManager pm = context.getPackageManager();
        Drawable icon = null;

        try {
            PackageInfo packageInfo = pm.getPackageInfo(pkgUniqueIdentifier, 0);
            icon = packageInfo.applicationInfo.loadIcon(pm);
        } catch (Exception e) {
            gDebug.w(e);
        }
        return icon;
    }

    /**
     *  Get the Android standard uri which can share with other apps.
     *  Compat with Android 7.0
     */
    public static Uri getFileUri(Context context, File file) {
        // From API 24 a content URI is used, since a file URI passed to another app there raises
        // an exception.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getFileUri(context, file, true);
        } else {
            return getFileUri(context, file, false);
        }
    }

    /**
     * Get the Android standard uri which can share with other apps.
     * Compat with Android 7.0
     *
     * @param enableFileUriExposureRestrict
     *  Whether to use a FileProvider uri instead of a file uri on Android 7.0 and above.
     */
    public static Uri getFileUri(Context context, File file, boolean enableFileUriExposureRestrict) {
        // Null file gives null.
        if(file == null) {
            return null;
        } else {
            Uri uri;
            if(enableFileUriExposureRestrict && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority is the package name plus ".core.fileProvider" and must match a
                // provider declared in the manifest. The file must lie under one of its configured
                // paths, or getUriForFile throws.
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".core.fileProvider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            return uri;
        }
    }

    /**
     * Reads the secure setting that lists enabled notification listeners and checks for the
     * package name as a substring of its whole value. An unreadable setting gives false.
     */
    public static boolean isAppBindNotificationGranted(Context context) {
        final String packageName = context.getPackageName();
        final String enabledApps = Settings.Secure.getString(context.getContentResolver(),
            "enabled_notification_listeners");
        boolean granted = false;
        if(enabledApps != null) {
            granted = enabledApps.contains(packageName);
        } else {
            gDebug.d("Failed to get enabled_notification_listeners");
        }
        return granted;
    }

    public static boolean isTablet(Context context) {
        // The is_tablet boolean resource lets the result vary with resource qualifiers.
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * @param isDark The text color of status bar. If you set it false, the
     *               status bar text color will be light (white).
     */
    public static void setStatusBarTextColor(Window window, boolean isDark) {
        // The light status bar flag, which makes status bar icons dark, exists from API 23;
        // earlier versions are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            int ui = decorView.getSystemUiVisibility();
            if (isDark) {
                // Setting the flag requests dark status bar content; clearing it below returns to
                // light content while other UI flags stay as they are.
                ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(ui);
        }
    }

    /**
     * An explicit app-wide night mode setting decides first; any other mode, such as following the
     * system, falls back to the activity's current configuration.
     */
    public static boolean isDarkMode(Activity activity){
        int currentTheme = AppCompatDelegate.getDefaultNightMode();

        if (currentTheme == AppCompatDelegate.MODE_NIGHT_NO) {
            return false;
        } else if (currentTheme == AppCompatDelegate.MODE_NIGHT_YES) {
            return true;
        } else {
            int nightModeFlags = activity.getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK;
            return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
        }
    }

    public static void setShowWhenLocked(Activity activity){
        // The window flag is added on every version; from API 27 the activity method is called as
        // well.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
            activity.setShowWhenLocked(true);
        }else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    /**
     * Hide the navigation bar of the activity window in immersive mode
     */
    public static void hideNavigationBar(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // OR keeps the flags already set; the immersive flag keeps the bar hidden while the user
        // interacts, until they swipe it back.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }
}
