/*
 * Runs the clear-or-refresh account task as JobIntentService work and keeps enough state in a
 * config store to restart it. The static starter picks the task type and saves it as the latest
 * pending task before enqueuing; onHandleWork records the working task type and account, then
 * resets the latest type to none once the work returns. After an interruption, the resume method
 * re-enqueues the latest task, passing the stored working file id only when the same task and
 * recovery account still apply.
 */
package com.melbenex.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.core.app.ThinkJobIntentService;

import com.melbenex.data.local.sp.UserConfigController;
import com.melbenex.feature.account.ThinkAccountController;
import com.welvelix.common.ConfigProxy;
import com.welvelix.common.ThLog;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Refreshes the account info of encrypted files once the account changed.
 * <p>
 * If the user is not logged in or has no recovery account, the task clears the account;
 * otherwise it refreshes the account to the current recovery account.
 */
public class RefreshAllEncryptFilesMetaDataService extends ThinkJobIntentService {

    /**
     * Per-instance config that onHandleWork uses to record working state and clear the pending
     * task type.
     */
    private MyConfig mConfig;

    /**
     * Saves the chosen task type as the latest task before enqueuing so a resume can find it; no
     * minimum file id is sent, so onHandleWork reads 0.
     */
    public static void startRefreshAccountToAllEncryptedFiles(Context context) {

        MyConfig config = new MyConfig(context);

        // Save the latest task type, which will be used to recover task status once throw error.
        int taskType = getTaskAction(context);
        config.setLatestTaskType(taskType);

        // Start the task now
        Intent intent = new Intent(context, RefreshAllEncryptFilesMetaDataService.class);
        intent.setAction(ACTION_REFRESH_ACCOUNT_TO_ALL_ENCRYPTED_FILES);
        intent.putExtra(KEY_TASK_TYPE, taskType);
        // JobIntentService requires every enqueue for one service class to use the same job id, so
        // this must stay equal to the id in the resume method.
        int refreshAccountJobId = 1000;
        JobIntentService.enqueueWork(context, RefreshAllEncryptFilesMetaDataService.class, refreshAccountJobId, intent);
    }

    /**
     * Re-enqueues the saved latest task if one is pending. For example, latest 2, working 2,
     * working account "a", recovery account "a" and stored id 57 give minFileId 57, while a
     * recovery account of "b" gives 0.
     */
    public static void checkAndStartRefreshAccountForUnfinishedTask(Context context) {
        // Recheck job, if there is any latest pending task type, then start the service job
        MyConfig config = new MyConfig(context);
        int latestTaskType = config.getLatestTaskType();
        if (latestTaskType == TASK_TYPE_NONE) {
            return;
        }
        long minFileId = 0;
        if (latestTaskType == config.getWorkingTaskType()) {
            String workingAccount = config.getWorkingAccount();
            String recoveryAccount = UserConfigController.INSTANCE.getRecoveryAccount();
            if (workingAccount != null && workingAccount.equals(recoveryAccount)) {
                minFileId = config.getWorkingFileId();
            }
        }

        // Start the task now
        Intent intent = new Intent(context, RefreshAllEncryptFilesMetaDataService.class);
        intent.setAction(ACTION_REFRESH_ACCOUNT_TO_ALL_ENCRYPTED_FILES);
        intent.putExtra(KEY_TASK_TYPE, latestTaskType);
        intent.putExtra(KEY_MIN_FILE_ID, minFileId);
        int refreshAccountJobId = 1000;
        JobIntentService.enqueueWork(context, RefreshAllEncryptFilesMetaDataService.class, refreshAccountJobId, intent);
    }

    private static int getTaskAction(Context context) {
        if (needToRemoveAccountFromFile(context)) {
            return TASK_TYPE_CLEAR_ACCOUNT;
        }
        return TASK_TYPE_REFRESH_ACCOUNT;
    }

    private static boolean needToRemoveAccountFromFile(Context context) {
        // True when the user is logged out or no recovery account is set; either alone selects
        // clearing.
        return !ThinkAccountController.getInstance(context).isAccountLoggedIn() || UserConfigController.INSTANCE.getRecoveryAccount() == null;
    }

    private static final ThLog gDebug = ThLog.createCommonLogger("RefreshAllEncryptFilesMetaDataService");

    private static final String ACTION_REFRESH_ACCOUNT_TO_ALL_ENCRYPTED_FILES = "refresh_account";
    private static final String KEY_TASK_TYPE = "task_type";
    private static final String KEY_MIN_FILE_ID = "min_file_id";
    /**
     * Values are stored in the config and sent in the intent; 0 is also the default read from both
     * and means no task.
     */
    private static final int TASK_TYPE_NONE = 0;
    private static final int TASK_TYPE_CLEAR_ACCOUNT = 1;
    private static final int TASK_TYPE_REFRESH_ACCOUNT = 2;

    public RefreshAllEncryptFilesMetaDataService() {
        mConfig = new MyConfig(this);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        gDebug.d("onHandleWork ");
        String action = intent.getAction();
        if (ACTION_REFRESH_ACCOUNT_TO_ALL_ENCRYPTED_FILES.equals(action)) {
            int taskType = intent.getIntExtra(KEY_TASK_TYPE, TASK_TYPE_NONE);
            gDebug.d("REFRESH_ACCOUNT_TO_ALL_ENCRYPTED_FILES, taskType: " + taskType);
            // Returning here skips the reset below, so the pending latest type stays in the
            // config.
            if (taskType == TASK_TYPE_NONE) {
                gDebug.e("TaskType is null");
                return;
            }
            long minFileId = intent.getLongExtra(KEY_MIN_FILE_ID, 0);
            refreshAccountToAllEncryptedFile(taskType, minFileId);

            // Reached only after refreshAccountToAllEncryptedFile returns, so an interrupted run
            // leaves the latest type set for checkAndStartRefreshAccountForUnfinishedTask.
            mConfig.setLatestTaskType(TASK_TYPE_NONE);
        }
    }

    /**
     * Saves the working type and, for refresh tasks only, the recovery account; these are what the
     * resume method compares. A missing write-storage permission is only logged, after the state
     * is saved.
     */
    private void refreshAccountToAllEncryptedFile(int taskType, long minFileId) {
        mConfig.setWorkingTaskType(taskType);
        String accountId = UserConfigController.INSTANCE.getRecoveryAccount();
        gDebug.d("refreshAccountToAllEncryptedFile, taskType: " + taskType + ", minFileId: " + minFileId);
        if (taskType == TASK_TYPE_REFRESH_ACCOUNT) {
            mConfig.setWorkingAccount(accountId);
        }

        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            gDebug.e("No write external storage permission.");
        }
    }

    /**
     * Named config store for the service's pending and in-progress state; each getter falls back
     * to none, null or 0 when nothing is stored.
     */
    private static class MyConfig extends ConfigProxy {

        private static final String LATEST_TASK_TYPE = "latest_task_type";
        private static final String WORKING_TASK_TYPE = "working_task_type";
        private static final String WORKING_ACCOUNT = "working_account_v1";
        private static final String WORKING_FILE_ID = "working_file_id";

        private Context mContext;

        MyConfig(Context context) {
            super("RefreshAllEncryptFilesMetaData");
            mContext = context;
        }

        int getLatestTaskType() {
            return getValue(mContext, LATEST_TASK_TYPE, TASK_TYPE_NONE);
        }

        void setLatestTaskType(int value) {
            setValue(mContext, LATEST_TASK_TYPE, value);
        }

        int getWorkingTaskType() {
            return getValue(mContext, WORKING_TASK_TYPE, TASK_TYPE_NONE);
        }

        void setWorkingTaskType(int value) {
            setValue(mContext, WORKING_TASK_TYPE, value);
        }

        String getWorkingAccount() {
            return getValue(mContext, WORKING_ACCOUNT, null);
        }

        void setWorkingAccount(String value) {
            setValue(mContext, WORKING_ACCOUNT, value);
        }

        long getWorkingFileId() {
            return getValue(mContext, WORKING_FILE_ID, 0L);
        }

        void setWorkingFileId(long value) {
            setValue(mContext, WORKING_FILE_ID, value);
        }
    }
}
