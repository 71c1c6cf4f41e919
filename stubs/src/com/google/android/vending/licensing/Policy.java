// Stand-in for Google Play Licensing (LVL) Policy (com.google.android.vending.licensing), which no registry serves.
package com.google.android.vending.licensing;

/**
 * The reasons a licence check gives to {@link LicenseCheckerCallback}, with LVL's values.
 */
public interface Policy {

    /** The server says the user has no licence. */
    int NOT_LICENSED = 0x0231;

    /** The check could not reach a result; try again later. */
    int RETRY = 0x0123;
}
