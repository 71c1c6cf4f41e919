package com.welvelix.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HumanFriendlyNumberTest {

    @Test
    public void countsKeepTheirFirstDecimal() {
        // Divided as a float, 1.3 and 15.7 fall just below themselves and round down a tenth.
        assertEquals("1.3m", AndroidUtils.getHumanFriendlyNumber(1300000));
        assertEquals("15.7k", AndroidUtils.getHumanFriendlyNumber(15700));
        assertEquals("1.3m", StringUtils.getHumanFriendlyNumber(1300000L));
        assertEquals("15.7k", StringUtils.getHumanFriendlyNumber(15700L));
    }
}
