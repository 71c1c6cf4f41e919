// Stand-in for Google Play Licensing (LVL) ServerManagedPolicy (com.google.android.vending.licensing), which no registry serves.
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Would cache the server's licence answers; here every check is refused, so there is nothing to
 * cache.
 */
public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
