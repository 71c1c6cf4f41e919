package com.welvelix.common.remoteconfig;

import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;

import com.welvelix.common.AppContext;
import com.welvelix.common.ThLog;
import com.welvelix.common.ThinkCrashlytics;
import com.welvelix.common.util.AndroidUtils;
import com.welvelix.common.util.CustomLocaleUtils;
import com.welvelix.common.util.DensityUtils;
import com.welvelix.common.util.roms.RomUtilsController;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A remote conditional programming feature.
 *
 * With remote condition programming feature, you could define different values on remote configs for different users.
 *
 * The feature is used when the remote config "com_ConditionEnabled" is true and
 * a config named Key + "_Condition" exists. That config is an array of entries like
 *
 * {"Condition":{"VersionCode":"<=600"},"Value":...}
 *
 * and the value of the first entry whose conditions all hit is used.
 */
public class RemoteConfigConditionProcessor {

    /**
     * The callback to help {@code RemoteConfigConditionProcessor} to do their job.
     */
    public interface RemoteConfigConditionProcessorCallback {

        /**
         * RemoteConfigConditionProcessor will call this method to find out if key exists.
         *
         * @param key       The key to check.
         * @param isLongKey If the key holds a long value rather than a string.
         * @return true if key exists.
         */
        boolean doesKeyExist(String key, boolean isLongKey);

        /**
         * RemoteConfigConditionProcessor will call this method to fetch JsonArray from remote config module.
         *
         * @param key The remote config key.
         * @return Return null if failed to fetch data.
         */
        JSONArray getJsonArray(String key);

    }

    /** The postfix of conditional remote configs.
     * e.g. Key_Condition
     */
    private static final String KEY_CONDITION_POSTFIX = "Condition";

    /**
     * KEY_CONDITION_ENABLED The remote config key to check if   conditional remote config feature is enabled.
     */
    private static final String KEY_CONDITION_ENABLED = "com_ConditionEnabled";

    /**
     * If the current app is installed from google play.
     */
    private static final String KEY_GP_INSTALL = "GPInstall";

    /** The build channel.
     */
    private static final String KEY_BUILD_CHANNEL = "BuildChannel";

    /**
     * The random number of the remote config params, tested against a range.
     */
    private static final String KEY_RANDOM_NUMBER = "RandomNumber";

    /**
     * {@value} Compare first open channel value.
     */
    private static final String KEY_FIRST_OPEN_CHANNEL = "FirstOpenChannel";

    /**
     * Hit while the time since fresh installation is shorter than the given period.
     */
    private static final String KEY_IN_INTERVAL_SINCE_FRESH_INSTALL = "InIntervalSinceFreshInstall";

    /**
     * Hit once the time since fresh installation reaches the given period.
     */
    private static final String KEY_INTERVAL_SINCE_FRESH_INSTALL = "IntervalSinceFreshInstall";

    /**
     * Hit once the time since fresh installation reaches the given period.
     */
    private static final String KEY_OUT_INTERVAL_SINCE_FRESH_INSTALL = "OutIntervalSinceFreshInstall";

    /**
     * {@value} The android api level.
     */
    private static final String KEY_OS_VERSION_CODE = "OSVersionCode";

    /**
     * {@value} The fresh install vsrsion code.
     */
    private static final String KEY_FRESH_INSTALL_VERSION_CODE = "FreshInstallVersionCode";

    /**
     * Compared with AppRemoteConfigHost.getInstallSource using the string rules of testString.
     */
    private static final String KEY_INSTALL_SOURCE = "InstallSource";

    /**
     * {@value} Compare phone language.
     */
    private static final String KEY_LANGUAGE = "Language";

    /**
     * {@value} The region.
     */
    private static final String KEY_REGION = "Region";

    /**
     * {@value} The rom version.
     */
    private static final String KEY_ROM_VERSION_NAME = "RomVersionName";

    /**
     * {@value} The hour of current day. 24 hours format.
     */
    private static final String KEY_HOUR_OF_DAY = "HourOfDay";

    /**
     *{@value} The condition key.
     */
    private static final String KEY_CONDITION = "Condition";

    /**
     * {@value} The value key.
     */
    private static final String KEY_VALUE = "Value";

    /**
     *{@value} Compare the manufacturer.
     */
    private static final String KEY_MANUFACTURER = "Manufacturer";

    /** The app version code.
     *
     */
    private static final String KEY_VERSION_CODE = "VersionCode";

    /**
     * Compared numerically with the current screen height in dp.
     */
    private static final String KEY_SCREEN_HEIGHT_IN_DP = "ScreenHeightInDp";

    private final RemoteConfigParams mParams;

    private Map<String, String> mPlaceHolders;

    private RemoteConfigConditionProcessorCallback mCallback;

    private final ThLog gDebug = ThLog.createCommonLogger("RemoteConfigConditionProcessor");

    /** This app's version code. */
    private int mVersionCode;

    private final boolean mIsGPInstall;

    /**
     * Version code and Google Play install state are read once here. If the version info can't be
     * read, mVersionCode stays 0, so a condition such as "VersionCode":"<=600" hits.
     */
    public RemoteConfigConditionProcessor(RemoteConfigParams params) {
        this.mParams = params;
        AndroidUtils.VersionInfo versionInfo = AndroidUtils.getVersionCode(AppContext.get(), AppContext.get().getPackageName());
        if (versionInfo != null) {
            mVersionCode = versionInfo.versionCode;
        }
        mIsGPInstall = AndroidUtils.isInstalledFromGooglePlay(AppContext.get());
    }

    /**
     * The placeHolder map.
     *
     * In condition values containing "${", every key of the map found in the value
     * will be replaced by its value in the map.
     *
     * @param placeHolders The placeHolders map.
     */
    public void setPlaceHolders(Map<String, String> placeHolders) {
        mPlaceHolders = placeHolders;
    }

    public void setCallback(RemoteConfigConditionProcessorCallback callback) {
        mCallback = callback;
    }

    public boolean isConditionEnabled() {
        return AppRemoteConfigController.getInstance().getBoolean(KEY_CONDITION_ENABLED);
    }

    /**
     *
     * @param remoteConfigKey The key to check if its conditional configs exist.
     * @return The key of its conditional configs or null if no conditional configs.
     */
    public String findConditionKey(final RemoteConfigKey remoteConfigKey) {
        // Returns null while com_ConditionEnabled is false, even when a _Condition config exists.
        if (!isConditionEnabled()) {
            return null;
        }

        // A plain key only needs the "_Condition" postfix appended
        if (!TextUtils.isEmpty(remoteConfigKey.getKey())) {
            String conditionalConfigKey = remoteConfigKey.getKey() + '_' + KEY_CONDITION_POSTFIX;
            // This looks up a string key. mCallback must be set through setCallback first,
            // since it is used without a null check.
            if (mCallback.doesKeyExist(conditionalConfigKey, false)) {
                return conditionalConfigKey;
            }
        } else {
            // setPostfixes is called on the new key, not on the argument.
            RemoteConfigKey keyWithPostFix = new RemoteConfigKey(remoteConfigKey);
            keyWithPostFix.setPostfixes(new String[]{KEY_CONDITION_POSTFIX});
            return RemoteConfigKeyFinder.findProperKeyStr(keyWithPostFix, (key, isLongKey) -> mCallback.doesKeyExist(key, isLongKey), false, true);
        }
        return null;
    }

    public Object get(String key) {
        // The getters differ only in how Value is read from the hit entry. For a missing Value,
        // opt, optJSONObject and optJSONArray give null, while optString gives an empty string.
        return get(key, JSONObject::opt);
    }

    public String getString(String key) {
        return get(key, JSONObject::optString);
    }

    public JSONObject getJSONObject(String key) {
        return get(key, JSONObject::optJSONObject);
    }

    public JSONArray getJSONArray(String key) {
        return get(key, JSONObject::optJSONArray);
    }

    /**
     * Returns the Value of the first entry, in array order, whose Condition hits. Later entries
     * are never checked after a hit, so put the more specific ones first. Returns null when the
     * array is missing or empty, or when no entry hits.
     */
    private <T> T get(String key, ActionAfterHitConditionCallback<T> callback) {
        gDebug.d("Get value from key: " + key);

        JSONArray conditionalConfigs = mCallback.getJsonArray(key);
        if (conditionalConfigs == null || conditionalConfigs.length() <= 0) {
            gDebug.e("Failed to get JSONArray from key. Key: " + key);
            return null;
        }

        // Get hit config
        for (int i = 0; i < conditionalConfigs.length(); i++) {
            JSONObject configEntry = conditionalConfigs.optJSONObject(i);
            if (configEntry == null) {
                continue;
            }
            JSONObject conditionPart = configEntry.optJSONObject(KEY_CONDITION);
            // Entries without a Condition object are skipped, so they never act as a catch-all
            // default. An empty Condition object {} hits every time.
            if (conditionPart != null) {
                if (hitCondition(conditionPart)) {
                    gDebug.d("HitCondition Pass: " + conditionPart.toString());
                    return callback.get(configEntry, KEY_VALUE);
                } else {
                    gDebug.d("HitCondition Fail: " + conditionPart.toString());
                }
            }
        }

        // No condition matches
        return null;
    }

    /**
     * Every key must hit (logical AND). An unknown key, an empty value or one failed test rejects
     * the whole entry.
     */
    private boolean hitCondition(JSONObject conditionPart) {
        if (conditionPart == null) {
            return false;
        }

        Iterator<String> conditionIter = conditionPart.keys();
        while (conditionIter.hasNext()) {
            String cKey = conditionIter.next();
            // optString turns non-string JSON values into text, so {"VersionCode":600} and
            // {"VersionCode":"600"} compare the same.
            String cFieldValue = conditionPart.optString(cKey);
            if (TextUtils.isEmpty(cFieldValue)) {
                return false;
            }

            // Values are trimmed before substitution and testing, so " >=21" behaves like ">=21".
            cFieldValue = cFieldValue.trim();
            // Placeholders are only substituted when the value contains "${" and a non-empty map
            // is set.
            if (mPlaceHolders != null && mPlaceHolders.size() > 0 && cFieldValue.contains("${")) {
                cFieldValue = replacePlaceholder(cFieldValue);
            }

            if (!hitCondition(cKey, cFieldValue)) {
                gDebug.d("Failed to hit condition. Key:" + cKey + ", value: " + cFieldValue);
                return false;
            }
        }

        return true;
    }

    /**
     * Take key + value pair and compare with RemoteConfigParams.
     *
     * @param key   The key.
     * @param value The value to compare.
     * @return true if RemoteConfigParams match the key + value pair.
     */
    private boolean hitCondition(String key, String value) {
        // Keys not listed below fall to default and leave isHit false, which fails the entry.
        boolean isHit = false;
        switch (key) {
            case KEY_MANUFACTURER:
                isHit = testString(value, Build.MANUFACTURER);
                break;
            case KEY_OS_VERSION_CODE:
                isHit = compareNumber(value, Build.VERSION.SDK_INT);
                break;
            case KEY_FRESH_INSTALL_VERSION_CODE:
                isHit = compareNumber(value, mParams.freshInstallVersionCode);
                break;
            case KEY_VERSION_CODE:
                isHit = compareNumber(value, mVersionCode);
                break;
            case KEY_REGION:
                isHit = testString(value, mParams.region);
                break;
            case KEY_ROM_VERSION_NAME:
                isHit = testString(value, RomUtilsController.getRomUtils().getRomVersionName());
                break;
            case KEY_HOUR_OF_DAY:
                // The hour is 0 to 23 from the default calendar, so "[9,17]" hits from 09:00
                // through 17:59. A range like "[22,2]" never hits because testRange does not wrap
                // around.
                isHit = testRange(value, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                break;
            case KEY_INSTALL_SOURCE:
                isHit = testString(value, AppRemoteConfigHost.getInstallSource(AppContext.get()));
                break;
            case KEY_LANGUAGE:
                isHit = testString(value, CustomLocaleUtils.getLocale().getLanguage());
                break;
            case KEY_RANDOM_NUMBER:
                isHit = testRange(value, mParams.randomNumber);
                break;
            case KEY_IN_INTERVAL_SINCE_FRESH_INSTALL:
            case KEY_INTERVAL_SINCE_FRESH_INSTALL:
            case KEY_OUT_INTERVAL_SINCE_FRESH_INSTALL:
                // Without a recorded fresh install time, none of the three interval keys hit.
                if (mParams.freshInstallTime <= 0) {
                    isHit = false;
                    break;
                }
                // Handle "In interval period" and "out interval period"
                long intervalInMsRequired = RemoteConfigValueParser.timePeriodStrToTimeInMs(value);
                if (intervalInMsRequired < 0) {
                    gDebug.d("Target IntervalSinceFreshInstall is in wrong format");
                    isHit = false;
                    break;
                }
                long currentInterval = System.currentTimeMillis() - mParams.freshInstallTime;
                // InIntervalSinceFreshInstall needs strictly less than the period. The other two
                // both hit from the period onward, so In and Out with the same period never hit
                // together.
                if (key.equals(KEY_IN_INTERVAL_SINCE_FRESH_INSTALL)) {
                    isHit = (currentInterval < intervalInMsRequired);
                } else {
                    isHit = (currentInterval >= intervalInMsRequired);
                }
                break;
            case KEY_BUILD_CHANNEL:
                isHit = testString(value, mParams.buildChannel);
                break;
            case KEY_FIRST_OPEN_CHANNEL:
                isHit = testString(value, mParams.firstOpenChannel);
                break;
            case KEY_SCREEN_HEIGHT_IN_DP:
                isHit = compareNumber(value, getScreenHeightInDp());
                break;
            case KEY_GP_INSTALL:
                isHit = compareBoolean(value, mIsGPInstall);
                break;
            default:
                break;
        }
        return isHit;
    }

    /**
     * Screen height in pixels, converted to dp and truncated toward zero.
     */
    private int getScreenHeightInDp() {
        Point screenSize = AndroidUtils.getScreenSize(AppContext.get());
        return (int) DensityUtils.pxToDp(AppContext.get(), screenSize.y);
    }

    /**
     * Check if value equals target.
     *
     * @param value  The value
     * @param target The target compare to.
     * @return true if value equals target.
     */
    private boolean compareBoolean(String value, boolean target) {

        // Only "YES" or "true", in any case, mean true. Any other text, such as "no" or "1",
        // requires the target to be false.
        if (value == null) {
            return target == false;
        } else if (value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("true")) {
            return target == true;
        } else {
            return target == false;
        }
    }

    /**
     * A plain integer tests equality, and negative numbers work only in this form, e.g. "-1".
     * Otherwise the value must be an operator followed by optional spaces and a non-negative
     * integer, e.g. ">= 21" hits for SDK_INT 21 and above.
     */
    private boolean compareNumber(String value, final int target) {
        boolean isHit;
        try {
            try {
                isHit = Integer.parseInt(value) == target;
            } catch (NumberFormatException e) {
                Matcher theTypeMatcher = Pattern.compile("^(<=|>=|<|>|=|!=)\\s*(\\d+)$").matcher(value);
                if (theTypeMatcher.matches()) {
                    String compareSymbol = theTypeMatcher.group(1);
                    String baseValue = theTypeMatcher.group(2);
                    if (TextUtils.isEmpty(compareSymbol) || TextUtils.isEmpty(baseValue)) {
                        return false;
                    }
                    // A base value too large for int throws here. The outer catch logs it and
                    // returns false.
                    int intBaseValue = Integer.parseInt(baseValue);
                    switch (compareSymbol) {
                        case "<=":
                            isHit = target <= intBaseValue;
                            break;
                        case ">=":
                            isHit = target >= intBaseValue;
                            break;
                        case "<":
                            isHit = target < intBaseValue;
                            break;
                        case ">":
                            isHit = target > intBaseValue;
                            break;
                        case "=":
                            isHit = target == intBaseValue;
                            break;
                        case "!=":
                            isHit = target != intBaseValue;
                            break;
                        default:
                            return false;
                    }
                } else { // Neither a number nor a comparison expression
                    return false;
                }
            }
        } catch (Exception e) {
            gDebug.e(e);
            ThinkCrashlytics.getInstance().logException(e);
            return false;
        }
        return isHit;
    }

    /**
     * "/regex/" must match the whole tested string, and "/regex/i" does the same ignoring case.
     * "!=text" and "text" compare ignoring case. A null tested value fails equality and regex
     * tests but hits every "!=" test.
     */
    private boolean testString(String value, String tested) {
        try {
            // Regular expression test
            if (value.startsWith("/")) {
                Pattern pattern;
                // The "/" check runs first. "/a/i" doesn't end with "/", so it reaches the
                // case-insensitive branch. A lone "/" throws in substring and is caught, returning
                // false.
                if (value.endsWith("/")) {
                    pattern = Pattern.compile(value.substring(1, value.length() - 1));
                } else if (value.endsWith("/i")) {
                    pattern = Pattern.compile(value.substring(1, value.length() - 2), Pattern.CASE_INSENSITIVE);
                } else {
                    gDebug.e("Invalid regex string");
                    return false;
                }

                return pattern.matcher(tested).matches();
            }

            // Not equal
            if (value.startsWith("!=")) {
                return !value.substring(2).equalsIgnoreCase(tested);
            }

            // Equal
            return value.equalsIgnoreCase(tested);
        } catch (Exception e) {
            gDebug.e(e);
            ThinkCrashlytics.getInstance().logException(e);
            return false;
        }
    }

    /**
     * Only "[start,end]" is accepted, with both ends inclusive and spaces allowed. For example,
     * "[0,49]" hits targets 0 through 49. Any other format or an unparsable number returns false.
     */
    private boolean testRange(String value, int target) {
        try {
            boolean isHit = false;
            if (value.startsWith("[") && value.endsWith("]")) {
                String[] sections = value.substring(1, value.length() - 1).trim().split(",");
                if (sections.length != 2) {
                    gDebug.e("Cannot get range from " + value.substring(1, value.length() - 1));
                    return false;
                }
                int start = Integer.parseInt(sections[0].trim());
                int end = Integer.parseInt(sections[1].trim());
                isHit = target >= start && target <= end;
            }
            return isHit;
        } catch (Exception e) {
            gDebug.e(e);
            ThinkCrashlytics.getInstance().logException(e);
            return false;
        }
    }

    /**
     * Replace placeholder.
     *
     * @param rawValue The value contains placeholder.
     * @return The value replaced place holder by the concrete value.
     */
    private String replacePlaceholder(final String rawValue) {
        if (mPlaceHolders == null) {
            return rawValue;
        }

        // Each map key is replaced everywhere it appears, in the map's iteration order. A
        // replacement that contains another key may therefore be replaced again by a later key.
        String formattedValue = rawValue;
        Set<String> placeHolders = mPlaceHolders.keySet();
        for (String placeHolder : placeHolders) {
            if (formattedValue.contains(placeHolder)) {
                String replacement = mPlaceHolders.get(placeHolder);
                if (replacement != null) {
                    formattedValue = formattedValue.replace(placeHolder, replacement);
                }
            }
        }
        return formattedValue;
    }

    /**
     * Reads Value from the hit entry, so one matching loop in get serves every result type.
     */
    private interface ActionAfterHitConditionCallback<T> {
        T get(JSONObject jsonObject, String key);
    }

}
