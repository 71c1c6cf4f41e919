package com.welvelix.common.ui.mvp.factory;

import com.welvelix.common.ui.mvp.presenter.Presenter;

/**
 * Makes a new presenter for a view.
 */
public interface PresenterFactory<P extends Presenter> {
    P createPresenter();
}
