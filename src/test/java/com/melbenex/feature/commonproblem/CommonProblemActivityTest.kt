/*
 * Checks that CommonProblemActivity shows the two string resources named in an explicit intent's
 * extras: the name in the title view and the answer in the answer view. The test passes resource
 * ids, not text, and compares each view with getString of the same id.
 */
package com.melbenex.feature.commonproblem

import android.content.Intent
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import file.recovery.restore.undelete.photo.recover.lost.video.cn.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommonProblemActivityTest {

    @Test
    fun explicitIntentShowsTheProblemsNameAndAnswer() {
        // Any two existing string resources will do; the extras carry their int ids, so the screen
        // has to resolve them to text itself.
        val intent = Intent(ApplicationProvider.getApplicationContext(), CommonProblemActivity::class.java)
            .putExtra(CommonProblemActivity.EXTRA_PROBLEM_NAME_KEY, R.string.setting_name_scan)
            .putExtra(CommonProblemActivity.EXTRA_PROBLEM_ANSWER_KEY, R.string.warn_input_file_size)
        val screen = Robolectric.buildActivity(CommonProblemActivity::class.java, intent).setup().get()

        assertEquals(screen.getString(R.string.setting_name_scan), screen.findViewById<TextView>(R.id.tv_common_problem_title).text.toString())
        assertEquals(screen.getString(R.string.warn_input_file_size), screen.findViewById<TextView>(R.id.tv_common_problem_answer).text.toString())
    }
}
