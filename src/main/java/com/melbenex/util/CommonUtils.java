/*
 * Static helpers shared across the app: region lookup with an override read from
 * GlobalConfigController, bucketing of durations and counts into coarse range labels,
 * human-readable time and price strings, and a few fixed build values. Every region check goes
 * through getRegion(Context), so a stored fake region changes all of them at once. The timestamp
 * formatter reads the current clock and the default time zone on each call, and for one branch it
 * briefly replaces the JVM default locale. The only static state is a logger.
 */
package com.melbenex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;

import com.melbenex.BuildConfig;
import com.melbenex.R;
import com.melbenex.data.local.sp.GlobalConfigController;
import com.welvelix.common.ThLog;
import com.welvelix.common.util.AndroidUtils;
import com.welvelix.common.util.CustomLocaleUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UnknownFormatConversionException;

public class CommonUtils {
    private static final ThLog gDebug = ThLog.fromClass(CommonUtils.class);

    /**
     * Returns the stored fake region when one is set, otherwise the device region from
     * AndroidUtils. The case is not normalised here, so callers compare with equalsIgnoreCase.
     */
    public static String getRegion(Context context) {
        if (!TextUtils.isEmpty(GlobalConfigController.INSTANCE.getFakeRegion())) {
            return GlobalConfigController.INSTANCE.getFakeRegion();
        } else {
            return AndroidUtils.getRegion(context);
        }
    }

    /**
     * Falls back to defaultRegion when the resolved region is null or empty.
     */
    public static String getRegion(Context context, String defaultRegion) {
        String region = getRegion(context);
        if (!TextUtils.isEmpty(region)) {
            return region;
        } else {
            return defaultRegion;
        }
    }

    public static boolean isChinaMainLand(Context context) {
        return "CN".equalsIgnoreCase(getRegion(context));
    }

    /**
     * True for the SG, HK and TW regions, or for any region when the app locale's language code
     * contains "zh". CN on its own does not qualify unless the locale is Chinese.
     */
    public static boolean shouldSupportSpringFestivalSale(Context context) {
        String region = getRegion(context);
        if ("SG".equalsIgnoreCase(region) || "HK".equalsIgnoreCase(region) || "TW".equalsIgnoreCase(region)) {
            return true;
        }

        return CustomLocaleUtils.getLocale().getLanguage().contains("zh");
    }

    public static boolean isInChinaMainLand(Context context) {
        return getRegion(context).equalsIgnoreCase("CN");
    }

    /**
     * Covers API level 24 (N) and below.
     */
    public static boolean isForegroundServiceWithoutNotificationSupported() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.N;
    }

    /**
     * Input is in milliseconds and is cut to whole seconds before bucketing. From 10s to 499s the
     * buckets are 10s wide: 237000 ms gives 237, lower 23, and the label "230s ~ 240s". From 500s
     * to 999s they are 100s wide: 742s gives "700s ~ 800s". Negative input falls into the first
     * bucket.
     */
    public static String usedTimeRange(long time) {
        time /= 1000;
        if (time < 5) {
            return "0s ~ 5s";
        } else if (time < 10) {
            return "5s ~ 10s";
        } else if (time < 500) {
            long lower = time / 10L;
            return lower + "0s ~ " + (lower + 1) + "0s";
        } else if (time < 1000) {
            long lower = time / 100L;
            return lower + "00s ~ " + (lower + 1) + "00s";
        } else {
            return "> 1000s";
        }
    }

    /**
     * Maps a count to a label: exactly 0, then fixed bands up to 100, then bands of 100, 1k and
     * 10k. For example, 4567 gives lower 4 and "4k ~ 5k", and 23456 gives lower 2 and "20k ~ 30k".
     * Negative values return "0 ~ 5".
     */
    public static String numberRange(long number) {
        if (number == 0L) {
            return "0";
        } else if (number < 5) {
            return "0 ~ 5";
        } else if (number < 10) {
            return "5 ~ 10";
        } else if (number < 20) {
            return "10 ~ 20";
        } else if (number < 50) {
            return "20 ~ 50";
        } else if (number < 100) {
            return "50 ~ 100";
        } else if (number < 1000) {
            long lower = number / 100L;
            return lower + "00 ~ " + (lower + 1) + "00";
        } else if (number < 10000) {
            long lower = number / 1000L;
            return lower + "k ~ " + (lower + 1) + "k";
        } else if (number < 100000) {
            long lower = number / 10000L;
            return lower + "0k ~ " + (lower + 1) + "0k";
        } else {
            return "> 100k";
        }

    }

    /**
     * Formats dateTaken (epoch ms) as today, yesterday, a date without the year for the current
     * calendar year, or a medium date otherwise. Each form is followed by the 24-hour time in the
     * default zone. Timestamps later than now skip the relative labels and use the medium date.
     */
    public static String getHumanFriendlyTimeStamp(Context context, long dateTaken) {
        long now = System.currentTimeMillis();

        // The given timestamp as a date
        Date date = new Date(now);
        date.setTime(dateTaken);

        String result;

        // The time suffix uses Locale.US, so its digits stay ASCII whatever the app locale is.
        String suffix = new SimpleDateFormat(" HH:mm", Locale.US).format(date);

        try {
            if (now < dateTaken) {
                result = DateFormat.getDateInstance(DateFormat.MEDIUM, CustomLocaleUtils.getLocale()).format(date) + suffix;
            } else {
                // Days are counted by whole-day division of local-time milliseconds, so boundaries
                // fall at local midnight.
                int days = (int) ((now + TimeZone.getDefault().getOffset(now)) / DateUtils.DAY_IN_MILLIS - (dateTaken + TimeZone.getDefault().getOffset(dateTaken)) / DateUtils.DAY_IN_MILLIS);
                // The "same year" test compares calendar years in the default time zone.
                int lastYear = getCalendarYear(now) - getCalendarYear(dateTaken);
                // Worked case: in a UTC+8 zone, with now at 01:00 local and dateTaken at 23:00
                // local the evening before, the two times are only two hours apart but land on
                // different local day indices. So days is 1 and the yesterday label is chosen.
                if (days == 0) {
                    result = context.getString(R.string.today) + suffix;
                } else if (days == 1) {
                    result = context.getString(R.string.yesterday) + suffix;
                } else if (lastYear == 0) {
                    // DateUtils.formatDateTime formats with the JVM default locale, so the app
                    // locale is installed for this one call. The previous default is restored in
                    // finally even if formatting throws.
                    Locale defaultLocale = Locale.getDefault();
                    Locale.setDefault(CustomLocaleUtils.getLocale());
                    try {
                        result = DateUtils.formatDateTime(context, dateTaken, DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE) + suffix;
                    } finally {
                        Locale.setDefault(defaultLocale);
                    }
                } else {
                    result = DateFormat.getDateInstance(DateFormat.MEDIUM, CustomLocaleUtils.getLocale()).format(date) + suffix;
                }
            }
        } catch (UnknownFormatConversionException e) {
            // If any branch throws UnknownFormatConversionException, the message is logged and the
            // medium date form is used instead, which drops the today and yesterday labels.
            gDebug.w(e.getMessage());
            result = DateFormat.getDateInstance(DateFormat.MEDIUM, CustomLocaleUtils.getLocale()).format(date) + suffix;
        }

        return result;
    }

    /**
     * Get a human friendly String of the ms time size.
     */
    public static String getHumanFriendlyTimeSize(long timeSize) {
        String humanFriendlySize;

        // The unit is the largest threshold reached, shown with one decimal: 5400000 ms is "1.5
        // h", 90000 ms is "1.5 m" and 1500 ms is "1.5 s". Below one second the raw count is shown
        // with "ms".
        if (timeSize >= 60 * 60 * 1000) {
            humanFriendlySize = String.format(Locale.US, "%.1f h", timeSize / (60 * 60 * 1000f));
        } else if (timeSize >= 60 * 1000) {
            humanFriendlySize = String.format(Locale.US, "%.1f m", timeSize / (60 * 1000f));
        } else if (timeSize >= 1000) {
            humanFriendlySize = String.format(Locale.US, "%.1f s", timeSize / (1000f));
        } else {
            humanFriendlySize = timeSize + " ms";
        }
        return humanFriendlySize;

    }

    /**
     * This formatter and the next use the device default locale and time zone, not the app locale
     * from CustomLocaleUtils.
     */
    public static String getHumanFriendlyTimeStartWithHours(long time){
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));

    }

    public static String getHumanFriendlyTimeStartWithMonth(long time){
        return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /**
     * True only when a positive install time is stored and it falls on the same local calendar day
     * as now. A missing or zero install time counts as not fresh.
     */
    public static boolean isFreshUser(Context context) {
        long installTime = GlobalConfigController.INSTANCE.getInstallTime();
        if (installTime <= 0) {
            return false;
        }

        return isSameDay(new Date(installTime), new Date());
    }

    public static <T> boolean isCollectionEmpty(Collection<T> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * The symbol comes from Currency for the default locale, and the amount always has exactly two
     * decimals with the default locale's separator, so ("USD", 9.5) gives "$9.50" in a US locale.
     * Currency.getInstance throws IllegalArgumentException for an unknown code.
     */
    public static String getPriceText(String currencyCode, double price) {
        final Currency currency = Currency.getInstance(currencyCode);
        final DecimalFormat df = new DecimalFormat("0.00");
        return currency.getSymbol() + df.format(price);
    }

    /**
     * Same formatting as getPriceText, but the symbol and the amount come back as a pair instead
     * of one joined string.
     */
    public static Pair<String, String> getPriceTextInfo(String currencyCode, double price) {
        final Currency currency = Currency.getInstance(currencyCode);
        final DecimalFormat df = new DecimalFormat("0.00");
        return Pair.create(currency.getSymbol(), df.format(price));
    }

    /**
     * Returns the year in the default time zone; getHumanFriendlyTimeStamp uses it to tell this
     * year's dates from earlier ones.
     */
    private static int getCalendarYear(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Compares both dates as yyyyMMdd strings in the default time zone, so two dates count as the
     * same day when they share a local calendar day.
     */
    private static boolean isSameDay(Date date1, Date date2) {
        @SuppressLint("SimpleDateFormat") final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",
                Locale.getDefault());
        return sdf.format(date1).equals(sdf.format(date2));
    }

    /**
     * 原价 * (1 - 折扣百分比) = 现价
     */
    public static double getOriginalPrice(double price, double percent) {
        // Reverses price = original * (1 - percent), where percent is a fraction: price 7 with
        // percent 0.3 gives 10. When 1 - percent is 0.001 or less, which includes any percent of 1
        // or more, 0.0 is returned instead of dividing by zero or a negative.
        if ((1 - percent) > 0.001) {
            return price / (1 - percent);
        }
        return 0.0;
    }

    /**
     * Returns fixed constants; only the version code is read from BuildConfig.
     */
    public static String getPackageName() {
        return "file.recovery.restore.undelete.photo.recover.lost.video.cn";
    }

    public static int getVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    public static String getVersionName() {
        return "1.0.5";
    }

    public static boolean isDebugBuild() {
        return false;
    }
}
