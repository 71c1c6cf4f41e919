/*
 * Wraps a Play Billing client in a small state machine, so that price, inventory and consume
 * requests can be made before the billing connection is ready. The constructor builds the client
 * with a purchase listener, and startIabClient moves the state to SettingUp and begins connecting.
 * Each public request checks the state: it fails at once on SetupFailed or Disposed, is parked in
 * a one-entry slot on Inited or SettingUp, or runs directly on SetupSucceeded. When setup
 * succeeds, the connection callback replays the parked requests. Purchase results arrive through
 * mPurchasesUpdatedListener, which reports once to mOngoingIabPayCallback and then clears it.
 * disposeIabClient ends the connection and blocks further requests.
 */
package com.melbenex.feature.license;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.melbenex.constants.PlayApiConstants;
import com.melbenex.data.bean.ThinkSku;
import com.melbenex.feature.license.bean.IabItemInfos;
import com.melbenex.feature.purchase.iabutil.BillingHelper;
import com.melbenex.feature.purchase.iabutil.IabInventory;
import com.melbenex.util.CommonUtils;
import com.welvelix.common.ThLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IabController {

    /**
     * The logger tag is produced by ThLog from an encoded string, not written out as plain text.
     */
    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("2E0E0D27300902150003083A15"));

    /**
     * Used here only to check purchase signatures against the public key constant.
     */
    private BillingHelper mBillingHelper;
    /**
     * Application context, kept for the region lookup done in startIabClient.
     */
    private Context mAppContext;
    /**
     * Set to null by disposeIabClient, so the query paths check for null and report Misc instead
     * of calling into a released client.
     */
    private BillingClient mBillingClient;
    /**
     * Volatile because the billing callbacks write it and public callers read it, possibly on
     * different threads.
     */
    private volatile IabClientState mIabClientState = IabClientState.Inited;

    /**
     * One parked single-price request; a second call before setup overwrites all three fields, so
     * the earlier callback never fires.
     */
    private String mToQueryPricePlayIabProductId;
    private ThinkSku.SkuType mToQueryProductSkuType;
    private QueryPriceCallback mToQueryPriceCallback;

    /**
     * One parked multi-product request, replayed after setup succeeds.
     */
    private List<IabItemInfos.IabProductInfo> mQueryIabProductItems;
    private QueryMultipleIabProductsPriceCallback mToQueryMultipleIabProductsPriceCallback;


    /**
     * One parked inventory callback; a later call before setup replaces it.
     */
    private QueryPurchaseCallback mToQueryInventoryCallback;

    /**
     * One parked consume request, paired with its listener.
     */
    private Purchase mToConsumePurchase;
    private ConsumeFinishedListener mToConsumeFinishedListener;


    /**
     * Receives the outcome of the current purchase flow; the listener nulls it after reporting, so
     * each pay callback gets at most one result.
     */
    private IabPayCallback mOngoingIabPayCallback;

    public IabController(Context context) {
        mAppContext = context.getApplicationContext();
        mBillingHelper = new BillingHelper(context.getApplicationContext(), PlayApiConstants.BASE64_PUBLIC_KEY);
        // Field initializers run before the constructor body whatever their order in the source,
        // so mPurchasesUpdatedListener is already built here; the Billing Library requires
        // enablePendingPurchases before build.
        mBillingClient = BillingClient.newBuilder(context.getApplicationContext())
                .enablePendingPurchases()
                .setListener(mPurchasesUpdatedListener).build();
        // Repeats the field's initial value, so a new controller always starts in Inited.
        mIabClientState = IabClientState.Inited;
    }

    private PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            int responseCode = billingResult.getResponseCode();
            gDebug.d("PurchasesUpdatedListener responseCode: " + responseCode);
            // Only the first purchase in the list is examined; any further purchases in the same
            // update are ignored.
            if (responseCode == BillingResponseCode.OK && purchases != null) {
                Purchase purchaseInfo = null;
                if (purchases.size() > 0) {
                    purchaseInfo = purchases.get(0);
                }
                if (mOngoingIabPayCallback != null) {
                    if (purchaseInfo != null) {
                        // The signature is checked against the purchase's original JSON, so a
                        // purchase is reported as successful only when the helper accepts it.
                        boolean result = mBillingHelper.verifyValidSignature(purchaseInfo.getOriginalJson(), purchaseInfo.getSignature());
                        if (result) {
                            mOngoingIabPayCallback.onIabPaySuccess(purchaseInfo);
                        } else {
                            gDebug.e("Got a purchase: " + purchaseInfo + "; but signature is bad. Skipping...");
                            // On this path responseCode is OK, so the failure callback receives
                            // the OK code rather than an error code.
                            mOngoingIabPayCallback.onIabPayFailed(responseCode);
                        }
                    } else {
                        // An OK response with an empty list is reported as a generic ERROR.
                        mOngoingIabPayCallback.onIabPayFailed(BillingResponseCode.ERROR);
                    }
                    // Cleared after either outcome so a later update cannot reach the same
                    // callback twice.
                    mOngoingIabPayCallback = null;
                }
            } else {
                // Covers non-OK codes and a null list; for example, a user cancel passes
                // USER_CANCELED straight through.
                if (mOngoingIabPayCallback != null) {
                    mOngoingIabPayCallback.onIabPayFailed(responseCode);
                    mOngoingIabPayCallback = null;
                }
            }
        }
    };

    public void startIabClient() {
        // After disposeIabClient nulls the client, starting again does nothing and the state stays
        // Disposed.
        if (mBillingClient == null) {
            return;
        }
        gDebug.d("start IabHelper");
        mIabClientState = IabClientState.SettingUp;

        // In a region where Play purchases are not supported, no connection is attempted and
        // requests made from now on fail immediately.
        if(ThinkPurchaseController.getInstance(mAppContext).isPlayPurchaseNotSupportedRegion(CommonUtils.getRegion(mAppContext))) {
            gDebug.w("Skip PlayBilling not supported region");
            mIabClientState = IabClientState.SetupFailed;
            return;
        }

        // Catches exceptions thrown synchronously by startConnection; failures reported later
        // arrive in onBillingSetupFinished.
        try {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    gDebug.i("Setup finished.");
                    int responseCode = billingResult.getResponseCode();
                    // Setup errors map to BillingError: BILLING_UNAVAILABLE and
                    // SERVICE_UNAVAILABLE get their own values, and any other non-OK code becomes
                    // Misc.
                    if (responseCode != BillingResponseCode.OK) {
                        gDebug.e("Problem setting up in-app billing: " + responseCode);
                        mIabClientState = IabClientState.SetupFailed;
                        BillingError billingError;
                        if (responseCode == BillingResponseCode.BILLING_UNAVAILABLE) {
                            billingError = BillingError.BillingUnavailable;
                        } else if (responseCode == BillingResponseCode.SERVICE_UNAVAILABLE) {
                            billingError = BillingError.ServiceUnavailable;
                        } else {
                            billingError = BillingError.Misc;
                        }
                        // Of the parked requests, the single-price and inventory callbacks are
                        // told about the setup error here.
                        if (mToQueryPricePlayIabProductId != null && mToQueryPriceCallback != null) {
                            mToQueryPriceCallback.onQueryError(billingError);
                        }
                        if (mToQueryInventoryCallback != null) {
                            mToQueryInventoryCallback.onQueryError(billingError);
                        }
                        return;
                    }
                    // disposeIabClient may have nulled the client while the connection was
                    // pending; the state then stays as dispose left it.
                    if (mBillingClient == null) {
                        return;
                    }
                    // Set before replaying, so requests made from inside a replayed callback run
                    // directly instead of being parked again.
                    mIabClientState = IabClientState.SetupSucceeded;
                    // To query Price
                    if (mToQueryPricePlayIabProductId != null && mToQueryPriceCallback != null) {
                        gDebug.d("To Query Single Iab Product Price");
                        doQueryPriceAsync(mToQueryPricePlayIabProductId, mToQueryProductSkuType, mToQueryPriceCallback);
                        // The slot is cleared after dispatch; doQueryPriceAsync has already
                        // captured the callback in its response listener.
                        resetToQueryIabPriceDate();
                    }
                    if (mQueryIabProductItems != null && mToQueryMultipleIabProductsPriceCallback != null) {
                        gDebug.d("To Query Multiple Iab Products Price");
                        // This slot is not cleared, so a later successful setup on the same
                        // controller dispatches it again.
                        doQueryIabSkuDetailsListAsync(mQueryIabProductItems, mToQueryMultipleIabProductsPriceCallback);
                    }
                    // To query Inventory
                    if (mToQueryInventoryCallback != null) {
                        // doQueryUserInventory calls its callback synchronously, so the callback
                        // has already run when the slot is reset.
                        doQueryUserInventory(mToQueryInventoryCallback);
                        resetToQueryIabInventory();
                    }
                    // To consume purchase
                    if (mToConsumePurchase != null && mToConsumeFinishedListener != null) {
                        doConsumeAsync(mToConsumePurchase, mToConsumeFinishedListener);
                        resetToConsumePurchase();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Only logged; the state stays as it was and no reconnect is attempted here.
                    gDebug.d("The BillingService is Disconnected.");
                }
            });
        } catch (Exception e) {
            gDebug.e("IabHelper setup :", e);
            mIabClientState = IabClientState.SetupFailed;
        }
    }

    private void resetToQueryIabPriceDate() {
        mToQueryPricePlayIabProductId = null;
        mToQueryProductSkuType = null;
        mToQueryPriceCallback = null;
    }

    private void resetToQueryIabInventory() {
        mToQueryInventoryCallback = null;
    }

    private void resetToConsumePurchase() {
        mToConsumePurchase = null;
        mToConsumeFinishedListener = null;
    }

    public void disposeIabClient() {
        // endConnection and nulling happen only when the client is ready; otherwise the client
        // object is kept, but the Disposed state still rejects every public request.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
        mIabClientState = IabClientState.Disposed;
        // The price, inventory and consume slots are cleared, so a setup callback that arrives
        // later finds none of them to replay.
        resetToQueryIabPriceDate();
        resetToQueryIabInventory();
        resetToConsumePurchase();
    }

    public void queryPrice(String iabProductId, IabItemInfos.IabProductItemType productItemType, QueryPriceCallback queryPriceCallback) {
        ThinkSku.SkuType skuType = ThinkSku.SkuType.PlayProInApp;
        // SUBS maps to PlayProSubs; any other type, including null, is treated as a one-time
        // in-app product.
        if (productItemType == IabItemInfos.IabProductItemType.SUBS) {
            skuType = ThinkSku.SkuType.PlayProSubs;
        }
        // Callers get an immediate Misc error instead of waiting on a client that cannot become
        // ready.
        if (mIabClientState == IabClientState.SetupFailed || mIabClientState == IabClientState.Disposed) {
            gDebug.e("queryPrice failed, mIabClientState: " + mIabClientState);
            queryPriceCallback.onQueryError(BillingError.Misc);
            return;
        }
        if (mIabClientState == IabClientState.Inited || mIabClientState == IabClientState.SettingUp) {
            gDebug.d("IabHelper is not setup, do query after setup complete");
            mToQueryPricePlayIabProductId = iabProductId;
            mToQueryProductSkuType = skuType;
            mToQueryPriceCallback = queryPriceCallback;
            return;
        }
        if (mIabClientState == IabClientState.SetupSucceeded) {
            doQueryPriceAsync(iabProductId, skuType, queryPriceCallback);
        }
    }

    public void queryMultipleIabSkuDetails(List<IabItemInfos.IabProductInfo> iabProductInfos, QueryMultipleIabProductsPriceCallback queryPriceCallback) {
        if (mIabClientState == IabClientState.SetupFailed || mIabClientState == IabClientState.Disposed) {
            gDebug.e("queryPrice failed, mIabClientState: " + mIabClientState);
            queryPriceCallback.onQueryError(BillingError.Misc);
            return;
        }
        if (mIabClientState == IabClientState.Inited || mIabClientState == IabClientState.SettingUp) {
            gDebug.d("IabHelper is not setup, do query Multiple Iab Products after setup complete");
            mQueryIabProductItems = iabProductInfos;
            mToQueryMultipleIabProductsPriceCallback = queryPriceCallback;
            return;
        }
        if (mIabClientState == IabClientState.SetupSucceeded) {
            doQueryIabSkuDetailsListAsync(iabProductInfos, queryPriceCallback);
        }
    }

    /**
     * Converts the SKU type back to the library's type string, queries a single SKU, and reports
     * the first returned detail as a PriceInfo.
     */
    private void doQueryPriceAsync(final String iabProductId, final ThinkSku.SkuType productSkuType, final QueryPriceCallback callback) {
        if (mBillingClient == null) {
            callback.onQueryError(BillingError.Misc);
            return;
        }
        List<String> skuList = new ArrayList<>();
        String skuType = BillingClient.SkuType.INAPP;
        if (productSkuType == ThinkSku.SkuType.PlayProSubs) {
            skuType = BillingClient.SkuType.SUBS;
        } else {
            skuType = BillingClient.SkuType.INAPP;
        }
        skuList.add(iabProductId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(skuType);
        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList) {

                // A null list is treated as a failure whatever the response code.
                if (skuDetailsList == null) {
                    gDebug.e("skuDetailsList is null");
                    callback.onQueryError(BillingError.Misc);
                    return;
                }
                gDebug.d("skuDetailsList :" + skuDetailsList.toString());
                int responseCode = billingResult.getResponseCode();

                SkuDetails skuDetailInfo = null;
                // A non-OK code or an empty list leaves skuDetailInfo null, and both cases report
                // Misc.
                if (responseCode == BillingResponseCode.OK && skuDetailsList.size() > 0) {
                    skuDetailInfo = skuDetailsList.get(0);
                }
                if (skuDetailInfo == null) {
                    callback.onQueryError(BillingError.Misc);
                    return;
                }
                gDebug.d("Get InAppBilling SkuDetailInfo: " + skuDetailInfo.toString());
                ThinkSku.PriceInfo priceInfo = new ThinkSku.PriceInfo();
                priceInfo.currencyCode = skuDetailInfo.getPriceCurrencyCode();
                // Prices come in micros: 4990000 micros divided by 1000000 gives 4.99.
                priceInfo.priceValue = skuDetailInfo.getPriceAmountMicros() / 1000000d;
                priceInfo.introductoryPriceCycles = skuDetailInfo.getIntroductoryPriceCycles();
                priceInfo.introductoryPriceValue = skuDetailInfo.getIntroductoryPriceAmountMicros();
                callback.onQueryPriceFinished(iabProductId, productSkuType, priceInfo);
            }
        });
    }

    /**
     * Splits the products by type and queries the in-app SKUs first, then the subscription SKUs.
     * For example, a INAPP and b SUBS give inApp [a] and subs [b]; any type other than INAPP goes
     * to the subscription list.
     */
    private void doQueryIabSkuDetailsListAsync(List<IabItemInfos.IabProductInfo> iabProductInfos, final QueryMultipleIabProductsPriceCallback callback) {
        List<String> subsList = new ArrayList<>();
        List<String> inAppList = new ArrayList<>();

        for (IabItemInfos.IabProductInfo info : iabProductInfos) {
            if (info.getIabProductItemType() == IabItemInfos.IabProductItemType.INAPP) {
                inAppList.add(info.iabProductItemId);
            } else {
                subsList.add(info.iabProductItemId);
            }
        }

        // A queue of remaining queries and a shared accumulator, both passed along the chain built
        // by querySkuDetailsAsync.
        List<SkuDetailsParams> nextQueryParamsList = new ArrayList<>();
        ArrayList<SkuDetails> skuDetailsResultList = new ArrayList<>();

        SkuDetailsParams.Builder queryInAppParams = SkuDetailsParams.newBuilder();
        queryInAppParams.setSkusList(inAppList).setType(BillingClient.SkuType.INAPP);
        SkuDetailsParams inAppQueryParams = queryInAppParams.build();

        SkuDetailsParams.Builder querySubsParams = SkuDetailsParams.newBuilder();
        querySubsParams.setSkusList(subsList).setType(BillingClient.SkuType.SUBS);
        nextQueryParamsList.add(querySubsParams.build());

        querySkuDetailsAsync(inAppQueryParams, nextQueryParamsList, skuDetailsResultList, callback);
    }

    /**
     * Runs one query, appends its results to the accumulator, then recurses with the next queued
     * params; once the queue is empty it converts everything into a map for the callback.
     */
    private void querySkuDetailsAsync(SkuDetailsParams skuQueryParams, final List<SkuDetailsParams> nextQueryParamsList, final List<SkuDetails> skuDetailsResultList, final QueryMultipleIabProductsPriceCallback callback) {
        if (mBillingClient == null) {
            callback.onQueryError(BillingError.Misc);
            return;
        }
        mBillingClient.querySkuDetailsAsync(skuQueryParams,
                (billingResult, skuDetailsList) -> {
                    // Any non-OK step fails the whole batch with Misc, and results gathered in
                    // earlier steps are discarded.
                    if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                        callback.onQueryError(BillingError.Misc);
                        return;
                    }
                    gDebug.d("skuDetailsList :" + skuDetailsList.toString());
                    skuDetailsResultList.addAll(skuDetailsList);
                    if (nextQueryParamsList.size() > 0) {
                        // The head is removed before recursing, so each queued query runs once
                        // even though the same list object is passed down.
                        SkuDetailsParams next = nextQueryParamsList.get(0);
                        nextQueryParamsList.remove(0);
                        querySkuDetailsAsync(next, nextQueryParamsList, skuDetailsResultList, callback);
                    } else {
                        gDebug.d("Get IAB SkuDetailInfos count: " + skuDetailsResultList.size());
                        // Keyed by SKU; entries with an empty SKU are skipped, and a repeated SKU
                        // keeps the later entry.
                        Map<String, ThinkSku.PriceInfo> result = new ArrayMap<>();
                        for (SkuDetails skuDetailInfo : skuDetailsResultList) {
                            ThinkSku.PriceInfo priceInfo = new ThinkSku.PriceInfo();
                            priceInfo.currencyCode = skuDetailInfo.getPriceCurrencyCode();
                            priceInfo.priceValue = skuDetailInfo.getPriceAmountMicros() / 1000000d;
                            priceInfo.introductoryPriceCycles = skuDetailInfo.getIntroductoryPriceCycles();
                            priceInfo.introductoryPriceValue = skuDetailInfo.getIntroductoryPriceAmountMicros();
                            if (!TextUtils.isEmpty(skuDetailInfo.getSku())){
                                result.put(skuDetailInfo.getSku(), priceInfo);
                            }
                        }
                        callback.onQueryPricesFinished(result);
                    }
                });
    }

    /**
     * Follows the same state rules as queryPrice, with one parked slot for the callback.
     */
    public void queryUserInventory(QueryPurchaseCallback queryPriceCallback) {
        if (mIabClientState == IabClientState.SetupFailed || mIabClientState == IabClientState.Disposed) {
            gDebug.e("queryPrice failed, mIabClientState: " + mIabClientState);
            queryPriceCallback.onQueryError(BillingError.Misc);
            return;
        }
        if (mIabClientState == IabClientState.Inited || mIabClientState == IabClientState.SettingUp) {
            gDebug.d("IabHelper is not setup, do query after setup complete");
            mToQueryInventoryCallback = queryPriceCallback;
            return;
        }
        if (mIabClientState == IabClientState.SetupSucceeded) {
            doQueryUserInventory(queryPriceCallback);
        }
    }

    /**
     * Reads in-app and then subscription purchases with synchronous queryPurchases calls, and
     * builds an IabInventory only when both succeed.
     */
    private void doQueryUserInventory(QueryPurchaseCallback callback) {
        if (mBillingClient == null) {
            callback.onQueryError(BillingError.Misc);
            return;
        }
        Purchase.PurchasesResult inAppPurchaseResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (inAppPurchaseResult.getResponseCode() == BillingResponseCode.OK && inAppPurchaseResult.getPurchasesList() != null) {
            List<Purchase> inAppPurchased = inAppPurchaseResult.getPurchasesList();
            Purchase.PurchasesResult subsPurchaseResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if (subsPurchaseResult.getResponseCode() == BillingResponseCode.OK && subsPurchaseResult.getPurchasesList() != null) {
                List<Purchase> subsPurchased = subsPurchaseResult.getPurchasesList();
                IabInventory inventory = new IabInventory(inAppPurchased, subsPurchased);
                callback.onQueryInventoryFinished(inventory);
                return;
            } else {
                // A failed subscription query reports a null inventory through
                // onQueryInventoryFinished rather than onQueryError, so callers must handle null.
                callback.onQueryInventoryFinished(null);
                return;
            }
        } else {
            callback.onQueryInventoryFinished(null);
            return;
        }
    }


    /**
     * Same state rules as the other requests; when the client cannot be used, the listener gets a
     * null purchase with success false.
     */
    public void consumeAsync(final Purchase purchaseInfo, final ConsumeFinishedListener consumeFinishedListener) {
        if (mIabClientState == IabClientState.SetupFailed || mIabClientState == IabClientState.Disposed) {
            gDebug.e("queryPrice failed, mIabClientState: " + mIabClientState);
            consumeFinishedListener.onConsumeFinished(null, false);
            return;
        }
        if (mIabClientState == IabClientState.Inited || mIabClientState == IabClientState.SettingUp) {
            gDebug.d("IabHelper is not setup, do query after setup complete");
            mToConsumePurchase = purchaseInfo;
            mToConsumeFinishedListener = consumeFinishedListener;
            return;
        }

        if (mIabClientState == IabClientState.SetupSucceeded) {
            doConsumeAsync(purchaseInfo, consumeFinishedListener);
        }
    }


    /**
     * Consumes by purchase token and reports the original Purchase, with success true only on an
     * OK response; the token string passed back to the listener is not used.
     */
    private void doConsumeAsync(final Purchase purchaseInfo, final ConsumeFinishedListener consumeFinishedListener) {
        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                consumeFinishedListener.onConsumeFinished(purchaseInfo, billingResult.getResponseCode() == BillingResponseCode.OK);
            }
        };
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseInfo.getPurchaseToken()).build();
        mBillingClient.consumeAsync(consumeParams, consumeResponseListener);
    }

    public void pay_inapp_product(Activity activity, String productId, final IabPayCallback callback) {
    }

    public void pay_subs_product(Activity activity, String productId, final IabPayCallback callback) {
    }

    /**
     * Moves from Inited to SettingUp, then to SetupSucceeded or SetupFailed; disposeIabClient sets
     * Disposed from any state.
     */
    private enum IabClientState {
        Inited,
        SettingUp,
        SetupFailed,
        SetupSucceeded,
        Disposed,
    }

    /**
     * The first two values come only from setup failures; every failure after setup is reported as
     * Misc.
     */
    public enum BillingError {
        ServiceUnavailable,
        BillingUnavailable,
        Misc
    }


    public interface QueryPriceCallback {
        void onQueryError(BillingError billingError);

        /**
         * Called with the requested product id and SKU type so one callback can tell apart results
         * for several products.
         */
        void onQueryPriceFinished(String iabProductId, ThinkSku.SkuType skuType, ThinkSku.PriceInfo priceInfo);
    }

    public interface QueryMultipleIabProductsPriceCallback {
        void onQueryError(BillingError billingError);

        /**
         * Keys are product SKUs; products the store did not return are missing from the map.
         */
        void onQueryPricesFinished(Map<String, ThinkSku.PriceInfo> priceInfoMap);
    }

    public interface QueryPurchaseCallback {
        void onQueryError(BillingError billingError);

        /**
         * The inventory may be null when either purchase query fails.
         */
        void onQueryInventoryFinished(IabInventory inventory);
    }

    public interface ConsumeFinishedListener {
        /**
         * purchaseInfo is null when the request was rejected because of the client state.
         */
        void onConsumeFinished(Purchase purchaseInfo, boolean success);
    }

    public interface IabPayCallback {
        void onIabPaySuccess(Purchase PurchaseInfo);

        /**
         * Receives the billing response code; it can be OK when the signature check failed.
         */
        void onIabPayFailed(int responseCode);
    }
}
