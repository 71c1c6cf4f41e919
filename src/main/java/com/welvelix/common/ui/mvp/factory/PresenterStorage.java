package com.welvelix.common.ui.mvp.factory;

import com.welvelix.common.ui.mvp.presenter.Presenter;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the live presenters by id, so that a view recreated after a configuration change finds
 * its presenter again through the id it saved. A presenter leaves the storage when it is
 * de-initialised.
 */
public class PresenterStorage {

    private static final PresenterStorage INSTANCE = new PresenterStorage();

    private final Map<String, Presenter> mIdToPresenter = new HashMap<>();
    private final Map<Presenter, String> mPresenterToId = new HashMap<>();

    public static PresenterStorage getInstance() {
        return INSTANCE;
    }

    private PresenterStorage() {
    }

    public void add(final Presenter presenter) {
        String id = presenter.getClass().getSimpleName() + "/" + System.nanoTime() + "/" + (int) (Math.random() * Integer.MAX_VALUE);
        mIdToPresenter.put(id, presenter);
        mPresenterToId.put(presenter, id);
        presenter.addOnDestroyListener(new Presenter.OnDestroyListener() {
            @Override
            public void onDestroy() {
                mIdToPresenter.remove(mPresenterToId.remove(presenter));
            }
        });
    }

    /**
     * Returns null for an unknown id, e.g. after the process was restarted.
     */
    public Presenter getPresenter(String id) {
        return mIdToPresenter.get(id);
    }

    public String getId(Presenter presenter) {
        return mPresenterToId.get(presenter);
    }
}
