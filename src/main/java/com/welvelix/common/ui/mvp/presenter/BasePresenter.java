package com.welvelix.common.ui.mvp.presenter;

import android.os.Bundle;

import com.welvelix.common.ui.mvp.view.ViewWithPresenter;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The lifecycle methods are final and only forward to the protected on* hooks, which are the
 * override points.
 */
public class BasePresenter<V extends ViewWithPresenter> implements Presenter {
    private V view;
    /**
     * Copy-on-write lets a listener add or remove listeners during deInit() without a
     * ConcurrentModificationException, because the loop walks a snapshot.
     */
    private CopyOnWriteArrayList<OnDestroyListener> onDestroyListeners = new CopyOnWriteArrayList<>();

    @Override
    public void addOnDestroyListener(OnDestroyListener onDestroyListener) {
        onDestroyListeners.add(onDestroyListener);
    }

    @Override
    public void removeOnDestroyListener(OnDestroyListener onDestroyListener) {
        onDestroyListeners.remove(onDestroyListener);
    }

    /**
     * Override onDeInit() instead.
     */
    @Override
    public final void deInit() {
        // Destroy listeners run in registration order before onDeInit().
        for (OnDestroyListener onDestroyListener : onDestroyListeners) {
            onDestroyListener.onDestroy();
        }
        onDeInit();
    }

    /**
     * Override onDropView() instead.
     */
    @Override
    public final void dropView() {
        // getView() still returns the view inside onDropView(). It is cleared only afterwards.
        onDropView();
        view = null;
    }

    /**
     * Method that gets called when the Presenter gets initialized. This is where you should get/create the models
     * for the view
     */
    protected void onInit(Bundle savedState) {

    }

    /**
     * Method that gets called when the Presenter should be destroyed
     */
    protected void onDeInit() {

    }

    /**
     * Method that gets called when the presenter should be saved
     */
    protected void onSave(Bundle outState) {

    }

    /**
     * Method that gets called when the view gets attached
     */
    protected void onTakeView(V view) {

    }

    /**
     * Method that gets called when the view gets dropped
     */
    protected void onDropView() {

    }

    /**
     * Method used to start loading data
     */
    protected void onStart() {

    }

    /**
     * Method used to signal the presenter to stop loading data
     */
    protected void onStop() {

    }

    /**
     * Returns the view that's currently attached to this presenter. The returned value might be null if no
     * view is attached.
     */
    @Override
    public final V getView() {
        return view;
    }

    @Override
    public final void init(Bundle savedState) {
        onInit(savedState);
    }

    @Override
    public final void save(Bundle outState) {
        onSave(outState);
    }

    @Override
    public final void takeView(ViewWithPresenter view) {
        //noinspection unchecked
        this.view = (V) view;
        onTakeView(this.view);
    }

    @Override
    public final void start() {
        onStart();
    }

    @Override
    public final void stop() {
        onStop();
    }
}
