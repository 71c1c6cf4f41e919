// Stand-in for the Umeng one-click login SDK's UMAbstractPnsViewDelegate (com.umeng.umverify.view), which no registry serves.
package com.umeng.umverify.view;

import android.view.View;

/**
 * Fills a custom layout of the login page once it is inflated. The page is never shown here, so
 * onViewCreated is never called and there is no view to search.
 */
public abstract class UMAbstractPnsViewDelegate {

    public abstract void onViewCreated(View view);

    public View findViewById(int id) {
        return null;
    }
}
