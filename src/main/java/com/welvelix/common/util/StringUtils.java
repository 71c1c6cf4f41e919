/*
 * Static string helpers with no shared state beyond a logger. They cover hex conversion and SHA-1
 * hashing, comparisons of CharArrayBuffer contents, compact formatting of numbers, byte sizes and
 * durations, and small parsers for emails, URLs, integers, colors, key=value pairs and query
 * strings. Size and duration formatting use the locale from CustomLocaleUtils, while
 * formatAsPercentage and getHumanFriendlyNumber use the default locale.
 */
package com.welvelix.common.util;

import android.database.CharArrayBuffer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.util.Pair;

import com.welvelix.common.ThLog;

import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public class StringUtils {
    private static final ThLog gDebug = ThLog.fromClass(StringUtils.class);

    /**
     * Masks each byte with 255 to avoid sign extension and pads single digits, so each byte gives
     * two lowercase chars: -1 gives ff and 10 gives 0a.
     */
    public static String bytes2Hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            String hexString = Integer.toHexString(b & 255);
            if (hexString.length() == 1) {
                sb.append("0");
            }
            sb.append(hexString);
        }
        return sb.toString();
    }

    /**
     * Reads two characters per byte and ignores an odd trailing character. Values above 127 wrap
     * through byteValue, so ff gives -1, and non-hex characters throw NumberFormatException.
     */
    public static byte[] hex2Bytes(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int start = i * 2;
            bytes[i] = Integer.valueOf(hexString.substring(start, start + 2), 16).byteValue();
        }
        return bytes;
    }

    public static String sha1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        // ISO-8859-1 encodes one byte per char, so text.length() equals the encoded length. The
        // digest comes back as 40 hex chars.
        messageDigest.update(text.getBytes("iso-8859-1"), 0, text.length());
        return bytes2Hex(messageDigest.digest());
    }

    public static String nonNullString(String str) {
        // Maps both null and empty to the empty string.
        return TextUtils.isEmpty(str) ? "" : str;
    }

    /**
     * Walks backwards over the last target.sizeCopied chars of source, comparing each lowercased.
     * An empty target always matches.
     */
    public static boolean endWithIgnoreCase(CharArrayBuffer source, CharArrayBuffer target) {
        if (target.sizeCopied > source.sizeCopied) {
            return false;
        }
        for (int i = target.sizeCopied - 1; i >= 0; i--) {
            int sourceSize = source.sizeCopied;
            int targetSize = target.sizeCopied;
            if (Character.toLowerCase(target.data[i]) != Character.toLowerCase(source.data[(sourceSize - targetSize) + i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the first sizeCopied chars case-sensitively; anything in data beyond sizeCopied is
     * ignored.
     */
    public static boolean equals(CharArrayBuffer source, CharArrayBuffer target) {
        if (target.sizeCopied != source.sizeCopied) {
            return false;
        }
        for (int i = 0; i < source.sizeCopied; i++) {
            if (source.data[i] != target.data[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rounds down to one decimal with no grouping. So 1,234,567 gives 1.2m and 12,345 gives 12.3k.
     * From 100,000 and from 100,000,000 up, whole units are used, so 123,456 gives 123k and
     * 250,000,000 gives 250m. Below 10,000, negatives included, the plain number is returned.
     */
    public static String getHumanFriendlyNumber(long number) {
        NumberFormat numberInstance = NumberFormat.getNumberInstance();
        numberInstance.setMaximumFractionDigits(1);
        numberInstance.setRoundingMode(RoundingMode.FLOOR);
        numberInstance.setGroupingUsed(false);
        if (number >= 100000000) {
            StringBuilder sb = new StringBuilder();
            sb.append(number / 1000000);
            sb.append("m");
            return sb.toString();
        } else if (number >= 1000000) {
            StringBuilder sb = new StringBuilder();
            sb.append(numberInstance.format(number / 1000000.0));
            sb.append("m");
            return sb.toString();
        } else if (number >= 100000) {
            StringBuilder sb = new StringBuilder();
            sb.append(number / 1000);
            sb.append("k");
            return sb.toString();
        } else if (number >= 10000) {
            StringBuilder sb = new StringBuilder();
            sb.append(numberInstance.format(number / 1000.0));
            sb.append("k");
            return sb.toString();
        } else {
            return String.valueOf(number);
        }
    }

    public static String getHumanFriendlyByteCount(long bytes) {
        if (bytes == 0) {
            return "0 KB";
        }
        if (bytes < 1024) {
            return bytes + " B";
        }
        double d = bytes;
        // bytes is at least 1024 here, so exponent is at least 1 and indexes units from K. For
        // 1536, exponent is 1, giving K, and 1536/1024 = 1.5, so the result is 1.5 KB.
        int exponent = (int) (Math.log(d) / Math.log(1024.0d));
        StringBuilder sb = new StringBuilder();
        String units = "KMGTPE";
        sb.append(units.charAt(exponent - 1));
        sb.append("");
        return String.format(CustomLocaleUtils.getLocale(), "%.1f %sB", d / Math.pow(1024.0d, exponent), sb.toString());
    }

    public static String formatDuration(long seconds) {
        return formatDuration(seconds, false);
    }

    public static String formatDuration(long seconds, boolean withColon) {
        return formatDuration(seconds, withColon, false, null);
    }

    /**
     * Without withDay, or under a day, hours appear only from 3600 s up and are not capped. So
     * 3725 gives 01:02:05, or 010205 without colons, 125 gives 02:05, and 90061 gives 25:01:01.
     * With withDay and at least 86400 s, dayFormat is prepended as a pattern that takes the day
     * count first; a pattern %dd with 90061 gives 1d 01:01:01.
     */
    public static String formatDuration(long seconds, boolean withColon, boolean withDay, String dayFormat) {
        String minuteFormat;
        String hourFormat = "%02d:%02d:%02d";
        if (!withDay || seconds < 86400) {
            if (seconds >= 3600) {
                if (!withColon) {
                    hourFormat = "%02d%02d%02d";
                }
                return String.format(CustomLocaleUtils.getLocale(), hourFormat, seconds / 3600, (seconds % 3600) / 60, seconds % 60);
            }
            if (withColon) {
                minuteFormat = "%02d:%02d";
            } else {
                minuteFormat = "%02d%02d";
            }
            return String.format(CustomLocaleUtils.getLocale(), minuteFormat, (seconds % 3600) / 60, seconds % 60);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(dayFormat);
        sb.append(" ");
        if (!withColon) {
            hourFormat = "%02d%02d%02d";
        }
        sb.append(hourFormat);
        return String.format(CustomLocaleUtils.getLocale(), sb.toString(), seconds / 86400, (seconds % 86400) / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * Truncates milliseconds to whole seconds and omits leading zero units: 3,725,000 ms gives
     * 1h2m5s, 65,000 gives 1m5s and 999 gives 0s.
     */
    public static String formatDurationWithUnit(long ms) {
        long seconds = ms / 1000;
        if (seconds >= 3600) {
            return String.format(CustomLocaleUtils.getLocale(), "%dh%dm%ds", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
        }
        if (seconds >= 60) {
            return String.format(CustomLocaleUtils.getLocale(), "%dm%ds", (seconds % 3600) / 60, seconds % 60);
        }
        return String.format(CustomLocaleUtils.getLocale(), "%ds", seconds % 60);
    }

    public static boolean validateEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Returns the first substring matching Android's web URL pattern, or null.
     */
    public static String getUrl(String text) {
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    /**
     * Null or text outside the int range fails to parse, which is logged and gives false.
     */
    public static boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            gDebug.e(e);
            return false;
        }
    }

    public static boolean isLong(String str) {
        try {
            Long.parseLong(str);
            return true;
        } catch (NumberFormatException e) {
            gDebug.e(e);
            return false;
        }
    }

    public static String getColorString(int color) {
        // Forcing the alpha byte to ff makes the hex always eight chars, so the substring keeps
        // only RGB: 0x123456 gives #123456.
        String hexString = Integer.toHexString(color | 0xFF000000);
        if (hexString.length() == 8) {
            // Drop the alpha channel
            hexString = hexString.substring(2);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("#");
        sb.append(hexString);
        return sb.toString();
    }

    /**
     * Needs exactly one = with non-blank sides, and both parts are trimmed. So a = b gives (a, b).
     * Both a=b=c and a= give null, the latter because split drops trailing empty strings.
     */
    public static Pair<String, String> parseKeyValuePair(String keyValuePair) {
        if (TextUtils.isEmpty(keyValuePair)) {
            return null;
        }
        String[] split = keyValuePair.split("=");
        if (split.length != 2) {
            return null;
        }
        if (TextUtils.isEmpty(split[0].trim()) || TextUtils.isEmpty(split[1].trim())) {
            return null;
        }
        return new Pair<>(split[0].trim(), split[1].trim());
    }

    /**
     * Builds a pattern with decimalCount decimals and scales the fraction to percent, so 0.1234
     * with 1 gives 12.3%.
     */
    public static String formatAsPercentage(double percentage, int decimalCount) {
        StringBuilder sb = new StringBuilder();
        sb.append("%.");
        sb.append(decimalCount);
        sb.append("f");
        return String.format(sb.toString(), percentage * 100.0d) + "%";
    }

    /**
     * Splits on & and then on =, skipping pieces without exactly one = or with an empty side. Only
     * values are URL-decoded, and a repeated key keeps its last value, so a=1&b=x%20y maps a to 1
     * and b to x y. Returns null for null or empty input or when splitting leaves no parts, as
     * with &.
     */
    public static Map<String, String> urlParametersToMap(String paramsString) {
        String[] split;
        if (TextUtils.isEmpty(paramsString) || (split = paramsString.split("&")) == null || split.length <= 0) {
            return null;
        }
        Map<String, String> hashMap = new HashMap<>(split.length);
        for (String param : split) {
            String[] keyValue = param.split("=");
            if (keyValue != null && keyValue.length == 2 && !TextUtils.isEmpty(keyValue[0]) && !TextUtils.isEmpty(keyValue[1])) {
                hashMap.put(keyValue[0], Uri.decode(keyValue[1]));
            }
        }
        return hashMap;
    }
}
