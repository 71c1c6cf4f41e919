package com.welvelix.common.ui.mvp.factory;

import com.welvelix.common.ui.mvp.presenter.Presenter;

/**
 * Makes presenters of the class named by the view's {@link RequiresPresenter} annotation.
 */
public class ReflectionPresenterFactory<P extends Presenter> implements PresenterFactory<P> {

    private final Class<P> mPresenterClass;

    /**
     * Returns null when the view class has no {@link RequiresPresenter} annotation, so such a view
     * has no presenter.
     */
    public static <P extends Presenter> ReflectionPresenterFactory<P> fromViewClass(Class<?> viewClass) {
        RequiresPresenter annotation = viewClass.getAnnotation(RequiresPresenter.class);
        if (annotation == null) {
            return null;
        }
        //noinspection unchecked
        Class<P> presenterClass = (Class<P>) annotation.value();
        return new ReflectionPresenterFactory<>(presenterClass);
    }

    private ReflectionPresenterFactory(Class<P> presenterClass) {
        mPresenterClass = presenterClass;
    }

    @Override
    public P createPresenter() {
        try {
            return mPresenterClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
