package com.melbenex

import androidx.test.core.app.ApplicationProvider
import com.melbenex.data.local.sp.GlobalConfigController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApplicationStartTest {

    @Test
    fun applicationStartsThroughTheManifestAndRecordsTheVersionCode() {
        val app = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertTrue("application is " + app.javaClass, app is MainApplication)
        assertTrue((app as MainApplication).generatedComponent() is MainApplication_HiltComponents.SingletonC)
        assertEquals(BuildConfig.VERSION_CODE, GlobalConfigController.versionCode)
    }
}
