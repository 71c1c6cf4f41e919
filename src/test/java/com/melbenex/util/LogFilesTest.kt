/*
 * Checks three logging outputs. A common logger line must reach log.txt in the log folder. An
 * uncaught exception in a new thread must be written to the crash log and then handed on to the
 * handler installed before CrashHandler. A handled exception logged through the crash reporter
 * must be appended as a JSON error event to umeng_events.log in the files folder.
 */
package com.melbenex.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.melbenex.testing.LocalServer
import com.welvelix.common.ThLog
import com.welvelix.common.ThinkCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LogFilesTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aLogLineAndACrashTraceReachTheirFilesAndAHandledErrorReachesUmeng() {
        val folder = File(LogManager.getLogFilesFolderPath(app))
        ThLog.createCommonLogger("LogFilesTest").i("a line for the log file")
        // await idles the main looper and polls, so the file is read only once the line has been
        // written to it.
        LocalServer.await { File(folder, "log.txt").run { exists() && "[LogFilesTest] a line for the log file" in readText() } }

        // the crash handler as MainApplication installs it, over the handler before it
        val handedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        CrashHandler.getInstance().init()
        Thread { throw IllegalStateException("crash for the test") }.apply { start(); join() }
        assertEquals("crash for the test", handedOn.single().message)
        val trace = File(folder, "MelbeNex_Crash.log").readText()
        assertTrue(trace, "java.lang.IllegalStateException: crash for the test" in trace && "LogFilesTest" in trace)

        ThinkCrashlytics.getInstance().logException(IllegalArgumentException("handled for the test"))
        val umeng = File(app.filesDir, "umeng_events.log").readText()
        assertTrue(umeng, """{"type":"error","name":"java.lang.IllegalArgumentException","message":"handled for the test"}""" in umeng)
    }
}
