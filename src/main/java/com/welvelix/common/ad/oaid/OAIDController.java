/*
 * Process-wide singleton that starts the identifier SDK through init and keeps the OAID its
 * callback delivers; getOAID returns null until that callback has arrived with a non-null
 * supplier.
 */
package com.welvelix.common.ad.oaid;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class OAIDController {

    private static final String LOG_TAG = "OAIDController";

    /**
     * volatile lets getInstance's double-checked locking publish a fully built instance; only the
     * first caller's context is used.
     */
    private static volatile OAIDController gInstance;
    public static OAIDController getInstance(Context context) {
        if (gInstance == null) {
            synchronized (OAIDController.class) {
                if (gInstance == null) {
                    gInstance = new OAIDController(context.getApplicationContext());
                }
            }
        }
        return gInstance;
    }

    private final Context mAppContext;

    private OAIDController(Context appContext) {
        mAppContext = appContext.getApplicationContext();
    }

    public void init() {
        Log.d(LOG_TAG, "Initing OAIDController");
        try {
            // The listener may fire after InitSdk returns, so mOAID is filled in later; the
            // returned code is only logged.
            int code = MdidSdkHelper.InitSdk(mAppContext, true, new IIdentifierListener() {
                @Override public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
                    if (idSupplier != null) {
                        mOAID = idSupplier.getOAID();
                        Log.d(LOG_TAG, "OAID :" + mOAID);
                    }
                }
            });
            Log.d(LOG_TAG, "Inited state: " + code);
        } catch (Throwable e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * volatile so a value written from the SDK callback is visible to readers on other threads.
     */
    private volatile String mOAID;
    public String getOAID() {
        return mOAID;
    }
}
