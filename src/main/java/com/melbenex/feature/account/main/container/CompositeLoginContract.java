package com.melbenex.feature.account.main.container;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.welvelix.common.ui.mvp.presenter.Presenter;
import com.welvelix.common.ui.mvp.view.ViewWithPresenter;

/**
 * 登录入口总页面
 */
public interface CompositeLoginContract {
    /**
     * The view side offers the presenter nothing but a Context.
     */
    interface V extends ViewWithPresenter {
        Context getContext();
    }

    /**
     * No operations beyond the base Presenter.
     */
    interface P extends Presenter {
    }

    /**
     * 委托 Activity 的 FragmentManager 去处理一些事情，
     * 把 Activity 中的 Composite Fragment 处理的事情放到 Child Fragment 里。
     */
    interface FragmentShowController {
        void add(Fragment fragment);

        /**
         * Pops the top page, or closes the container when only the root page remains.
         */
        void popUp();

    }


}
