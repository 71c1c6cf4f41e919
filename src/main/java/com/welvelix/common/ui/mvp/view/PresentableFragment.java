package com.welvelix.common.ui.mvp.view;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welvelix.common.ui.mvp.factory.ReflectionPresenterFactory;
import com.welvelix.common.ui.mvp.presenter.Presenter;

/**
 * Abstract definition of a {@link Fragment} that connects a {@link Presenter} with the necessary
 * {@link Fragment} lifecycle methods. The fragment twin of {@link PresentableBaseActivity}.
 */
public abstract class PresentableFragment<P extends Presenter> extends Fragment implements ViewWithPresenter {

    private static final String PRESENTER_STATE_KEY = "presenter_state";
    private PresenterLifecycleDelegate<P> mPresenterDelegate;

    public PresentableFragment() {
        // getClass() gives the concrete subclass, so the presenter type is read from the subclass
        // declaration.
        mPresenterDelegate = new PresenterLifecycleDelegate<>(ReflectionPresenterFactory.<P>fromViewClass(getClass()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore must come before the delegate's onCreate, which creates or looks up the
        // presenter.
        if (savedInstanceState != null) {
            mPresenterDelegate.onRestoreInstanceState(savedInstanceState.getBundle(PRESENTER_STATE_KEY));
        }
        mPresenterDelegate.onCreate(PresentableFragment.this);
    }

    @Override
    public void onDestroy() {
        // The presenter is de-initialised only when the fragment goes for good: it is removed, or
        // its activity finishes. On a recreation only the view is dropped.
        mPresenterDelegate.onDestroy(isRemoving() || requireActivity().isFinishing());
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(PRESENTER_STATE_KEY, mPresenterDelegate.onSaveInstanceState());
    }

    @Override
    public void onStart() {
        super.onStart();
        mPresenterDelegate.onStart();
    }

    @Override
    public void onStop() {
        mPresenterDelegate.onStop();
        super.onStop();
    }

    @Override
    public P getPresenter() {
        return mPresenterDelegate.getPresenter();
    }
}
