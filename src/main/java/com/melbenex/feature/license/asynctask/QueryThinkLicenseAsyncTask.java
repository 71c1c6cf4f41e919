/*
 * Queries the saved account's license from the server, stores it, and reports it together with the
 * license that was cached before the query. onPreRun snapshots the cached license. runInBackground
 * uses the saved user id and token to call queryThinkLicenseInfo. onPostRun saves a good result
 * and passes both new and previous info to the listener. A caught exception is kept in
 * mApiException and given to the failure callback, and every callback here first checks for a null
 * listener.
 */
package com.melbenex.feature.license.asynctask;

import android.content.Context;

import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.account.ThinkAccountController;
import com.melbenex.feature.account.bean.ThinkAccountInfo;
import com.melbenex.feature.license.licensemanager.bean.LicenseInfos;
import com.melbenex.feature.purchase.payment.ThinkLicenseController;
import com.welvelix.common.ThLog;
import com.welvelix.common.business.ManagedAsyncTask;

import java.io.IOException;

public class QueryThinkLicenseAsyncTask extends ManagedAsyncTask<Void, Void, LicenseInfos.ThinkLicenseInfo> {
    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("361A0A1626331E0E010428360413091C0A252C1E18043B0E1734"));

    /**
     * Application context kept so controllers can be looked up again in onPreRun and
     * runInBackground.
     */
    private Context mAppContext;
    private QueryThinkLicenseAsyncTaskListener mQueryThinkLicenseAsyncTaskListener;
    /**
     * Holds the caught IOException or ThinkAccountApiException. It stays null when no account is
     * saved, so that case fails with a null exception.
     */
    private Exception mApiException;
    private ThinkLicenseController mThinkLicenseController;

    /**
     * Snapshot taken before the query so the success callback can compare old and new license
     * info.
     */
    private LicenseInfos.ThinkLicenseInfo mPreThinkLicenseInfo;

    public QueryThinkLicenseAsyncTask(Context context) {
        // Stored as the application context so the task does not hold on to a caller's
        // shorter-lived context.
        mAppContext = context.getApplicationContext();
        mThinkLicenseController = ThinkLicenseController.getInstance(context);
    }

    public void setQueryThinkLicenseAsyncTaskListener(QueryThinkLicenseAsyncTaskListener queryThinkLicenseAsyncTaskListener) {
        mQueryThinkLicenseAsyncTaskListener = queryThinkLicenseAsyncTaskListener;
    }

    @Override
    protected void onPreRun() {
        if (mQueryThinkLicenseAsyncTaskListener != null) {
            mQueryThinkLicenseAsyncTaskListener.onQueryThinkLicenseStart(getTaskId());
        }

        // Read here, before the background query and before onPostRun saves the new info, so it
        // reflects the prior state.
        mPreThinkLicenseInfo = ThinkLicenseController.getInstance(mAppContext).getCachedLicenseInfo();
    }

    @Override
    protected LicenseInfos.ThinkLicenseInfo runInBackground(Void... params) {
        LicenseInfos.ThinkLicenseInfo thinkLicenseInfo = null;
        ThinkAccountInfo thinkAccountInfo = ThinkAccountController.getInstance(mAppContext).getSavedAccountInfo();
        // With no saved account no request is sent and null is returned, which ends in
        // onQueryThinkLicenseFailed(null).
        if (thinkAccountInfo != null) {
            String userId = thinkAccountInfo.userId;
            String token = thinkAccountInfo.token;
            try {
                thinkLicenseInfo = mThinkLicenseController.queryThinkLicenseInfo(userId, token);
            } catch (IOException e) {
                gDebug.e("queryProductLicenseInfo network connect error");
                mApiException = e;
            } catch (ThinkAccountApiException e) {
                gDebug.e(e.getMessage());
                mApiException = e;
            }
        }
        return thinkLicenseInfo;
    }

    @Override
    protected void onPostRun(LicenseInfos.ThinkLicenseInfo thinkLicenseInfo) {
        // Both checks are needed. A null info without an exception, such as when no account is
        // saved, still counts as failure.
        if (mApiException == null && thinkLicenseInfo != null) {
            // Saved before the success callback runs, so the listener is called after the new info
            // has been stored.
            mThinkLicenseController
                    .saveUserLicenseInfo(thinkLicenseInfo);
            if (mQueryThinkLicenseAsyncTaskListener != null) {
                mQueryThinkLicenseAsyncTaskListener.onQueryThinkLicenseSuccess(thinkLicenseInfo, mPreThinkLicenseInfo);
            }
        } else {
            if (mQueryThinkLicenseAsyncTaskListener != null) {
                mQueryThinkLicenseAsyncTaskListener.onQueryThinkLicenseFailed(mApiException);
            }
        }
    }

    public interface QueryThinkLicenseAsyncTaskListener {
        void onQueryThinkLicenseStart(String taskId);

        void onQueryThinkLicenseSuccess(LicenseInfos.ThinkLicenseInfo newLicenseInfo, LicenseInfos.ThinkLicenseInfo preLicenseInfo);

        void onQueryThinkLicenseFailed(Exception e);
    }

}
