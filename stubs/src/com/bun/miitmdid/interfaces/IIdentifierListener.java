// Stand-in for the MSA OAID SDK's IIdentifierListener (com.bun.miitmdid.interfaces), which no registry serves.
package com.bun.miitmdid.interfaces;

/**
 * Receives the device ids once the SDK has them. Never called here, as no device id is supported.
 */
public interface IIdentifierListener {

    void OnSupport(boolean isSupport, IdSupplier idSupplier);
}
