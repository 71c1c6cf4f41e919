/*
 * Logs in through the account server helpers and then follows what the login queues. The login
 * records a refresh as the latest task type in the RefreshAllEncryptFilesMetaData preferences and
 * enqueues one job, which the test hands to the service itself. Running that work copies the task
 * into the working fields along with the account's email, resets the latest type to 0 and, without
 * the storage permission, logs that it stops.
 */
package com.melbenex.service

import androidx.test.core.app.ApplicationProvider
import com.melbenex.feature.account.main.container.openLogin
import com.melbenex.feature.account.main.container.sendCode
import com.melbenex.feature.account.main.container.submitCode
import com.melbenex.feature.account.main.container.useTheAccountServer
import com.melbenex.testing.LocalServer
import com.melbenex.testing.WorkKeepingJobScheduler
import com.melbenex.testing.WorkKeepingJobScheduler.Companion.works
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WorkKeepingJobScheduler::class])
class RefreshAllEncryptFilesMetaDataServiceTest {

    @Test
    fun afterALoginTheServiceRecordsTheRefreshForTheAccountAndChecksTheStoragePermission() {
        // works is a static list shared by every test in the JVM, so it is emptied before the
        // login; that way single() sees only the job this login queued.
        works.clear()
        useTheAccountServer()
        val login = openLogin()
        sendCode(login, "user@example.com")
        submitCode(login, "user@example.com")
        LocalServer.await { login.isFinishing }
        val config = ApplicationProvider.getApplicationContext<android.app.Application>()
            .getSharedPreferences("RefreshAllEncryptFilesMetaData", 0)
        // refresh (2), not clear (1): the account is logged in with its recovery email
        assertEquals(2, config.getInt("latest_task_type", 0))

        val (jobId, work) = works.single()
        assertEquals(1000, jobId)
        // onHandleWork is called directly with the kept intent, doing the system's part of
        // delivering the work.
        Robolectric.buildService(RefreshAllEncryptFilesMetaDataService::class.java).create().get().onHandleWork(work)
        assertEquals(2, config.getInt("working_task_type", 0))
        assertEquals("user@example.com", config.getString("working_account_v1", null))
        assertEquals(0, config.getInt("latest_task_type", -1))
        assertTrue(ShadowLog.getLogs().any { "No write external storage permission." in it.msg })
    }
}
