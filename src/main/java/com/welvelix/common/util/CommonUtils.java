package com.welvelix.common.util;

import java.util.Calendar;
import java.util.TimeZone;

public class CommonUtils {
    private CommonUtils() {
    }

    /**
     * 计算两天之间相差的天数(自然日的差)
     *
     * @param timeMillis1 时间1
     * @param timeMillis2 时间2
     * @return 天数差, 正值表示时间1晚于时间2，负值表示时间1早于时间2
     */
    public static long natureDaysDiff(long timeMillis1, long timeMillis2) {
        Calendar calBase = Calendar.getInstance(TimeZone.getDefault());
        // Calendar months are zero-based, so the base is midnight of 1 February 2021 in the default
        // time zone.
        calBase.set(2021, 1, 1, 0, 0, 0);
        calBase.set(Calendar.MILLISECOND, 0);
        long baseTimeInMillis = calBase.getTimeInMillis();
        // Each time is counted in whole 24-hour spans from the base. Division truncates toward
        // zero for times before the base.
        return (timeMillis1 - baseTimeInMillis) / (24 * 60 * 60 * 1000) - (timeMillis2 - baseTimeInMillis) / (24 * 60 * 60 * 1000);
    }

}
