/*
 * Turns raw remote config strings into booleans, time periods, dates, ranges, percentages,
 * numbers, strings and string arrays. Most getters return the caller's default when the raw value
 * is null or equals the configured default string. Otherwise they trim it and pass it through
 * parseRangeOrWeight before converting. A value containing "|" is a list of options: if it also
 * contains "[", the option whose inclusive range holds the fixed number set at construction is
 * chosen, so the result is stable for one parser; otherwise one option is drawn at random by
 * weight on each call. getString first substitutes placeholders, and the ThJSONObject helpers turn
 * object keys into pairs.
 */
package com.welvelix.common.remoteconfig;

import android.text.TextUtils;
import android.util.Pair;

import com.welvelix.common.ThLog;
import com.welvelix.common.util.CustomLocaleUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class RemoteConfigValueParser {
    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("350A020B2B02350801090D3831170B1A0A343E1505021D"));

    /**
     * parseRangeOrWeight maps this marker to "" only when the whole input equals it; an option
     * picked from a "|" list keeps the literal marker text.
     */
    private final String EMPTY_STRING = "$$EMPTY$$";

    /**
     * String.split takes a regular expression, so the pipe is escaped here, while the plain form
     * below is used for contains checks.
     */
    private final String ARRAY_SPLITTER_REG = "\\|";
    private final String ARRAY_SPLITTER = "|";
    private final String BOOLEAN_YES = "YES";
    private final String BOOLEAN_NO = "NO";
    private final String WEIGHT_START = "{";
    private final String WEIGHT_END = "}";
    private final String RANGE_START = "[";
    private final String RANGE_END = "]";
    private final String RANGE_SPLITTER = ",";
    private final String VALUE_PAIR_SPLITTER = "->";

    /**
     * A raw value equal to this, or null, counts as unset. With the initial "", an empty raw value
     * makes every getter return the caller's default.
     */
    private String mDefaultString = "";
    /**
     * Compared against inclusive [min,max] bounds in range lists; a negative value makes
     * range-list selection return null.
     */
    private int mFixedRandomNumber;

    // Placeholder mapping: each key found in a raw string (e.g. "${NAME}") is replaced with its value.
    private Map<String, String> mPlaceHolders;

    public RemoteConfigValueParser(int fixedRandomNumber) {
        mFixedRandomNumber = fixedRandomNumber;
    }

    public RemoteConfigValueParser(int fixedRandomNumber, String defaultString) {
        mFixedRandomNumber = fixedRandomNumber;
        mDefaultString = defaultString;
    }

    public void setDefaultString(String defaultString) {
        mDefaultString = defaultString;
    }

    public void setPlaceHolders(Map<String, String> placeHolders) {
        mPlaceHolders = placeHolders;
    }

    /**
     * The match ignores case after trimming, so " yes " gives true; a list such as "YES{3}|NO"
     * picks one answer at random first, and any other text logs and falls back.
     */
    public boolean getBooleanWithYesOrNo(String rawString, boolean defaultValue) {
        if (isDefaultString(rawString)) {
            return defaultValue;
        }

        String parsedString = parseRangeOrWeight(rawString.trim());
        if (BOOLEAN_YES.equalsIgnoreCase(parsedString)) {
            return true;
        } else if (BOOLEAN_NO.equalsIgnoreCase(parsedString)) {
            return false;
        } else {
            gDebug.e("Boolean string " + parsedString + ", return default value");
            return defaultValue;
        }
    }

    /**
     * Example: "30m" gives 30 × 60,000 = 1,800,000 ms; an unknown unit or a non-numeric body gives
     * -1 and the default is returned.
     */
    public long getTimePeriod(String rawString, long defaultValue) {
        if (isDefaultString(rawString)) {
            return defaultValue;
        }

        String parsedString = parseRangeOrWeight(rawString.trim());
        long timePeriod = timePeriodStrToTimeInMs(parsedString);
        if (timePeriod < 0) {
            gDebug.e("Time string is in wrong format: " + parsedString + ", return default value");
            return defaultValue;
        } else {
            return timePeriod;
        }
    }

    /**
     * The text is parsed as yyyyMMdd in the device's default time zone, so "20240101" gives the
     * millisecond value of that local midnight.
     */
    public long getDate(String rawString, long defaultValue) {
        if (isDefaultString(rawString)) {
            return defaultValue;
        }

        String parsedString = parseRangeOrWeight(rawString.trim());
        long date = dateStrToTimeInUtc(parsedString);
        if (date < 0) {
            gDebug.e("Date string is in wrong format: " + parsedString + ", return default value");
            return defaultValue;
        }
        return date;
    }

    /**
     * Skips list selection and only accepts "[a,b]" with exactly two integers, e.g. "[10, 20]"
     * gives (10, 20); "[1,2,3]" or missing brackets returns the default.
     */
    public Pair<Integer, Integer> getRange(String rawValue, Pair<Integer, Integer> defaultValue) {
        if (isDefaultString(rawValue)) {
            return defaultValue;
        }

        String bracketedRangeStr = rawValue.trim();
        if (bracketedRangeStr.startsWith(RANGE_START) && bracketedRangeStr.endsWith(RANGE_END) && bracketedRangeStr.contains(RANGE_SPLITTER)) {
            String rangeStr = bracketedRangeStr.substring(1, bracketedRangeStr.length() - 1);
            String[] values = rangeStr.split(RANGE_SPLITTER);
            if (values.length != 2) {
                gDebug.e("Percentage string in wrong format: " + bracketedRangeStr + ", return default value");
                return defaultValue;
            } else {
                try {
                    return new Pair<>(Integer.valueOf(values[0].trim()), Integer.valueOf(values[1].trim()));
                } catch (Exception e) {
                    gDebug.e(e);
                    return defaultValue;
                }
            }
        } else {
            gDebug.e("Range string is in wrong format: " + bracketedRangeStr + ", return default value");
            return defaultValue;
        }
    }

    /**
     * Keeps only keys whose time period parses to a positive value, in iterator order. A null
     * object gives the default, and an object with no such keys gives an empty list.
     */
    public List<Pair<String, Long>> getKeyTimeValuePairList(ThJSONObject jsonObject, List<Pair<String, Long>> defaultValue) {
        if (jsonObject == null) {
            return defaultValue;
        }

        List<Pair<String, Long>> result = new ArrayList<>();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            long time = jsonObject.getTimePeriod(key, 0);
            if (time > 0) {
                result.add(new Pair<>(key, time));
            }
        }

        return result;
    }

    /**
     * Returns the first key whose long value is positive; when none qualifies the result is null
     * rather than defaultValue.
     */
    public Pair<String, Long> getKeyTimeValuePair(ThJSONObject jsonObject, Pair<String, Long> defaultValue) {
        if (jsonObject == null) {
            return defaultValue;
        }

        Iterator<String> iterator = jsonObject.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            long value = jsonObject.getLong(key, 0);
            if (value > 0) {
                return new Pair<>(key, value);
            }
        }

        return null;
    }

    /**
     * Keys whose string value is null or empty are left out.
     */
    public List<Pair<String, String>> getKeyTextValuePairList(ThJSONObject jsonObject, List<Pair<String, String>> defaultValue) {
        if (jsonObject == null) {
            return defaultValue;
        }

        List<Pair<String, String>> result = new ArrayList<>();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = jsonObject.getString(key, null);
            if (!TextUtils.isEmpty(value)) {
                result.add(new Pair<>(key, value));
            }
        }

        return result;
    }

    /**
     * Example: "12.5%" gives 0.125. A bare "%", a value without the sign, or a null from list
     * selection with no matching option logs and returns the default.
     */
    public float getPercentage(String rawString, float defaultValue) {
        if (isDefaultString(rawString)) {
            return defaultValue;
        }

        String percentageStr = parseRangeOrWeight(rawString.trim());
        if (percentageStr == null || !percentageStr.endsWith("%") || percentageStr.length() <= 1) {
            gDebug.e("Percentage string is in wrong format: " + percentageStr + ", return default value");
            return defaultValue;
        }

        try {
            float result = Float.parseFloat(percentageStr.substring(0, percentageStr.length() - 1));
            return result / 100;
        } catch (NumberFormatException e) {
            gDebug.e(e);
            return defaultValue;
        }
    }

    /**
     * If list selection yields null, Long.parseLong(null) throws NumberFormatException, which is
     * caught here and gives the default.
     */
    public long getLong(String rawString, long defaultValue) {
        if (isDefaultString(rawString)) {
            return defaultValue;
        }

        String longStr = parseRangeOrWeight(rawString.trim());
        try {
            return Long.parseLong(longStr);
        } catch (NumberFormatException e) {
            gDebug.e(e);
            return defaultValue;
        }
    }

    /**
     * NullPointerException is caught as well because Double.parseDouble throws it for a null from
     * list selection.
     */
    public double getDouble(String rawString, double defaultValue) {
        if (isDefaultString(rawString)) {
            return defaultValue;
        }

        String doubleStr = parseRangeOrWeight(rawString.trim());
        try {
            return Double.parseDouble(doubleStr);
        } catch (NumberFormatException | NullPointerException e) {
            gDebug.e(e);
            return defaultValue;
        }
    }

    /**
     * Unweighted items are collected in order and returned together, and when at least one exists
     * all weighted items are ignored. Only when every item is weighted is a single one drawn, e.g.
     * ["a{1}","b{3}"] returns ["b"] three times in four.
     */
    public String[] getStringArray(JSONArray jsonArray, String[] defaultValue) {
        if (jsonArray == null) {
            return defaultValue;
        }

        try {

            List<String> dataList = null;
            List<StringWithWeight> dataWithWeightList = null;

            for (int i = 0; i < jsonArray.length(); i++) {
                String rawString = jsonArray.getString(i);
                StringWithWeight stringWithWeight = parseStringArrayItem(rawString);
                if (stringWithWeight == null) {
                    continue;
                }

                // A weight of -1 marks a plain value, including a value picked from a "|" list,
                // which may be null when nothing matched and is then dropped.
                if (stringWithWeight.weight == -1) {
                    if (stringWithWeight.value != null) {
                        if (dataList == null) {
                            dataList = new ArrayList<>();
                        }
                        dataList.add(stringWithWeight.value);
                    }
                } else {
                    if (dataWithWeightList == null) {
                        dataWithWeightList = new ArrayList<>();
                    }
                    dataWithWeightList.add(stringWithWeight);
                }
            }

            if (dataList != null) {
                return dataList.toArray(new String[]{});
            } else if (dataWithWeightList != null) {
                String chosen = chooseDataWithWeight(dataWithWeightList);
                return chosen != null ? new String[]{chosen} : defaultValue;
            } else {
                return defaultValue;
            }

        } catch (JSONException e) {
            gDebug.e(e);
            return defaultValue;
        }
    }

    /**
     * Checks run in order "|", then "[", then "{", so "x[1,5]|y" is handled as a list. For
     * "dataA[1,50]" with a fixed number of 30, "dataA" is kept; with 60 the item is dropped.
     */
    private StringWithWeight parseStringArrayItem(String rawString) {
        rawString = rawString.trim();
        if (TextUtils.isEmpty(rawString)) {
            return null;
        }

        StringWithWeight stringWithWeight = null;

        if (rawString.contains(ARRAY_SPLITTER)) {
            // format: a|b|c
            String randomStr = parseRangeOrWeight(rawString);
            stringWithWeight = new StringWithWeight(randomStr, -1);
        } else if (rawString.contains(RANGE_START)) {
            // format: dataA[1,50]

            try {
                // A missing "]" makes indexOf return -1, so substring throws, the exception is
                // logged and the item is dropped.
                String rangeStr = rawString.substring(rawString.indexOf(RANGE_START) + RANGE_START.length(), rawString.indexOf(RANGE_END));
                String[] values = rangeStr.trim().split(RANGE_SPLITTER);
                if (values.length != 2) {
                    gDebug.e("Cannot get range from " + rangeStr);
                    return null;
                }

                int rangeMin = Integer.parseInt(values[0].trim());
                int rangeMax = Integer.parseInt(values[1].trim());

                if (rangeMin <= mFixedRandomNumber && rangeMax >= mFixedRandomNumber) {
                    String realString = rawString.substring(0, rawString.indexOf(RANGE_START));
                    stringWithWeight = new StringWithWeight(realString, -1);
                } else {
                    gDebug.d("User random number doesn't hit. FixedRandomNumber: " + mFixedRandomNumber + ", Range: " + rangeStr);
                }
            } catch (Exception e) {
                gDebug.e(e);
            }
        } else if (rawString.contains(WEIGHT_START)) {
            // format: dataB{10}

            int weight = 0;
            try {
                String number = rawString.substring(rawString.indexOf(WEIGHT_START) + WEIGHT_START.length(), rawString.indexOf(WEIGHT_END));
                weight = Integer.parseInt(number);
                // If the weight text is not an integer, the catch keeps the whole raw item, braces
                // included, as a plain value.
                String realString = rawString.substring(0, rawString.indexOf(WEIGHT_START));
                stringWithWeight = new StringWithWeight(realString, weight);
            } catch (Exception e) {
                gDebug.e(e);
                stringWithWeight = new StringWithWeight(rawString, -1);
            }
        } else {
            stringWithWeight = new StringWithWeight(rawString, -1);
        }

        return stringWithWeight;
    }

    /**
     * Placeholders are applied only when the map is non-empty and the raw text contains "${". The
     * replaced text is not trimmed, while text without placeholders is.
     */
    public String getString(String rawString, String defaultString) {
        if (isDefaultString(rawString)) {
            return defaultString;
        }

        String maybeReplaceStr = null;
        if (mPlaceHolders != null && mPlaceHolders.size() > 0) {
            if (rawString.contains("${")) {
                maybeReplaceStr = replacePlaceholder(rawString);
                gDebug.d("Replace place holder. RawString: " + rawString + ", ReplaceString:" + maybeReplaceStr);
            }
        }
        String stringForFormat = (maybeReplaceStr == null ? rawString.trim() : maybeReplaceStr);

        return parseRangeOrWeight(stringForFormat);
    }

    /**
     * Each map key is replaced literally wherever it occurs, in the map's iteration order, so a
     * value that contains another key may be expanded again depending on that order. Keys mapped
     * to null are left in place.
     */
    private String replacePlaceholder(String rawString) {
        if (mPlaceHolders == null) {
            return rawString;
        }

        Iterator<String> iterator = mPlaceHolders.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (rawString.contains(key)) {
                String value = mPlaceHolders.get(key);
                if (value != null) {
                    rawString = rawString.replace(key, value);
                }
            }
        }

        return rawString;
    }

    private boolean isDefaultString(String rawString) {
        return rawString == null || TextUtils.equals(rawString, mDefaultString);
    }

    /**
     * Text without "|" passes through unchanged. With "|", any "[" anywhere switches the whole
     * value to range selection instead of weights.
     */
    private String parseRangeOrWeight(String rawString) {
        String result = rawString;
        if (rawString.contains(ARRAY_SPLITTER)) {
            if (rawString.contains(RANGE_START)) {
                result = getStringWithRange(rawString);
            } else {
                result = getStringWithWeight(rawString);
            }
        }

        if (EMPTY_STRING.equals(rawString)) {
            result = "";
        }
        return result;
    }

    /**
     * Options default to weight 1, so "a{2}|b" has a total of 3 and gives "a" two times in three.
     * An option with malformed braces is skipped.
     */
    private String getStringWithWeight(String rawValue) {
        if (rawValue == null) {
            return null;
        }

        if (rawValue.contains(ARRAY_SPLITTER)) {
            String[] data = rawValue.split(ARRAY_SPLITTER_REG);

            List<StringWithWeight> dataList = new ArrayList<>();
            for (String dataItem : data) {
                dataItem = dataItem.trim();
                int weight = 1;
                if (dataItem.contains(WEIGHT_START)) {
                    try {
                        String number = dataItem.substring(dataItem.indexOf(WEIGHT_START) + WEIGHT_START.length(), dataItem.indexOf(WEIGHT_END));
                        weight = Integer.parseInt(number);
                        dataItem = dataItem.substring(0, dataItem.indexOf(WEIGHT_START));
                    } catch (Exception e) {
                        gDebug.e(e);
                        continue;
                    }
                }
                dataList.add(new StringWithWeight(dataItem, weight));
            }

            return chooseDataWithWeight(dataList);
        }

        return null;
    }

    /**
     * Draws from 0 to total-1 and walks the running sum. For weights [2,1], draws 0 and 1 pick the
     * first item and 2 picks the second. A total of zero or less returns null, and a new Random
     * per call makes repeated calls vary.
     */
    private String chooseDataWithWeight(List<StringWithWeight> dataList) {
        if (dataList == null) {
            return null;
        }

        int totalWeight = 0;

        for (StringWithWeight item : dataList) {
            totalWeight += item.weight;
        }

        gDebug.d("Total weight: " + totalWeight);
        if (totalWeight <= 0) {
            return null;
        }
        Random random = new Random();
        int randomNumber = random.nextInt(totalWeight);
        gDebug.d("randomNumber: " + randomNumber);

        totalWeight = 0;
        for (StringWithWeight item : dataList) {
            totalWeight += item.weight;
            if (randomNumber < totalWeight) {
                gDebug.d("DataWithWeightChosen: " + item.value);
                return item.value;
            }
        }

        return null;
    }

    /**
     * Options without brackets keep the range 0..0, so they match only a fixed number of 0.
     * Example: "A[0,49]|B[50,99]" with 72 gives "B".
     */
    private String getStringWithRange(String rawValue) {
        if (rawValue.contains(ARRAY_SPLITTER)) {
            String[] data = rawValue.split(ARRAY_SPLITTER_REG);

            List<StringWithRange> dataList = new ArrayList<>();
            for (String dataItem : data) {
                dataItem = dataItem.trim();
                int rangeMin = 0;
                int rangeMax = 0;
                if (dataItem.contains(RANGE_START)) {
                    try {
                        String rangeStr = dataItem.substring(dataItem.indexOf(RANGE_START) + RANGE_START.length(), dataItem.indexOf(RANGE_END));
                        String[] values = rangeStr.trim().split(RANGE_SPLITTER);
                        if (values.length != 2) {
                            gDebug.e("Cannot get range from " + rangeStr);
                            continue;
                        }

                        rangeMin = Integer.parseInt(values[0].trim());
                        rangeMax = Integer.parseInt(values[1].trim());
                        dataItem = dataItem.substring(0, dataItem.indexOf(RANGE_START));
                    } catch (Exception e) {
                        gDebug.e(e);
                        continue;
                    }
                }

                dataList.add(new StringWithRange(dataItem, rangeMin, rangeMax));
            }

            return chooseDataWithByFixedRandomNumber(dataList);
        }

        return null;
    }

    /**
     * When ranges overlap, the first matching option in list order wins, and null means no range
     * held the number.
     */
    private String chooseDataWithByFixedRandomNumber(List<StringWithRange> dataList) {
        if (dataList == null) {
            return null;
        }

        if (mFixedRandomNumber < 0) {
            gDebug.e("mFixedRandomNumber not initialized");
            return null;
        }

        gDebug.d("mFixedRandomNumber: " + mFixedRandomNumber);

        for (StringWithRange item : dataList) {
            if (mFixedRandomNumber >= item.rangeStart && mFixedRandomNumber <= item.rangeEnd) {
                gDebug.d("Choose " + item.value);
                return item.value;
            }
        }

        return null;
    }

    // @param dateStr date in the format yyyyMMdd
    private long dateStrToTimeInUtc(String dateStr) {
        if (dateStr == null) {
            gDebug.e("DateStr is null");
            return -1;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", CustomLocaleUtils.getLocale());
        try {
            Date date = dateFormat.parse(dateStr);
            if (date != null) {
                return date.getTime();
            } else {
                gDebug.d("date is null.");
            }
        } catch (ParseException e) {
            gDebug.e(e);
        }
        return -1;
    }

    /**
     * The last character is the unit (s, m, h or d, case-sensitive) and the rest must be a long,
     * e.g. "2d" gives 2 × 86,400,000 = 172,800,000. A negative number such as "-5s" gives -5000,
     * which callers treat as a format error.
     */
    public static long timePeriodStrToTimeInMs(String timeStr) {
        if (timeStr == null) {
            gDebug.e("TimeStr is null");
            return -1;
        }

        if (timeStr.length() < 2) {
            gDebug.e("Wrong format. TimeStr: " + timeStr);
            return -1;
        }

        long number;
        try {
            number = Long.parseLong(timeStr.substring(0, timeStr.length() - 1));
        } catch (NumberFormatException e) {
            return -1;
        }

        long coefficient;

        if (timeStr.endsWith("s")) {
            coefficient = 1000;
        } else if (timeStr.endsWith("m")) {
            coefficient = 1000 * 60;
        } else if (timeStr.endsWith("h")) {
            coefficient = 1000 * 60 * 60;
        } else if (timeStr.endsWith("d")) {
            coefficient = 1000 * 60 * 60 * 24;
        } else {
            gDebug.e("Unexpected timeStr:" + timeStr);
            return -1;
        }

        return number * coefficient;
    }

    /**
     * Weight -1 marks an unweighted value in getStringArray; in "|" lists it is the relative
     * weight.
     */
    private static class StringWithWeight {
        String value;
        int weight;

        StringWithWeight(String value, int weight) {
            this.value = value;
            this.weight = weight;
        }
    }

    /**
     * Both bounds are inclusive when compared with the fixed number.
     */
    private static class StringWithRange {
        String value;
        int rangeStart;
        int rangeEnd;

        StringWithRange(String value, int rangeStart, int rangeEnd) {
            this.value = value;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
        }
    }
}
