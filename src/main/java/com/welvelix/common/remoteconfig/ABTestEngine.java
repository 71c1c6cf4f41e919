package com.welvelix.common.remoteconfig;

/**
 * Source of A/B test values, asked by {@link ABTestManager}.
 */
public interface ABTestEngine {

    /**
     * Returns the value of the A/B test key, or null when this user has none.
     */
    String getValue(String abTestKey);
}
