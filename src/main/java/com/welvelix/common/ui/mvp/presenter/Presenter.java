package com.welvelix.common.ui.mvp.presenter;

import android.os.Bundle;

import com.welvelix.common.ui.mvp.view.ViewWithPresenter;

/**
 * The presenter side of a screen. PresenterLifecycleDelegate drives these calls from the view's
 * lifecycle; BasePresenter is the implementation to extend.
 */
public interface Presenter {

    void init(Bundle savedState);

    void save(Bundle outState);

    void takeView(ViewWithPresenter view);

    void dropView();

    /**
     * Called once, when the view is gone for good. The destroy listeners run here.
     */
    void deInit();

    void start();

    void stop();

    /**
     * The attached view, or null when none is attached.
     */
    ViewWithPresenter getView();

    void addOnDestroyListener(OnDestroyListener onDestroyListener);

    void removeOnDestroyListener(OnDestroyListener onDestroyListener);

    /**
     * Told when the presenter is de-initialised.
     */
    interface OnDestroyListener {
        void onDestroy();
    }
}
