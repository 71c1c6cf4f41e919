/*
 * Implements LicenseManager by coordinating the account, license, pro key, IAB and purchase
 * controllers. Each check runs its network work on a new plain thread. The foreground variants
 * post their callbacks through a Handler tied to the thread that built this object. The daily
 * check relies on a global refresh timestamp: a successful sync stores the current time, and a pro
 * key check that did not reach the license server resets it to zero. Cached license info from
 * ThinkLicenseController decides whether a lifetime license is settled (OK) or still waiting on
 * pro key confirmation (PENDING).
 */
package com.melbenex.feature.license.licensemanager;

import android.content.Context;
import android.os.Handler;

import com.android.billingclient.api.Purchase;
import com.melbenex.data.local.sp.GlobalConfigController;
import com.melbenex.data.local.sp.UserConfigController;
import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.account.ThinkAccountController;
import com.melbenex.feature.account.bean.ThinkAccountInfo;
import com.melbenex.feature.license.IabController;
import com.melbenex.feature.license.ProKeyController;
import com.melbenex.feature.license.ThinkPurchaseController;
import com.melbenex.feature.license.licensemanager.bean.LicenseInfos;
import com.melbenex.feature.license.licensemanager.bean.LicenseStatus;
import com.melbenex.feature.license.licensemanager.bean.LicenseType;
import com.melbenex.feature.purchase.iabutil.IabInventory;
import com.melbenex.feature.purchase.payment.ThinkLicenseController;
import com.welvelix.common.ThLog;

import java.io.IOException;

class LicenseManagerImpl implements LicenseManager {
    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("2B060C013114132A0E01053802042E021F08"));
    private Context mAppContext;
    private ThinkAccountController mThinkAccountController;
    private ThinkLicenseController mThinkLicenseController;
    private ProKeyController mProKeyController;
    private IabController mIabController;
    private ThinkPurchaseController mThinkPurchaseController;
    private Handler mHandler;

    LicenseManagerImpl(Context context) {
        // Keeps only the application context, because this object lives as a process-wide
        // singleton.
        mAppContext = context.getApplicationContext();
        mThinkAccountController = ThinkAccountController.getInstance(mAppContext);
        mThinkLicenseController = ThinkLicenseController.getInstance(mAppContext);
        // The pro key and IAB controllers are private instances owned here, unlike the shared
        // controllers obtained through getInstance. That is why init and deInit start and stop
        // them.
        mProKeyController = new ProKeyController(mAppContext);
        mIabController = new IabController(mAppContext);
        mThinkPurchaseController = ThinkPurchaseController.getInstance(mAppContext);
        // The no-argument Handler binds to the constructing thread's Looper, so results posted
        // from worker threads run there. Constructing on a thread without a Looper throws.
        mHandler = new Handler();
    }

    @Override
    public void init() {
        mProKeyController.init();
        mIabController.startIabClient();
    }

    @Override
    public void deInit() {
        mProKeyController.deInit();
        mIabController.disposeIabClient();
    }

    @Override
    public void checkLicenseIfNeeded(final boolean isForceRefresh) {
        gDebug.d("==> checkLicenseIfNeeded");
        final LicenseInfos.ThinkLicenseInfo thinkLicenseInfoCached = mThinkLicenseController.getCachedLicenseInfo();
        // Without force, an OK lifetime license ends the check at once, even if a day has passed
        // since the last sync. A null cache, another type or another status falls through.
        if (!isForceRefresh && (thinkLicenseInfoCached != null) && thinkLicenseInfoCached.getLicenseType() == LicenseType.ProLifetime && thinkLicenseInfoCached.getLicenseStatus() == LicenseStatus.OK) {
            gDebug.d("InhouseProSubs license does not need daily check in not force refresh mode.");
            return;
        }

        final ThinkAccountInfo thinkAccountInfo = mThinkAccountController.getSavedAccountInfo();
        // Every later step needs the saved account's userId and token, so without an account
        // nothing runs, including the handling of pending licenses.
        if (thinkAccountInfo == null) {
            gDebug.d("Daily check license only for logged in account.");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Syncs only when a day has passed since the last successful sync or the caller
                // forces it. A failed sync leaves the timestamp untouched, so the next call tries
                // again.
                if (isTimeRefreshThinkLicenseInfo() || isForceRefresh) {
                    boolean thinkLicenseInfoSynced = mThinkLicenseController.syncThinkLicenseInfo(thinkAccountInfo.userId, thinkAccountInfo.token);
                    if (!thinkLicenseInfoSynced) {
                        gDebug.e("Fail to daily sync think license info.");
                    } else {
                        long timeNow = System.currentTimeMillis();
                        // Recording the time only on success is what lets
                        // isTimeRefreshThinkLicenseInfo skip syncing for the next 24 hours.
                        GlobalConfigController.INSTANCE.setRefreshLicenseTimestamp(timeNow);

                    }
                }

                // Re-reads the cache after the possible sync, so the decision below uses the
                // synced data rather than the snapshot taken before the thread started.
                final LicenseInfos.ThinkLicenseInfo thinkLicenseInfo = mThinkLicenseController.getCachedLicenseInfo();
                if (thinkLicenseInfo != null && thinkLicenseInfo.getLicenseType() == LicenseType.ProLifetime) {
                    if (thinkLicenseInfo.getLicenseStatus() == LicenseStatus.OK) {
                        gDebug.d("InhouseProSubs license does not need daily check.");
                    } else if (thinkLicenseInfo.getLicenseStatus() == LicenseStatus.PENDING) {
                        // A pending lifetime license depends on the pro key check. The callbacks
                        // below refund it when the key or a store account is missing, and resync
                        // after a check that reached the license server.
                        mProKeyController.checkLicense(new ProKeyController.CheckLicenseCallback() {
                            @Override
                            public void onProKeyNotInstalled() {
                                gDebug.d("InhouseProSubs (Pending) license without pro key installed, refund pro key license.");
                                try {
                                    // A successful refund is followed by a resync so the cached
                                    // license reflects it. A false result leaves the cache
                                    // unchanged.
                                    boolean refundResult = mThinkPurchaseController.refundProKeyLicense(thinkAccountInfo);
                                    if (refundResult) {
                                        mThinkLicenseController.syncThinkLicenseInfo(thinkAccountInfo.userId, thinkAccountInfo.token);
                                    }
                                } catch (ThinkAccountApiException | IOException e) {
                                    // Refund and sync errors are only logged. The thread then
                                    // ends, and a later check can try again.
                                    gDebug.e(e);
                                }
                            }

                            @Override
                            public void onNoGooglePlayAccount() {
                                // Refund the pro key license if the cached lifetime license is still pending
                                final LicenseInfos.ThinkLicenseInfo thinkLicenseInfo = mThinkLicenseController.getCachedLicenseInfo();
                                if (thinkLicenseInfo != null && thinkLicenseInfo.getLicenseType() == LicenseType.ProLifetime && thinkLicenseInfo.getLicenseStatus() == LicenseStatus.PENDING) {
                                    try {
                                        boolean refundResult = mThinkPurchaseController.refundProKeyLicense(thinkAccountInfo);
                                        if (refundResult) {
                                            mThinkLicenseController.syncThinkLicenseInfo(thinkAccountInfo.userId, thinkAccountInfo.token);
                                        }
                                    } catch (ThinkAccountApiException | IOException e) {
                                        gDebug.e(e);
                                    }
                                }
                            }

                            @Override
                            public void onCheckComplete(ProKeyController.ProKeyCheckResult checkResult, boolean syncedWithThinkLicenseServer) {
                                // Only a check that reached the license server is followed by a
                                // resync of the local cache. The check result itself is not used
                                // here.
                                if (syncedWithThinkLicenseServer) {
                                    mThinkLicenseController.syncThinkLicenseInfo(thinkAccountInfo.userId, thinkAccountInfo.token);
                                }
                            }
                        }, thinkAccountInfo);
                    }
                }
            }
        }).start();
    }

    /**
     * Worked example: a stored 1,000 and a now of 86,401,001 differ by 86,400,001 ms, just over
     * one day, so this returns true. A difference of exactly 86,400,000 returns false. A stored
     * value at or after now returns true, and a stored 0 always gives a difference far above one
     * day.
     */
    private boolean isTimeRefreshThinkLicenseInfo() {
        long refreshLicenseTimestamp = GlobalConfigController.INSTANCE.getRefreshLicenseTimestamp();
        long timeNow = System.currentTimeMillis();
        if (timeNow > refreshLicenseTimestamp) {
            long diffTimestamp = (timeNow - refreshLicenseTimestamp);
            // 延时一天
            if (diffTimestamp > 86400000L) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldAskUserToLoginForProKey() {
        ThinkAccountInfo thinkAccountInfo = mThinkAccountController.getSavedAccountInfo();
        if (thinkAccountInfo == null && ProKeyController.isProKeyInstalled(mAppContext)) {
            gDebug.d("Pro key is installed but account is not logged in.");
            return true;
        }

        return false;
    }

    @Override
    public void checkProKeyForegrounded(final CheckProKeyForegroundedCallback callback) {
        gDebug.d("==> checkProKeyAfterLogin");
        /**
         *  1. check pro key and sync pro key license to ThinkLicense
         *  2. sync think license info
         *  3. callback result
         */
        final ThinkAccountInfo thinkAccountInfo = mThinkAccountController.getSavedAccountInfo();
        // With nobody logged in, this fails at once on the caller's thread with no permanent
        // error. Every other outcome is posted through mHandler.
        if (thinkAccountInfo == null) {
            gDebug.e("ThinkAccountInfo is null, should not do checkProKeyAfterLogin!");
            callback.onCheckFailed(false);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // 1. check pro key and sync pro key license to ThinkLicense
                mProKeyController.checkLicense(new ProKeyController.CheckLicenseCallback() {
                    @Override
                    public void onProKeyNotInstalled() {
                        gDebug.e("Pro Key is not installed, should not do checkProKeyAfterLogin!");
                        // Posted through mHandler rather than called directly because this
                        // callback may run off the caller's thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCheckFailed(false);
                            }
                        });
                    }

                    @Override
                    public void onNoGooglePlayAccount() {
                        gDebug.e("No google play account, should not do checkProKeyAfterLogin!");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCheckFailed(false);
                            }
                        });
                    }

                    @Override
                    public void onCheckComplete(final ProKeyController.ProKeyCheckResult checkResult, boolean syncedWithThinkLicenseServer) {
                        gDebug.d("onCheckComplete, checkResult: " + checkResult + ", syncedWithThinkLicenseServer: " + syncedWithThinkLicenseServer);
                        // 2. sync think license info
                        final boolean finalThinkLicenseInfoSynced;
                        if (syncedWithThinkLicenseServer) {
                            finalThinkLicenseInfoSynced = mThinkLicenseController.syncThinkLicenseInfo(thinkAccountInfo.userId, thinkAccountInfo.token);
                        } else {
                            // Zeroing the refresh timestamp makes isTimeRefreshThinkLicenseInfo
                            // return true, so the next checkLicenseIfNeeded syncs even within the
                            // same day.
                            GlobalConfigController.INSTANCE.setRefreshLicenseTimestamp(0L);
                            finalThinkLicenseInfoSynced = false;
                        }
                        // 3. callback result
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Success needs both an ALLOW or UNKNOWN result and a successful
                                // sync. For example, ALLOW with a failed sync reports
                                // onCheckFailed(false), and NOT_ALLOW reports onCheckFailed(true)
                                // whatever the sync did.
                                if ((checkResult == ProKeyController.ProKeyCheckResult.ALLOW || checkResult == ProKeyController.ProKeyCheckResult.UNKNOWN) && finalThinkLicenseInfoSynced) {
                                    callback.onCheckSuccess();
                                } else {
                                    callback.onCheckFailed(checkResult == ProKeyController.ProKeyCheckResult.NOT_ALLOW);
                                }
                            }
                        });
                    }
                }, thinkAccountInfo);

            }
        }).start();
    }

    @Override
    public void checkProLicenseByAccountEmailForegrounded(final CheckProLicenseByAccountCallback callback) {
        new Thread(() -> {

            try {
                // The recovery email is read on the worker thread and passed to the query as is,
                // with no check for null or empty.
                String accountEmail = UserConfigController.INSTANCE.getRecoveryEmail();
                ThinkLicenseController.LicenseStatusByEmail licenseStatusByEmail = mThinkLicenseController.queryProLicenseStatusByEmail(accountEmail);

                // A null status is reported the same way as a network or API error.
                if (null != licenseStatusByEmail) {
                    boolean liftTimePurchased = licenseStatusByEmail.hasProLicense;
                    // This can only turn the Google login preference off. A server answer
                    // preferring Google login never turns it back on.
                    if (!licenseStatusByEmail.preferGoogleOauthLogin) {
                        GlobalConfigController.INSTANCE.setPreferGoogleLogin(false);
                    }
                    mHandler.post(() -> callback.onQueryProLicenseFinished(liftTimePurchased));
                } else {
                    mHandler.post(() -> callback.onQueryProLicenseFailed());
                }

            } catch (IOException e) {
                gDebug.e("queryProductLicenseInfo network connect error");
                mHandler.post(() -> callback.onQueryProLicenseFailed());
            } catch (ThinkAccountApiException e) {
                gDebug.e(e.getMessage());
                mHandler.post(() -> callback.onQueryProLicenseFailed());
            }
        }).start();
    }

    @Override
    public void checkProLicenseByAccountPhoneForegrounded(CheckProLicenseByAccountCallback callback) {
        new Thread(() -> {
            try {
                String accountPhone = UserConfigController.INSTANCE.getRecoveryPhoneNumber();
                // The phone query returns a plain boolean, so only the two exceptions below lead
                // to onQueryProLicenseFailed.
                boolean liftTimePurchased = mThinkLicenseController.queryProLicenseStatusByPhone(accountPhone);
                mHandler.post(() -> callback.onQueryProLicenseFinished(liftTimePurchased));
            } catch (IOException e) {
                gDebug.e("queryProductLicenseInfo network connect error");
                mHandler.post(() -> callback.onQueryProLicenseFailed());
            } catch (ThinkAccountApiException e) {
                gDebug.e(e.getMessage());
                mHandler.post(() -> callback.onQueryProLicenseFailed());
            }
        }).start();
    }

    @Override
    public void consumeConfirmedProInAppPurchaseIfNeeded() {
        // Nothing is queried when no payment id is stored for consumption.
        String toConsumeProInAppPaymentId = mThinkPurchaseController.getToConsumeProInAppPaymentId();
        if (toConsumeProInAppPaymentId != null) {
            // Query errors and a null inventory are handled alike, by a log line. A non-null
            // inventory leads to no further action in this listener.
            mIabController.queryUserInventory(new IabController.QueryPurchaseCallback() {
                @Override
                public void onQueryError(IabController.BillingError error) {
                    gDebug.d("failed to get user inventory");
                }

                @Override
                public void onQueryInventoryFinished(final IabInventory inventory) {
                    if (inventory == null) {
                        gDebug.d("failed to get user inventory");
                    }
                }
            });
        }
    }

    /**
     * Clears the stored to-consume payment id only when the consumed purchase's token matches it,
     * ignoring case. Consuming any other purchase leaves the stored id in place, and a failed
     * consume is only logged.
     */
    private IabController.ConsumeFinishedListener mConsumeFinishedListener = new IabController.ConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, boolean success) {
            if (success) {
                gDebug.d("iab purchase has been consumed. purchase token:" + purchase.getPurchaseToken());
                String toConsumeProInAppPaymentId = mThinkPurchaseController.getToConsumeProInAppPaymentId();
                if (toConsumeProInAppPaymentId != null && toConsumeProInAppPaymentId.equalsIgnoreCase(purchase.getPurchaseToken())) {
                    mThinkPurchaseController.setToConsumeProInAppPaymentId(null);
                }
            } else {
                gDebug.d("failed to consumed iab purchase");
            }
        }
    };

    @Override
    public boolean hasUnconfirmedCachedProPurchase() {
        // Answers from the purchase controller's cached purchases.
        return mThinkPurchaseController.hasCachedProPurchases();
    }
}
