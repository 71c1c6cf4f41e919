// Stand-in for the Umeng one-click login SDK's UMAuthRegisterViewConfig (com.umeng.umverify.view), which no registry serves.
package com.umeng.umverify.view;

import android.view.View;

/**
 * A custom view for the login page. The page is never shown here, so nothing is kept.
 */
public class UMAuthRegisterViewConfig {

    private UMAuthRegisterViewConfig() {
    }

    public static class Builder {

        public Builder setView(View view) {
            return this;
        }

        public Builder setRootViewId(int rootViewId) {
            return this;
        }

        public UMAuthRegisterViewConfig build() {
            return new UMAuthRegisterViewConfig();
        }
    }
}
