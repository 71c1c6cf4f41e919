/*
 * Subclass of JobIntentService that logs and reports two failures through ThLog and
 * ThinkCrashlytics instead of throwing them: an IllegalArgumentException while enqueuing work and
 * a SecurityException while taking the next work item.
 */
package androidx.core.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.welvelix.common.ThLog;
import com.welvelix.common.ThinkCrashlytics;

public abstract class ThinkJobIntentService extends JobIntentService {
    private static final ThLog gDebug = ThLog.createCommonLogger("ThinkJobIntentService");

    public static void enqueueWork(Context context, Class jobClazz, int jobId, Intent work) {
        try {
            enqueueWork(context, new ComponentName(context, jobClazz), jobId, work);
        } catch (IllegalArgumentException e) {
            gDebug.e(e);
            ThinkCrashlytics.getInstance().logException(e);
        }
    }

    @Override
    JobIntentService.GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            gDebug.e(e);
            ThinkCrashlytics.getInstance().logException(e);
            // The base class treats a null item as no pending work, so a failed dequeue ends
            // processing instead of crashing the service.
            return null;
        }
    }
}
