/*
 * Clamps value into the range from low to high; if low exceeds high, high is returned.
 */
package com.welvelix.common.util;

public class ThinkMathUtils {
    private ThinkMathUtils() {
    }

    public static float between(float low, float high, float value) {
        return Math.min(Math.max(low, value), high);
    }
}
