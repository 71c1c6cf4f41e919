package com.melbenex.testing

import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.Intent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler

/**
 * The system's part: Robolectric's JobScheduler drops the work that it is given; this one keeps it
 * (job id and intent) for a test to deliver.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class WorkKeepingJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        works += job.id to work.intent
        return super.enqueue(job, work)
    }

    companion object {
        val works = mutableListOf<Pair<Int, Intent>>()
    }
}
