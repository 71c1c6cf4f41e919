// Stand-in for the Umeng one-click login SDK's UMAuthRegisterXmlConfig (com.umeng.umverify.view), which no registry serves.
package com.umeng.umverify.view;

/**
 * A custom layout for the login page. The page is never shown here, so nothing is kept and the
 * delegate is never called.
 */
public class UMAuthRegisterXmlConfig {

    private UMAuthRegisterXmlConfig() {
    }

    public static class Builder {

        public Builder setLayout(int layoutResId, UMAbstractPnsViewDelegate delegate) {
            return this;
        }

        public UMAuthRegisterXmlConfig build() {
            return new UMAuthRegisterXmlConfig();
        }
    }
}
