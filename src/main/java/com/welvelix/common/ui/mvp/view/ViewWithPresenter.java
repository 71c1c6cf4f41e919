package com.welvelix.common.ui.mvp.view;

import com.welvelix.common.ui.mvp.presenter.Presenter;

/**
 * A view (activity or fragment) that owns a {@link Presenter}.
 */
public interface ViewWithPresenter {

    /**
     * The presenter of this view, or null when the view class has no
     * {@link com.welvelix.common.ui.mvp.factory.RequiresPresenter} annotation.
     */
    Presenter getPresenter();
}
