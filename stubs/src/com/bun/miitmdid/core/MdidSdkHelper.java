// Stand-in for the MSA OAID SDK's MdidSdkHelper (com.bun.miitmdid.core), which no registry serves.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

/**
 * No device id (OAID) is supported here: every start answers the SDK's "device not supported" code
 * and the listener is never called, as the SDK does on such a device.
 */
public class MdidSdkHelper {

    /** The SDK's ErrorCode.INIT_ERROR_DEVICE_NOSUPPORT. */
    private static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
