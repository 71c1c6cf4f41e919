/*
 * Decides whether to offer an app update from a JSON entry in the app's remote config, and carries
 * the user through it. checkNewVersion first looks for an apk that an earlier background download
 * left on disk, and otherwise runs a throttled check. checkUpdateByClick and
 * checkUpdateByPushNotification refresh the remote config first, then show a dialog or a
 * notification. The parsed JSON becomes a Parcelable VersionInfo that is handed to the dialog
 * fragment or activity and to the download services, whose callbacks (positive button, skip,
 * download complete, cancelled or failed) come back here. State shared between calls lives in a
 * ConfigProxy store (skipped version, last check time, background-downloaded apk record) and in a
 * static in-progress download flag, and init must run before the check and callback methods, which
 * throw IllegalStateException otherwise.
 */
package com.welvelix.common.appupdate;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.welvelix.common.ConfigProxy;
import com.welvelix.common.ThLog;
import com.welvelix.common.remoteconfig.AppRemoteConfigController;
import com.welvelix.common.remoteconfig.RemoteConfigKey;
import com.welvelix.common.remoteconfig.ThJSONArray;
import com.welvelix.common.remoteconfig.ThJSONObject;
import com.welvelix.common.ui.MarketHost;
import com.welvelix.common.util.AndroidUtils;
import com.welvelix.common.util.CustomLocaleUtils;
import com.welvelix.common.util.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * Lazily created singleton. Instance methods read the version and UI hooks from mInitParamCallback
 * and persist state through mConfigProxy.
 */
public class UpdateController {

    private final static ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("321F0B052B023508011B16300B1A021D"));

    /**
     * Name handed to ConfigProxy for the store holding every CFG_KEY_* value below.
     */
    private static final String CONFIG_FILE_NAME = "UpdateController";

    /**
     * Used both as the notification channel id and as its user-visible name in
     * createUpdateChannel, and as the channel passed to the notification builder.
     */
    private static final String NOTIFICATION_CHANNEL_UPDATE = "update_channel";

    /**
     * Values of the remote LatestVersionFrequencyMode field, compared case-insensitively in
     * check(). Daily throttles checks to one per day. Launch, and any value other than these two,
     * checks on every call.
     */
    public interface FrequencyMode {
        String Daily = "Daily";
        String Launch = "Launch";
    }

    /**
     * Values of LatestVersionUnskippableMode. ForceUpdate only takes effect in isForceUpdate when
     * minSkippableVersionCode is positive and the running version is below it. ShowNextTime is the
     * default when the field is missing.
     */
    public interface UnSkippableMode {
        String ShowNextTime = "ShowNextTime";
        String ForceUpdate = "ForceUpdate";
    }

    /**
     * How the positive button applies an update. OpenUrl opens a link or the market,
     * DownloadForeground downloads through a service and then launches the installer, and
     * DownloadBackground installs an apk that was already downloaded silently.
     */
    public enum UpdateMode {
        OpenUrl("OpenUrl"),
        DownloadForeground("DownloadForeground"),
        DownloadBackground("DownloadBackground");

        /**
         * Matched case-insensitively against the remote string in getLatestVersion. name(), not
         * this value, is what goes into a Parcel.
         */
        private String mName;

        UpdateMode(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * Snapshot of one remote update entry plus local state (apkFilePath). It is passed as a
     * Parcelable extra or argument to the dialog screens and download services, so its field order
     * in writeToParcel and the Parcel constructor must stay in step.
     */
    public static class VersionInfo implements Parcelable {
        public long versionCode;
        public String versionName;
        public String[] descriptions;

        /**
         * Never left null by getLatestVersion, which falls back to OpenUrl. It may still be null
         * after a Parcel round trip if it was null when written.
         */
        public UpdateMode updateMode;
        /**
         * Lowest installed version code that may still skip this update. isVersionSkippable
         * compares the running version against it.
         */
        public long minSkippableVersionCode = 0;

        // Only available for UpdateMode.OpenUrl
        public String openUrl;

        /**
         * Source of the apk for the download modes. Its file name also names the local file, and
         * MD5 must be non-empty for a foreground download to start.
         */
        public String downloadUrl;
        public String MD5;

        /**
         * Local target or result path. It is set by buildDownloadFilePath before a download
         * starts, or from the stored record when a background-downloaded apk is offered.
         */
        public String apkFilePath;

        public String title;
        public String imageUrl;

        /**
         * Holds one of the UnSkippableMode strings as received from the remote config, so it may
         * differ in case.
         */
        public String unskippableMode;

        /**
         * Holds a FrequencyMode string, defaulting to Daily when the remote field is missing.
         */
        public String frequencyMode;
        /**
         * Compared with Build.VERSION.SDK_INT, so it holds a platform API level. A value of 0 lets
         * every device through.
         */
        public long minAndroidVersionCode;

        /**
         * Read from a yes/no remote field. It is carried through the Parcel for the dialog screens
         * to use.
         */
        public boolean backKeyExitEnabled;

        /**
         * Passed to MarketHost when opening a market link or page from the positive button.
         */
        public boolean googlePlayFirst;

        public VersionInfo() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The field order here defines the wire format. The Parcel constructor reads the same
         * sequence, so a field added here must be added there at the same position.
         */
        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeLong(versionCode);
            parcel.writeString(versionName);
            parcel.writeStringArray(descriptions);
            // The enum is written by its constant name so that UpdateMode.valueOf can restore it.
            // Null is written as a null string, which the reader skips.
            parcel.writeString(updateMode == null ? null : updateMode.name());
            parcel.writeLong(minSkippableVersionCode);
            parcel.writeString(openUrl);
            parcel.writeString(downloadUrl);
            parcel.writeString(MD5);
            parcel.writeString(apkFilePath);
            parcel.writeString(title);
            parcel.writeString(imageUrl);
            parcel.writeString(unskippableMode);
            parcel.writeString(frequencyMode);
            parcel.writeLong(minAndroidVersionCode);
            parcel.writeInt(backKeyExitEnabled ? 1 : 0);
            parcel.writeInt(googlePlayFirst ? 1 : 0);
        }

        /**
         * Reads values in exactly the order writeToParcel wrote them. A mismatch would shift every
         * later field.
         */
        public VersionInfo(Parcel in) {
            versionCode = in.readLong();
            versionName = in.readString();
            descriptions = in.createStringArray();

            String updateModeName = in.readString();
            if (updateModeName != null) {
                updateMode = UpdateMode.valueOf(updateModeName);
            }

            minSkippableVersionCode = in.readLong();
            openUrl = in.readString();
            downloadUrl = in.readString();
            MD5 = in.readString();
            apkFilePath = in.readString();
            title = in.readString();
            imageUrl = in.readString();
            unskippableMode = in.readString();
            frequencyMode = in.readString();
            minAndroidVersionCode = in.readLong();
            // Booleans travel as ints, 1 for true and 0 for false, because each flag is written
            // with writeInt.
            backKeyExitEnabled = in.readInt() == 1;
            googlePlayFirst = in.readInt() == 1;
        }

        /**
         * Required by the Parcelable contract so the dialog activity and services can rebuild
         * VersionInfo from an Intent extra.
         */
        public static final Creator<VersionInfo> CREATOR
                = new Creator<VersionInfo>() {
            public VersionInfo createFromParcel(Parcel in) {
                return new VersionInfo(in);
            }

            public VersionInfo[] newArray(int size) {
                return new VersionInfo[size];
            }
        };

        @Override
        public String toString() {
            return "VersionInfo{" +
                    "versionCode=" + versionCode +
                    ", versionName='" + versionName + '\'' +
                    ", descriptions=" + Arrays.toString(descriptions) +
                    ", updateMode=" + updateMode +
                    ", minSkippableVersionCode=" + minSkippableVersionCode +
                    ", openUrl='" + openUrl + '\'' +
                    ", downloadUrl='" + downloadUrl + '\'' +
                    ", MD5='" + MD5 + '\'' +
                    ", apkFilePath='" + apkFilePath + '\'' +
                    ", title='" + title + '\'' +
                    ", unskippableMode='" + unskippableMode + '\'' +
                    ", imageUrl='" + imageUrl + '\'' +
                    ", frequencyMode='" + frequencyMode + '\'' +
                    ", minAndroidVersionCode=" + minAndroidVersionCode +
                    ", backKeyExitEnabled=" + backKeyExitEnabled +
                    ", googlePlayFirst=" + googlePlayFirst +
                    '}';
        }
    }

    /**
     * Host-supplied hooks. getVersionCode is the running version used in every comparison, and the
     * notification and image methods are used for push notifications and the dialog image.
     */
    public interface UpdateInitParamCallback {
        String getAppName();

        int getNotificationIconResId();

        int getNotificationIconBgColor();

        int getVersionCode();

        boolean isInChinaMainLand();

        void loadImage(String imageUrl, ImageView imageView);

        void preloadImage(String imageUrl);
    }

    /**
     * Record of an apk finished by a background download. onDownloadApkComplete writes these keys,
     * checkBackgroundDownloadedApk and doCheck read them, and resetUpdateInfo clears them.
     */
    private static final String CFG_KEY_DOWNLOADED_APK_VERSION_CODE = "DownloadedApkVersionCode";
    private static final String CFG_KEY_DOWNLOADED_APK_VERSION_NAME = "DownloadedApkVersionName";
    private static final String CFG_KEY_DOWNLOADED_APK_VERSION_DESCRIPTION = "DownloadedApkVersionDescription";
    private static final String CFG_KEY_DOWNLOADED_APK_MIN_SKIPPABLE_VERSION_CODE = "DownloadedApkMinSkippableVersionCode";
    private static final String CFG_KEY_DOWNLOADED_APK_FILE_PATH = "DownloadedApkFilePath";

    /**
     * Written once under the class lock in getInstance.
     */
    private static UpdateController gInstance;
    /**
     * Persistent key-value store behind the skipped version, the last check time and the
     * downloaded-apk record.
     */
    private ConfigProxy mConfigProxy;

    /**
     * Set by init. A null value means the controller is not initialised, and the guarded methods
     * throw.
     */
    private UpdateInitParamCallback mInitParamCallback;

    /**
     * True while a background download started by downloadApkBackground is running. It is static
     * and volatile because the download service callbacks clear it, and it stops a second download
     * from starting in the meantime.
     */
    private static volatile boolean gIsDownloadingBackground = false;

    /**
     * Double-checked creation. The outer null test avoids taking the lock once the instance
     * exists, and the inner test stops two threads that both passed the outer test from each
     * creating an instance.
     */
    public static UpdateController getInstance() {
        if (gInstance == null) {
            synchronized (UpdateController.class) {
                if (gInstance == null) {
                    gInstance = new UpdateController();
                }
            }
        }
        return gInstance;
    }

    /**
     * Highest version code the user chose to skip. doCheck and checkUpdateByPushNotification
     * ignore remote versions at or below it.
     */
    private static final String CFG_KEY_SKIPPED_LATEST_VERSION_CODE = "SkippedLatestVersionCode";
    /**
     * Wall-clock milliseconds of the last check run by check(). A value of -1 means no check has
     * run.
     */
    private static final String CFG_KEY_LAST_CHECK_TIME = "LastCheckTime";

    /**
     * Remote config entry whose JSON object holds all the JSON_KEY_* fields below.
     */
    private static final String REMOTE_CONFIG_KEY_APP_UPDATE = "com_AppUpdate";

    private static final String JSON_KEY_LATEST_VERSION_CODE = "LatestVersionCode";
    private static final String JSON_KEY_LATEST_VERSION_NAME = "LatestVersionName";
    private static final String JSON_KEY_LATEST_VERSION_DESCRIPTION = "LatestVersionDescription";
    /**
     * Localised variants append a language or language_country suffix, for example
     * LatestVersionDescription_en_US and then LatestVersionDescription_en. The title prefix below
     * works the same way.
     */
    private static final String JSON_KEY_LATEST_VERSION_DESCRIPTION_LANGUAGE_PREFIX = "LatestVersionDescription_";
    private static final String JSON_KEY_LATEST_VERSION_MIN_ANDROID_VERSION_CODE = "LatestVersionMinAndroidVersionCode";
    private static final String JSON_KEY_LATEST_VERSION_UPDATE_MODE = "LatestVersionUpdateMode";
    private static final String JSON_KEY_LATEST_VERSION_OPEN_URL = "LatestVersionOpenUrl";
    private static final String JSON_KEY_LATEST_VERSION_DOWNLOAD_URL = "LatestVersionDownloadUrl";
    private static final String JSON_KEY_LATEST_VERSION_APK_MD5 = "LatestVersionApkMd5";
    private static final String JSON_KEY_LATEST_VERSION_MIN_SKIPPABLE_VERSION_CODE = "LatestVersionMinSkippableVersionCode";
    private static final String JSON_KEY_LATEST_VERSION_UNSKIPPABLE_MODE = "LatestVersionUnskippableMode";
    private static final String JSON_KEY_LATEST_VERSION_IMAGE_URL = "LatestVersionImageUrl";
    private static final String JSON_KEY_LATEST_VERSION_TITLE_LANGUAGE_PREFIX = "LatestVersionTitle_";
    private static final String JSON_KEY_LATEST_VERSION_TITLE = "LatestVersionTitle";
    private static final String JSON_KEY_LATEST_VERSION_FREQUENCY_MODE = "LatestVersionFrequencyMode";

    private static final String JSON_KEY_BACK_KEY_EXIT_ENABLED = "BackKeyExitEnabled";

    private static final String JSON_KEY_GOOGLE_PLAY_FIRST = "GooglePlayFirst";

    /**
     * Joins stored description lines. The regex form escapes the pipe because String.split treats
     * a bare | as alternation.
     */
    private static final String DESCRIPTION_SEPARATOR = "|";
    private static final String DESCRIPTION_SEPARATOR_RE = "\\|";

    /**
     * Private so that getInstance is the only way to obtain the controller.
     */
    private UpdateController() {
        mConfigProxy = new ConfigProxy(CONFIG_FILE_NAME);
    }

    /**
     * Must be called before the check methods and dialog callbacks. Calling it again replaces the
     * callback.
     */
    public void init(UpdateInitParamCallback initParamCallback) {
        mInitParamCallback = initParamCallback;
    }

    public boolean isInited() {
        return mInitParamCallback != null;
    }

    UpdateInitParamCallback getInitParamCallback() {
        return mInitParamCallback;
    }

    /**
     * Copies a JSON array of strings into a Java array. It returns null when the key is absent,
     * which lets callers fall back to a less specific key.
     */
    private static String[] getDescription(ThJSONObject jsonObject, String key) {
        ThJSONArray array = jsonObject.getJSONArray(key);
        if (array == null) {
            return null;
        }

        String[] descriptions = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            descriptions[i] = array.getString(i);
        }
        return descriptions;
    }

    /**
     * Builds a VersionInfo from the remote config entry. It returns null when the config is not
     * ready or the entry is missing, so callers treat null as "nothing to do". forceRefresh asks
     * the remote config to refresh first.
     */
    private static VersionInfo getLatestVersion(boolean forceRefresh) {
        if (forceRefresh) {
            // refresh() is called before isReady() is checked, so a forced refresh that has not
            // finished may still leave the config not ready or holding older values.
            AppRemoteConfigController.getInstance().refresh();
        }

        // Without a ready config every field would fall back to its default, so the method returns
        // null instead of reporting version 0.
        if (!AppRemoteConfigController.getInstance().isReady()) {
            return null;
        }

        VersionInfo versionInfo = new VersionInfo();

        ThJSONObject jsonObject = AppRemoteConfigController.getInstance().getJsonObject(new RemoteConfigKey(REMOTE_CONFIG_KEY_APP_UPDATE), null);
        gDebug.d("Update data: " + jsonObject);

        if (jsonObject == null) {
            return null;
        }

        // A missing version code becomes 0, which every caller then treats as "no newer version".
        versionInfo.versionCode = jsonObject.getLong(JSON_KEY_LATEST_VERSION_CODE, 0);
        versionInfo.versionName = jsonObject.getString(JSON_KEY_LATEST_VERSION_NAME, null);

        versionInfo.minAndroidVersionCode = jsonObject.getLong(JSON_KEY_LATEST_VERSION_MIN_ANDROID_VERSION_CODE, 0);

        versionInfo.backKeyExitEnabled = jsonObject.getBooleanWithYesOrNo(JSON_KEY_BACK_KEY_EXIT_ENABLED, false);

        versionInfo.googlePlayFirst = jsonObject.getBooleanWithYesOrNo(JSON_KEY_GOOGLE_PLAY_FIRST, false);

        // Descriptions and titles are looked up from most to least specific. For a locale of
        // language "en" and country "us", the order is the _en_US key, then the _en key, then the
        // unsuffixed key.
        Locale locale = CustomLocaleUtils.getLocale();
        if (locale != null) {
            versionInfo.descriptions = getDescription(jsonObject,
                    JSON_KEY_LATEST_VERSION_DESCRIPTION_LANGUAGE_PREFIX + locale.getLanguage().toLowerCase() + "_" + locale.getCountry().toUpperCase());

            if (versionInfo.descriptions == null) {
                versionInfo.descriptions = getDescription(jsonObject,
                        JSON_KEY_LATEST_VERSION_DESCRIPTION_LANGUAGE_PREFIX + locale.getLanguage().toLowerCase());
            }
        }

        // This also runs when no locale is available, so the unsuffixed key is always the last
        // resort.
        if (versionInfo.descriptions == null) {
            versionInfo.descriptions = getDescription(jsonObject, JSON_KEY_LATEST_VERSION_DESCRIPTION);
        }

        if (versionInfo.descriptions != null && versionInfo.descriptions.length > 0) {
            // Trim description lines
            for (int i = 0; i < versionInfo.descriptions.length; i++) {
                versionInfo.descriptions[i] = versionInfo.descriptions[i].trim();
            }
        }

        // The match is case-insensitive, so "downloadbackground" selects DownloadBackground.
        String updateModeName = jsonObject.getString(JSON_KEY_LATEST_VERSION_UPDATE_MODE, null);
        if (UpdateMode.OpenUrl.getName().equalsIgnoreCase(updateModeName)) {
            versionInfo.updateMode = UpdateMode.OpenUrl;
        } else if (UpdateMode.DownloadForeground.getName().equalsIgnoreCase(updateModeName)) {
            versionInfo.updateMode = UpdateMode.DownloadForeground;
        } else if (UpdateMode.DownloadBackground.getName().equalsIgnoreCase(updateModeName)) {
            versionInfo.updateMode = UpdateMode.DownloadBackground;
        } else {
            // A missing or unknown mode falls back to OpenUrl, so updateMode is never null after
            // parsing.
            versionInfo.updateMode = UpdateMode.OpenUrl;
        }
        versionInfo.openUrl = jsonObject.getString(JSON_KEY_LATEST_VERSION_OPEN_URL, null);
        versionInfo.downloadUrl = jsonObject.getString(JSON_KEY_LATEST_VERSION_DOWNLOAD_URL, null);
        versionInfo.MD5 = jsonObject.getString(JSON_KEY_LATEST_VERSION_APK_MD5, null);
        // Read with getInt even though the field is a long, so the value must fit in an int.
        versionInfo.minSkippableVersionCode = jsonObject.getInt(JSON_KEY_LATEST_VERSION_MIN_SKIPPABLE_VERSION_CODE, 0);

        // Defaults to ShowNextTime, which never forces an update.
        versionInfo.unskippableMode = jsonObject.getString(JSON_KEY_LATEST_VERSION_UNSKIPPABLE_MODE, UnSkippableMode.ShowNextTime);

        versionInfo.imageUrl = jsonObject.getString(JSON_KEY_LATEST_VERSION_IMAGE_URL, null);

        versionInfo.frequencyMode = jsonObject.getString(JSON_KEY_LATEST_VERSION_FREQUENCY_MODE, FrequencyMode.Daily);

        if (locale != null) {
            versionInfo.title = jsonObject.getString(JSON_KEY_LATEST_VERSION_TITLE_LANGUAGE_PREFIX + locale.getLanguage().toLowerCase() + "_" + locale.getCountry().toUpperCase(), null);

            if (versionInfo.title == null) {
                versionInfo.title = jsonObject.getString(JSON_KEY_LATEST_VERSION_TITLE_LANGUAGE_PREFIX + locale.getLanguage().toLowerCase(), null);
            }
        }

        if (versionInfo.title == null) {
            versionInfo.title = jsonObject.getString(JSON_KEY_LATEST_VERSION_TITLE, null);
        }

        // Only logs the mismatch. isForceUpdate itself also needs a positive
        // minSkippableVersionCode, so ForceUpdate without one never forces anything.
        if (UnSkippableMode.ForceUpdate.equalsIgnoreCase(versionInfo.unskippableMode) && versionInfo.minSkippableVersionCode <= 0) {
            gDebug.e(JSON_KEY_LATEST_VERSION_UNSKIPPABLE_MODE + " " + UnSkippableMode.ForceUpdate + " can not work without " + JSON_KEY_LATEST_VERSION_UNSKIPPABLE_MODE);
        }

        gDebug.d(versionInfo.toString());

        return versionInfo;
    }

    /**
     * Clears the stored downloaded-apk record and deletes the apk it points to. Callers delete the
     * whole download folder only after this, as their comments note.
     */
    private static void resetUpdateInfo(Context context, ConfigProxy configProxy) {
        // Reset
        configProxy.setValue(context, CFG_KEY_DOWNLOADED_APK_VERSION_CODE, 0L);
        configProxy.setValue(context, CFG_KEY_DOWNLOADED_APK_VERSION_NAME, null);
        configProxy.setValue(context, CFG_KEY_DOWNLOADED_APK_VERSION_DESCRIPTION, null);
        configProxy.setValue(context, CFG_KEY_DOWNLOADED_APK_MIN_SKIPPABLE_VERSION_CODE, 0L);

        String filePath = configProxy.getValue(context, CFG_KEY_DOWNLOADED_APK_FILE_PATH, null);
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }

        // The path key is cleared last, after the file it names has been deleted.
        configProxy.setValue(context, CFG_KEY_DOWNLOADED_APK_FILE_PATH, null);
    }

    /**
     * Offers an apk left by an earlier background download. It returns true only when it showed
     * the install dialog. In every other case, whether no path is stored, the file is gone, or its
     * version is not above the running one, it clears the record and returns false so the caller
     * runs a normal check.
     */
    private boolean checkBackgroundDownloadedApk(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }

        if (mInitParamCallback == null) {
            throw new IllegalStateException("Not inited");
        }

        // An empty path also clears the other record keys, so a half-written record never
        // survives.
        final String downloadedApkFilePath = mConfigProxy.getValue(activity, CFG_KEY_DOWNLOADED_APK_FILE_PATH, null);
        if (TextUtils.isEmpty(downloadedApkFilePath)) {
            gDebug.i("No " + CFG_KEY_DOWNLOADED_APK_FILE_PATH + ", reset update info.");
            resetUpdateInfo(activity, mConfigProxy);
            return false;
        }

        File downloadedApkFile = new File(downloadedApkFilePath);
        if (!downloadedApkFile.exists()) {
            gDebug.i("DownloadedApkFile does not exist, reset update info, "
                    + CFG_KEY_DOWNLOADED_APK_FILE_PATH + "=" + downloadedApkFilePath);
            resetUpdateInfo(activity, mConfigProxy);
            return false;
        }

        // For example, with 130 stored and 125 running the apk is offered. With 125 stored, after
        // the user installed it, the record and file are cleared.
        long downloadedApkVersionCode = mConfigProxy.getValue(activity, CFG_KEY_DOWNLOADED_APK_VERSION_CODE, 0L);

        int currentVersionCode = mInitParamCallback.getVersionCode();
        if (downloadedApkVersionCode <= currentVersionCode) {
            gDebug.i("DownloadedApk version is not bigger than current version, "
                    + "downloadedApkVersionCode=" + downloadedApkVersionCode
                    + ", currentVersionCode=" + currentVersionCode);
            resetUpdateInfo(activity, mConfigProxy);
            return false;
        }

        gDebug.i("DownloadedApk for update is available, " + currentVersionCode + " -> " + downloadedApkVersionCode);

        // The dialog is built only from stored values, without the remote config, so it works even
        // before the config is ready.
        VersionInfo versionInfo = new VersionInfo();
        versionInfo.updateMode = UpdateMode.DownloadBackground;

        versionInfo.versionName = mConfigProxy.getValue(activity, CFG_KEY_DOWNLOADED_APK_VERSION_NAME, null);
        versionInfo.minSkippableVersionCode = mConfigProxy.getValue(activity, CFG_KEY_DOWNLOADED_APK_MIN_SKIPPABLE_VERSION_CODE, 0L);
        String downloadedApkVersionDescription = mConfigProxy.getValue(activity, CFG_KEY_DOWNLOADED_APK_VERSION_DESCRIPTION, null);
        if (downloadedApkVersionDescription != null) {
            // The split reverses the join in onDownloadApkComplete. "Fix A|Fix B|" splits into two
            // lines because split drops the trailing empty string.
            versionInfo.descriptions = downloadedApkVersionDescription.split(DESCRIPTION_SEPARATOR_RE);
        }
        versionInfo.apkFilePath = downloadedApkFilePath;

        showUpdateDialog(activity, versionInfo);

        return true;
    }

    /**
     * User-triggered check. It refreshes the config, bypasses the daily window and the skipped
     * version, and shows a toast when the app is already current.
     */
    public void checkUpdateByClick(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (mInitParamCallback == null) {
            throw new IllegalStateException("Not inited");
        }

        Context context = activity.getApplicationContext();

        final int currentVersionCode = mInitParamCallback.getVersionCode();
        gDebug.d("Check new version. Current version: " + currentVersionCode);
        // getLatestVersion returns null when the config is not ready, and the method then returns
        // silently with no toast.
        final VersionInfo newVersionInfo = getLatestVersion(true);
        if (newVersionInfo != null) {

            gDebug.d("Version from GTM: " + newVersionInfo.versionCode + ", " + newVersionInfo.versionName);
            // A remote version code equal to the running one, or a missing one read as 0, counts
            // as up to date.
            if (newVersionInfo.versionCode <= currentVersionCode) {
                // No new version found
                gDebug.d("No new version found");
                Toast.makeText(activity, activity.getString(R.string.dialog_content_no_newer_version), Toast.LENGTH_LONG).show();
                return;
            }
            gDebug.i("Got new version from GTM, " + newVersionInfo.versionCode + "-" + newVersionInfo.versionName);

            // Any earlier downloaded apk is discarded because this flow downloads in the
            // foreground.
            resetUpdateInfo(context, mConfigProxy);
            //Delete folders only after reset
            FileUtils.deleteRecursively(new File(buildDownloadFolderPath(context)));

            //do not show background download option here
            if (newVersionInfo.updateMode == UpdateMode.DownloadBackground) {
                gDebug.w("Change updateMode from DownloadBackground to DownloadForeground");
                newVersionInfo.updateMode = UpdateMode.DownloadForeground;
            }

            // minSkippableVersionCode is set to the new code, which is always above the running
            // one here, so isVersionSkippable returns false. ShowNextTime keeps isForceUpdate
            // false. The dialog therefore cannot force the update, and its skip button stores no
            // skipped version.
            newVersionInfo.unskippableMode = UnSkippableMode.ShowNextTime;
            newVersionInfo.minSkippableVersionCode = newVersionInfo.versionCode;

            showUpdateDialog(activity, newVersionInfo);
        }
    }

    /**
     * Warms the host image cache for the dialog's title image without a config refresh. It returns
     * when the config is not ready, no image URL is set, or the OS API level is below
     * minAndroidVersionCode.
     */
    public void preloadTitleImage(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (mInitParamCallback == null) {
            throw new IllegalStateException("Not inited");
        }

        Context context = activity.getApplicationContext();

        final int currentVersionCode = mInitParamCallback.getVersionCode();
        // false reuses the cached remote config instead of triggering a refresh.
        final VersionInfo newVersionInfo = getLatestVersion(false);
        if (newVersionInfo == null) {
            return;
        }

        if (TextUtils.isEmpty(newVersionInfo.imageUrl)) {
            return;
        }

        gDebug.d("Preload title image");

        // This is the same gate as check(): the device OS API level is compared with
        // minAndroidVersionCode.
        if (Build.VERSION.SDK_INT < newVersionInfo.minAndroidVersionCode) {
            gDebug.d("Current support min android version code is " + newVersionInfo.minAndroidVersionCode
                    + ", skip preload title image.");
            return;
        }

        // Loading and caching are left to the host callback.
        mInitParamCallback.preloadImage(newVersionInfo.imageUrl);
    }

    /**
     * Automatic check run from checkNewVersion. It uses the cached config, applies the API-level
     * gate and the frequency mode, and then records the check time.
     */
    private void check(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (mInitParamCallback == null) {
            throw new IllegalStateException("Not inited");
        }

        Context context = activity.getApplicationContext();

        final int currentVersionCode = mInitParamCallback.getVersionCode();
        gDebug.d("Check new version. Current version: " + currentVersionCode);
        final VersionInfo newVersionInfo = getLatestVersion(false);
        if (newVersionInfo == null) {
            return;
        }

        // When the device OS API level is below minAndroidVersionCode, nothing happens, and the last
        // check time is not updated.
        if (Build.VERSION.SDK_INT < newVersionInfo.minAndroidVersionCode) {
            gDebug.d("Current support min android version code is " + newVersionInfo.minAndroidVersionCode
                    + ", skip check update.");
            return;
        }

        // Daily example: with the last check 3 hours ago the interval is under
        // DateUtils.DAY_IN_MILLIS and the method returns. At 25 hours the check runs. A stored -1
        // or a negative interval, for example after the clock moved back, also lets the check run.
        if (FrequencyMode.Daily.equalsIgnoreCase(newVersionInfo.frequencyMode)) {
            long lastCheckTime = mConfigProxy.getValue(context, CFG_KEY_LAST_CHECK_TIME, -1L);
            long interval = System.currentTimeMillis() - lastCheckTime;
            if (lastCheckTime > 0 && interval <= DateUtils.DAY_IN_MILLIS && interval >= 0) {
                // the last check time stays, so the next check comes a day after it
                return;
            } else {
                doCheck(activity, context, currentVersionCode, newVersionInfo);
            }
        } else if (FrequencyMode.Launch.equalsIgnoreCase(newVersionInfo.frequencyMode)) {
            doCheck(activity, context, currentVersionCode, newVersionInfo);
        } else {
            // An unrecognised frequency mode behaves like Launch.
            doCheck(activity, context, currentVersionCode, newVersionInfo);
        }
        // This is stored whenever a check ran above, Launch mode included; a pass the daily window
        // skipped has returned before it.
        mConfigProxy.setValue(context, CFG_KEY_LAST_CHECK_TIME, System.currentTimeMillis());
    }

    /**
     * Shared decision step for check(). It requires the remote version to be newer than both the
     * running version and the skipped version, then shows the dialog or starts or reuses a
     * background download depending on updateMode.
     */
    private void doCheck(Activity activity, Context context, int currentVersionCode, VersionInfo newVersionInfo) {
        gDebug.d("Version from GTM: " + newVersionInfo.versionCode);
        if (newVersionInfo.versionCode <= currentVersionCode) {
            // No new version found
            gDebug.d("No new version found");
            return;
        }

        // Check if version is skipped
        long skippedLatestVersionCode = mConfigProxy.getValue(context, CFG_KEY_SKIPPED_LATEST_VERSION_CODE, 0L);
        if (newVersionInfo.versionCode <= skippedLatestVersionCode) {
            gDebug.i("Version is skipped, skipped version code=" + skippedLatestVersionCode);
            return;
        }

        gDebug.i("Got new version from GTM, " + newVersionInfo.versionCode + "-" + newVersionInfo.versionName);

        // The foreground modes start clean: any stored background apk and the download folder are
        // removed before the dialog appears.
        if (newVersionInfo.updateMode == UpdateMode.OpenUrl || newVersionInfo.updateMode == UpdateMode.DownloadForeground) {
            resetUpdateInfo(context, mConfigProxy);
            //Delete folders only after reset
            FileUtils.deleteRecursively(new File(buildDownloadFolderPath(context)));

            showUpdateDialog(activity, newVersionInfo);
        } else if (newVersionInfo.updateMode == UpdateMode.DownloadBackground) {
            // DownloadBackground shows nothing until an apk is on disk. The download starts first,
            // and a later checkNewVersion offers the file through checkBackgroundDownloadedApk.
            String downloadedApkFilePath = mConfigProxy.getValue(activity, CFG_KEY_DOWNLOADED_APK_FILE_PATH, null);
            if (TextUtils.isEmpty(downloadedApkFilePath) || !new File(downloadedApkFilePath).exists()) {
                downloadApkBackground(activity, newVersionInfo);
            } else {
                long downloadedApkVersionCode = mConfigProxy.getValue(activity, CFG_KEY_DOWNLOADED_APK_VERSION_CODE, 0L);
                // When a file exists but its stored version code differs from the remote one, this
                // branch neither shows a dialog nor starts a download.
                if (downloadedApkVersionCode == newVersionInfo.versionCode) {
                    gDebug.i("Apk of this version has already been downloaded, ask user to install it directly.");

                    newVersionInfo.apkFilePath = downloadedApkFilePath;
                    showUpdateDialog(activity, newVersionInfo);
                }
            }
            return;
        } else {
            gDebug.e("Should not be here!");
            return;
        }
    }

    /**
     * A FragmentActivity hosts the dialog as a fragment. Any other Activity starts
     * UpdateDialogActivity with the VersionInfo as a Parcelable extra.
     */
    private void showUpdateDialog(Activity activity, VersionInfo versionInfo) {
        if (activity instanceof FragmentActivity) {
            UpdateDialogFragment updateDialogFragment = UpdateDialogFragment.newInstance(versionInfo);

            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            updateDialogFragment.show(fragmentManager, "UpdateDialogFragment");

        } else {
            Intent intent = new Intent(activity, UpdateDialogActivity.class);
            intent.putExtra(UpdateDialogActivity.KEY_VERSION_INFO, versionInfo);
            activity.startActivity(intent);
        }
    }

    /**
     * Push-triggered variant. It refreshes the config, honours the skipped version, then posts a
     * notification instead of a dialog. It needs only a Context, so it can run without an
     * Activity.
     */
    public void checkUpdateByPushNotification(Context context) {
        if (mInitParamCallback == null) {
            throw new IllegalStateException("Not inited");
        }

        Context appContext = context.getApplicationContext();

        final int currentVersionCode = mInitParamCallback.getVersionCode();
        gDebug.d("Check new version. Current version: " + currentVersionCode);
        // The config is refreshed so a push can announce a version published after the last fetch.
        final VersionInfo newVersionInfo = getLatestVersion(true);
        if (newVersionInfo != null) {

            gDebug.d("Version from GTM: " + newVersionInfo.versionCode);
            if (newVersionInfo.versionCode <= currentVersionCode) {
                // No new version found
                gDebug.d("No new version found");
                return;
            }

            // Check if version is skipped
            long skippedLatestVersionCode = mConfigProxy.getValue(appContext, CFG_KEY_SKIPPED_LATEST_VERSION_CODE, 0L);
            if (newVersionInfo.versionCode <= skippedLatestVersionCode) {
                gDebug.i("Version is skipped, skipped version code=" + skippedLatestVersionCode);
                return;
            }

            gDebug.i("Got new version from GTM, " + newVersionInfo.versionCode + "-" + newVersionInfo.versionName);

            // Stored background state is cleared because the notification path always offers a
            // non-background mode.
            resetUpdateInfo(appContext, mConfigProxy);
            //Delete folders only after reset
            FileUtils.deleteRecursively(new File(buildDownloadFolderPath(appContext)));

            //do not show background download option to notification
            if (newVersionInfo.updateMode == UpdateMode.DownloadBackground) {
                gDebug.w("Change updateMode from DownloadBackground to DownloadForeground");
                newVersionInfo.updateMode = UpdateMode.DownloadForeground;
            }

            // The original context is used here, while the config store above was given the
            // application context.
            showNotification(context, newVersionInfo);
        }
    }

    /**
     * Main entry point for automatic checks. A waiting background-downloaded apk takes priority,
     * and the remote check runs only when none was offered.
     */
    public void checkNewVersion(Activity activity) {
        if (UpdateController.getInstance().checkBackgroundDownloadedApk(activity)) {
            return;
        }

        UpdateController.getInstance().check(activity);
    }

    /**
     * Builds a notification whose tap opens UpdateDialogActivity with this VersionInfo. It
     * requires init for the icon, colour and app name.
     */
    private void showNotification(Context context, VersionInfo versionInfo) {
        if (mInitParamCallback == null) {
            throw new IllegalStateException("Not inited");
        }

        Intent intent = new Intent(context, UpdateDialogActivity.class);
        intent.putExtra(UpdateDialogActivity.KEY_VERSION_INFO, versionInfo);

        // Request code 0 with FLAG_UPDATE_CURRENT means a later call reuses the same PendingIntent
        // and replaces its VersionInfo extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        createUpdateChannel(context);

        Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_UPDATE)
                .setSmallIcon(mInitParamCallback.getNotificationIconResId())
                .setColor(mInitParamCallback.getNotificationIconBgColor())
                .setContentTitle(mInitParamCallback.getAppName())
                .setContentText(context.getString(R.string.update_title_with_version, versionInfo.versionName))
                .setContentIntent(pendingIntent)
                .setTicker(context.getString(R.string.update_title_with_version, versionInfo.versionName))
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setAutoCancel(true)
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            gDebug.e("notificationManager is null");
            return;
        }

        // A fixed id, so each new update notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(160309, notification);
    }

    /**
     * Notification channels exist only from Android O (API 26). On older versions this does
     * nothing and the builder's channel id has no effect.
     */
    private void createUpdateChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_UPDATE, NOTIFICATION_CHANNEL_UPDATE, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Applies the update the dialog offered, according to updateMode. It returns silently when the
     * fragment has no activity.
     */
    void onPositiveButtonClick(UpdateDialogFragment fragment, VersionInfo versionInfo) {
        if (mInitParamCallback == null) {
            throw new IllegalStateException("Not inited");
        }

        if (versionInfo != null && fragment != null) {
            Activity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }

            // openUrl is preferred, then downloadUrl. When both are empty the app's own market
            // page opens.
            if (versionInfo.updateMode == UpdateMode.OpenUrl) {
                String url;
                if (!TextUtils.isEmpty(versionInfo.openUrl)) {
                    url = versionInfo.openUrl;
                } else {
                    url = versionInfo.downloadUrl;
                }
                if (!TextUtils.isEmpty(url)) {
                    // MarketHost gets the first chance at the URL. The generic ACTION_VIEW intent
                    // runs only when it returns false, and a missing handler is logged rather than
                    // thrown.
                    if (!MarketHost.openMarketUrl(activity, url, versionInfo.googlePlayFirst)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try {
                            fragment.getActivity().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            gDebug.e("Exception when open url", e);
                        }
                    }
                } else {
                    MarketHost.goToMarket(activity, activity.getApplicationContext().getPackageName(), null, null, null, versionInfo.googlePlayFirst);
                }
            } else if (versionInfo.updateMode == UpdateMode.DownloadForeground) {
                // Both a URL and an MD5 are needed to start the download service. Without them the
                // click only logs.
                if (TextUtils.isEmpty(versionInfo.downloadUrl) || TextUtils.isEmpty(versionInfo.MD5)) {
                    gDebug.e("No downloadUrl or md5 information for update");
                    return;
                }

                // The target path is chosen before the service starts, so the path carried in the
                // VersionInfo sent to the service is the one the apk is written to.
                versionInfo.apkFilePath = buildDownloadFilePath(activity.getApplicationContext(), versionInfo.downloadUrl);

                DownloadForegroundService4Update.startDownloadApk(activity.getApplicationContext(), versionInfo);
            } else if (versionInfo.updateMode == UpdateMode.DownloadBackground) {
                // Hands the stored apk to the system installer through a content Uri with read
                // permission granted.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    Uri contentUri = AndroidUtils.getFileUri(activity,  new File(versionInfo.apkFilePath));

                    intent.setDataAndType(contentUri,
                            "application/vnd.android.package-archive");

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    activity.startActivity(intent);
                } catch (Exception e) {
                    // Any failure building or launching the install intent falls back to the
                    // market page instead of propagating.
                    gDebug.e("Exception happen. Probably missing permission. Go to market instead.", e);

                    MarketHost.goToMarket(activity, activity.getApplicationContext().getPackageName(), null, null, null, versionInfo.googlePlayFirst);
                }
            }
        }
    }

    /**
     * For example, with the running version 120 and minSkippableVersionCode 118 the update may be
     * skipped. With 115 it may not. The default of 0 makes every version skippable.
     */
    boolean isVersionSkippable(VersionInfo updateInfo) {
        if (mInitParamCallback == null) {
            throw new IllegalStateException("Not inited");
        }

        int currentVersionCode = mInitParamCallback.getVersionCode();

        gDebug.d("versionCode: " + currentVersionCode + ", minSkippableVersionCode: " + updateInfo.minSkippableVersionCode);

        return currentVersionCode >= updateInfo.minSkippableVersionCode;
    }

    /**
     * All three conditions must hold, so missing or zero minSkippableVersionCode never forces an
     * update.
     */
    boolean isForceUpdate(VersionInfo updateInfo) {
        return UnSkippableMode.ForceUpdate.equalsIgnoreCase(updateInfo.unskippableMode)
                && updateInfo.minSkippableVersionCode > 0
                && !isVersionSkippable(updateInfo);
    }

    /**
     * Records a skip only when isVersionSkippable allows it. Otherwise nothing is stored and the
     * update can appear again on the next check.
     */
    void onSkipButtonClick(UpdateDialogFragment fragment, VersionInfo versionInfo) {
        gDebug.i("User clicked skip button");

        if (fragment == null || fragment.getActivity() == null) {
            gDebug.e("dialogFragment or activity is null");
            return;
        }

        Context context = fragment.getActivity().getApplicationContext();

        if (isVersionSkippable(versionInfo)) {
            gDebug.i("Version is skippable, reset update info and delete downloaded file");

            // Storing the version code makes doCheck and the push path ignore this and any lower
            // remote version. The stored apk and download folder are removed too.
            mConfigProxy.setValue(context, CFG_KEY_SKIPPED_LATEST_VERSION_CODE, versionInfo.versionCode);
            resetUpdateInfo(context, mConfigProxy);
            //Delete folders only after reset
            FileUtils.deleteRecursively(new File(buildDownloadFolderPath(context)));
        } else {
            gDebug.i("Version is not skippable, do nothing");
        }
    }

    /**
     * Prefers the external cache directory and falls back to internal cache when external storage
     * is unavailable. Both flows download into the update_download subfolder.
     */
    private static String buildDownloadFolderPath(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return cacheDir.getAbsolutePath() + File.separator + "update_download";
    }

    /**
     * Uses the last part of the download URL as the local file name inside the update folder.
     */
    private static String buildDownloadFilePath(Context context, String remoteFilePath) {
        String downloadedFileName = FileUtils.getFileNameFromUrl(remoteFilePath);
        String localFilePath = buildDownloadFolderPath(context) + File.separator + downloadedFileName;
        // The candidate path is passed through FileUtils.getNewNameIfExists, and the absolute path
        // of the returned File is used.
        File downloadedFile = FileUtils.getNewNameIfExists(new File(localFilePath));
        return downloadedFile.getAbsolutePath();
    }

    /**
     * Starts a silent download unless one is already running. The flag is cleared only by
     * onDownloadApkComplete, onDownloadApkCancelled or onDownloadApkFailed for the
     * DownloadBackground mode.
     */
    private static void downloadApkBackground(Context context, VersionInfo versionInfo) {
        if (gIsDownloadingBackground) {
            gDebug.i("Already being downloading apk background, skip it.");
            return;
        }

        gIsDownloadingBackground = true;

        versionInfo.apkFilePath = buildDownloadFilePath(context, versionInfo.downloadUrl);

        DownloadBackgroundService4Update.startDownloadApk(context, versionInfo);
    }

    /**
     * Called when a download service finishes. A foreground download goes straight to the
     * installer. A background download is only recorded, so the next checkNewVersion offers it.
     */
    void onDownloadApkComplete(Context context, VersionInfo versionInfo) {
        if (versionInfo.updateMode == UpdateMode.DownloadForeground) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                Uri contentUri = AndroidUtils.getFileUri(context,  new File(versionInfo.apkFilePath));

                intent.setDataAndType(contentUri,
                        "application/vnd.android.package-archive");

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                context.startActivity(intent);
            } catch (Exception e) {
                gDebug.e("Exception happen. Probably missing permission. Go to market instead.", e);

                MarketHost.goToMarket(context, context.getApplicationContext().getPackageName(), null, null, null, true);
            }
        } else if (versionInfo.updateMode == UpdateMode.DownloadBackground) {
            // These keys form the record that checkBackgroundDownloadedApk validates. The file
            // path is what makes the record count.
            mConfigProxy.setValue(context, CFG_KEY_DOWNLOADED_APK_VERSION_CODE, versionInfo.versionCode);
            mConfigProxy.setValue(context, CFG_KEY_DOWNLOADED_APK_VERSION_NAME, versionInfo.versionName);
            // Lines are joined with a trailing separator. For example ["Fix A", "Fix B"] is stored
            // as "Fix A|Fix B|". A line that itself contains | comes back as two lines.
            String allDescription = null;
            if (versionInfo.descriptions != null && versionInfo.descriptions.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (String description : versionInfo.descriptions) {
                    sb.append(description);
                    sb.append(DESCRIPTION_SEPARATOR);
                }
                allDescription = sb.toString();
            }
            mConfigProxy.setValue(context, CFG_KEY_DOWNLOADED_APK_VERSION_DESCRIPTION, allDescription);
            mConfigProxy.setValue(context, CFG_KEY_DOWNLOADED_APK_FILE_PATH, versionInfo.apkFilePath);
            mConfigProxy.setValue(context, CFG_KEY_DOWNLOADED_APK_MIN_SKIPPABLE_VERSION_CODE, versionInfo.minSkippableVersionCode);

            // The flag is cleared only after the record is saved, so no new background download
            // starts before then.
            gIsDownloadingBackground = false;
        } else {
            gDebug.e("Unexpected update mode: " + versionInfo.updateMode);
        }
    }

    /**
     * Clears the in-progress flag so a later check can start a new background download. Foreground
     * downloads never set it.
     */
    void onDownloadApkCancelled(VersionInfo versionInfo) {
        if (versionInfo.updateMode == UpdateMode.DownloadBackground) {
            gIsDownloadingBackground = false;
        }
    }

    /**
     * Same reset as on cancel, so a failed background download can be retried by the next check.
     */
    void onDownloadApkFailed(VersionInfo versionInfo) {

        if (versionInfo.updateMode == UpdateMode.DownloadBackground) {
            gIsDownloadingBackground = false;
        }
    }

    /**
     * Forwards dialog image loading to the host. Unlike the other guarded methods, it returns
     * quietly instead of throwing when init was not called.
     */
    void loadImage(String imageUrl, ImageView imageView) {
        if (mInitParamCallback == null) {
            // NOT init, should not be here
            return;
        }

        mInitParamCallback.loadImage(imageUrl, imageView);
    }
}
