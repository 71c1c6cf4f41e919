/*
 * Base activity that ties a presenter, created by reflection from the concrete activity class, to
 * the activity lifecycle through a PresenterLifecycleDelegate. The presenter's state is nested
 * under one key in the activity's saved state, and onDestroy passes isFinishing so the presenter
 * is torn down only when the activity is really going away.
 */
package com.welvelix.common.ui.mvp.view;

import android.os.Bundle;

import com.welvelix.common.ui.activity.WithProgressDialogActivity;
import com.welvelix.common.ui.mvp.factory.ReflectionPresenterFactory;
import com.welvelix.common.ui.mvp.presenter.Presenter;

/**
 * Abstract definition of a {@link android.app.Activity} that connects a {@link Presenter}
 * with the necessary {@link android.app.Activity} lifecycle methods.
 */
public abstract class PresentableBaseActivity<P extends Presenter> extends WithProgressDialogActivity implements
        ViewWithPresenter {

    private PresenterLifecycleDelegate<P> mPresenterDelegate;
    private static final String PRESENTER_STATE_KEY = "presenter_state";

    public PresentableBaseActivity() {
        mPresenterDelegate = new PresenterLifecycleDelegate<>(ReflectionPresenterFactory.<P>fromViewClass(getClass()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restoring has to come before the delegate's onCreate, because onCreate calls
            // getPresenter, which consumes the restored bundle.
            mPresenterDelegate.onRestoreInstanceState(savedInstanceState.getBundle(PRESENTER_STATE_KEY));
        }
        mPresenterDelegate.onCreate(PresentableBaseActivity.this);
    }

    @Override
    protected void onDestroy() {
        mPresenterDelegate.onDestroy(isFinishing());
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle presenterBundle = mPresenterDelegate.onSaveInstanceState();
        outState.putBundle(PRESENTER_STATE_KEY, presenterBundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mPresenterDelegate.onStart();
    }

    @Override
    protected void onStop() {
        // Teardown calls reach the delegate before super, the reverse of the order used on the way
        // up.
        mPresenterDelegate.onStop();
        super.onStop();
    }

    @Override
    public P getPresenter() {
        return mPresenterDelegate.getPresenter();
    }
}
