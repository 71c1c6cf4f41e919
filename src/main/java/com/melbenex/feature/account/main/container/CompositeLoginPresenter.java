/*
 * Presenter for the login container; it adds only a logger and takes all behaviour from
 * BasePresenter.
 */
package com.melbenex.feature.account.main.container;

import com.welvelix.common.ThLog;
import com.welvelix.common.ui.mvp.presenter.BasePresenter;

public class CompositeLoginPresenter extends BasePresenter<CompositeLoginContract.V>
        implements CompositeLoginContract.P {
    private static final ThLog gDebug = ThLog.fromClass(CompositeLoginPresenter.class);
}
