// Stand-in for the Umeng one-click login SDK's UMAuthUIControlClickListener (com.umeng.umverify.listener), which no registry serves.
package com.umeng.umverify.listener;

/**
 * Clicks on the one-click login page. That page is never shown here and the app only clears this
 * listener, so the SDK's click callback is left out.
 */
public interface UMAuthUIControlClickListener {
}
