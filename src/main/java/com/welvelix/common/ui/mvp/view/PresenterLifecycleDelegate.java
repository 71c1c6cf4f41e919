/*
 * Keeps one presenter across host re-creation by saving its id from PresenterStorage and looking
 * that id up again on rebuild. getPresenter() is lazy: it tries the id from a restored bundle
 * first, otherwise it asks the factory for a new presenter, registers it, and initialises it with
 * the nested saved state. The expected order is onRestoreInstanceState, onCreate, onStart and
 * onStop, onSaveInstanceState, then onDestroy.
 */
package com.welvelix.common.ui.mvp.view;

import android.os.Bundle;

import com.welvelix.common.ui.mvp.factory.PresenterFactory;
import com.welvelix.common.ui.mvp.factory.PresenterStorage;
import com.welvelix.common.ui.mvp.presenter.Presenter;

public final class PresenterLifecycleDelegate<P extends Presenter> {
    private static final String PRESENTER_ID_KEY = "presenter_id";
    private static final String PRESENTER_KEY = "presenter";

    private P presenter;
    private Bundle bundle;

    private PresenterFactory<P> presenterFactory;

    public PresenterLifecycleDelegate(PresenterFactory<P> presenterFactory) {
        this.presenterFactory = presenterFactory;
    }

    public P getPresenter() {
        if (presenterFactory != null) {
            // 复原Presenter
            if (presenter == null && bundle != null) {
                String presenterId = bundle.getString(PRESENTER_ID_KEY);
                presenter = (P) PresenterStorage.getInstance().getPresenter(presenterId);
            }

            // 在PresenterStorage中无法找到
            if (presenter == null) {
                // 创建新的Presenter
                presenter = presenterFactory.createPresenter();
                PresenterStorage.getInstance().add(presenter);
                if (presenter != null) {
                    presenter.init(bundle == null ? null : bundle.getBundle(PRESENTER_KEY));
                }
            }

            // The bundle is discarded after the first call, so later calls neither look up the id
            // again nor re-run init.
            bundle = null;
        }

        return presenter;
    }

    public Bundle onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // Makes sure a presenter exists before its id and state are written.
        getPresenter();
        if (presenter != null) {
            Bundle presenterBundle = new Bundle();
            bundle.putBundle(PRESENTER_KEY, presenterBundle);
            bundle.putString(PRESENTER_ID_KEY, PresenterStorage.getInstance().getId(presenter));
            presenter.save(presenterBundle);
        }

        return bundle;
    }

    public void onRestoreInstanceState(Bundle bundle) {
        if (presenter != null) {
            // A presenter that already exists would make getPresenter ignore the restored bundle,
            // so restoring this late is rejected.
            throw new IllegalArgumentException("onRestoreInstanceState() should be called before onResume()");
        }
        this.bundle = (Bundle) ParcelFn.unmarshall(ParcelFn.marshall(bundle));
    }

    public <V extends ViewWithPresenter> void onCreate(V view) {
        getPresenter();
        if (presenter != null) {
            presenter.takeView(view);
        }
    }

    public void onDestroy(boolean isFinishing) {
        if (presenter != null) {
            presenter.dropView();
            // When the host is not finishing, the presenter is kept with its view dropped, so a
            // re-created host can reach it through the saved id.
            if (isFinishing) {
                presenter.deInit();
                presenter = null;
            }
        }
    }

    public void onStart() {
        if (presenter != null) {
            presenter.start();
        }
    }

    public void onStop() {
        if (presenter != null) {
            presenter.stop();
        }
    }
}
