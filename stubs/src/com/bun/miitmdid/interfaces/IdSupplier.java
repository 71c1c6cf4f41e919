// Stand-in for the MSA OAID SDK's IdSupplier (com.bun.miitmdid.interfaces), which no registry serves.
package com.bun.miitmdid.interfaces;

/**
 * The device ids the SDK found. Never handed out here, as no device id is supported.
 */
public interface IdSupplier {

    String getOAID();
}
