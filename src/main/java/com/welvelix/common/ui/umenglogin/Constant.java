package com.welvelix.common.ui.umenglogin;

/**
 * Constants of the one-click login pages.
 */
public class Constant {

    /**
     * The kinds of authorization page that BaseUIConfig.init can build.
     */
    public enum UI_TYPE {
        DIALOG_PORT
    }
}
