/*
 * Runs DeepRecoveryScanner.scan on the AsyncTask background thread and relays its progress and
 * final result to an optional listener. Progress callbacks are forwarded directly rather than
 * through publishProgress, so the listener gets them on whatever thread the scanner calls back on.
 * The final groups and counts arrive through onPostExecute, which AsyncTask runs on the main
 * thread. The scanner polls the task's cancel flag through the callback to stop early.
 */
package com.melbenex.feature.scan.repository

import android.os.AsyncTask
import android.os.SystemClock
import android.util.Log
import com.melbenex.feature.scan.bean.DeepRecoveryFileGroup
import com.melbenex.feature.scan.bean.DeepRecoveryFileInfo
import com.melbenex.feature.scan.bean.FoundFilesCount
import com.melbenex.feature.scan.bean.ScanConstraintCondition

class DeepRecoveryScanAsyncTask(private val condition: ScanConstraintCondition) :
    AsyncTask<Void, List<DeepRecoveryFileGroup>, DeepRecoveryScanner.ScanResult>() {

    companion object {
        private const val TAG = "DRScanAsyncTask"
    }

    /**
     * Volatile because the listener can be set from another thread while the background callbacks
     * read it; null silences all callbacks.
     */
    @Volatile
    private var mListener: DeepRecoveryScanListener? = null
    private val mDeepRecoveryScanner = DeepRecoveryScanner()

    override fun doInBackground(vararg params: Void?): DeepRecoveryScanner.ScanResult {
        val timestamp = SystemClock.elapsedRealtime()

        val scanResult = mDeepRecoveryScanner.scan(condition, object :
            DeepRecoveryScanner.DeepRecoveryCallback {
            override fun onScannedFiles(fileCount: Long) {
                mListener?.onScannedFiles(fileCount)
            }

            override fun onFoundRecoveryFile(
                groups: List<DeepRecoveryFileGroup>,
                file: DeepRecoveryFileInfo,
                foundFilesCount: FoundFilesCount
            ) {
                mListener?.onUpdateDeepRecoveryFiles(groups, file, foundFilesCount)
            }

            // Reports the flag set by AsyncTask.cancel, which lets the scanner stop its loop
            // early.
            override fun isCancelled(): Boolean {
                return this@DeepRecoveryScanAsyncTask.isCancelled
            }
        })
        // elapsedRealtime is monotonic, so wall-clock changes don't skew the time; 2500 ms logs as
        // 2.5s.
        val timeused = SystemClock.elapsedRealtime() - timestamp
        Log.i(TAG, "DeepRecoveryScan done, takes " + (timeused) / 1000.0 + "s")
        return scanResult
    }

    override fun onPostExecute(result: DeepRecoveryScanner.ScanResult) {
        mListener?.onDeepRecoveryScanComplete(result.groups, result.foundFilesCount, this.isCancelled)
    }

    fun setDeepScanAsyncTaskListener(listener: DeepRecoveryScanListener?) {
        mListener = listener
    }

    interface DeepRecoveryScanListener {
        fun onDeepRecoveryScanStart()
        fun onScannedFiles(fileCount : Long)
        fun onUpdateDeepRecoveryFiles(groups: List<DeepRecoveryFileGroup>, file: DeepRecoveryFileInfo, foundFilesCount: FoundFilesCount)
        fun onDeepRecoveryScanComplete(groups: List<DeepRecoveryFileGroup>, foundFilesCount: FoundFilesCount, isCancelled: Boolean)
    }
}
