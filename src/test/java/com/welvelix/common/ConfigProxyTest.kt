/*
 * Writes string, boolean, long and int values through one ConfigProxy and reads them back through
 * a second one with the same name, which shows they are stored and not just held in the instance.
 * It then checks that setting null removes a key and that clearData removes the rest.
 */
package com.welvelix.common

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigProxyTest {

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun typedValuesSurviveANewInstanceAndNullOrClearRemovesThem() {
        ConfigProxy("test_config").apply {
            assertTrue(setValue(context, "s", "text"))
            setValue(context, "b", true)
            // The value 1 shl 40 needs more than 32 bits, so reading it back unchanged shows that
            // the long is kept whole.
            setValue(context, "l", 1L shl 40)
            setValue(context, "i", 7)
        }

        val again = ConfigProxy("test_config")
        assertEquals("text", again.getValue(context, "s", null as String?))
        assertTrue(again.getValue(context, "b", false))
        assertEquals(1L shl 40, again.getValue(context, "l", 0L))
        assertEquals(7, again.getValue(context, "i", 0))

        again.setValue(context, "s", null as String?)
        assertFalse(again.doesKeyExist(context, "s"))
        again.clearData(context)
        assertNull(ConfigProxy("test_config").getValue(context, "s", null as String?))
        assertEquals(0, again.getValue(context, "i", 0))
    }
}
