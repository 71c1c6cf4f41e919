/*
 * A base class for the fragments shown as tabs. It reads its tag and position from the arguments
 * bundle in onCreate. Once the activity exists, it checks that the host is a BaseActivity and
 * tells that activity's tab delegate that the fragment at this position is ready. After that,
 * onActive and onDeActive keep the active flag that isActive reports.
 */
package com.welvelix.common.ui.activity.tabactivity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welvelix.common.ui.activity.BaseActivity;

public class TabFragment extends Fragment {

    /**
     * Keys of the arguments bundle that onCreate reads. The creator must put both into the bundle
     * before the fragment is attached.
     */
    public static final String ARG_KEY_FRAGMENT_TAG = "FragmentTag";
    public static final String ARG_KEY_FRAGMENT_POSITION = "FragmentPosition";

    private boolean mIsActive = false;
    private String mFragmentTag;
    private int mFragmentPosition;
    private BaseActivity mTabFragmentActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must have been set, because the bundle is dereferenced directly. If the
        // position key is absent, getInt returns 0, so the fragment reports itself as the first
        // tab.
        Bundle arg = getArguments();
        mFragmentTag = arg.getString(ARG_KEY_FRAGMENT_TAG);
        mFragmentPosition = arg.getInt(ARG_KEY_FRAGMENT_POSITION);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        // Any other host fails fast here. Without this check, the delegate call below could not be
        // made.
        if (activity instanceof BaseActivity) {
            mTabFragmentActivity = (BaseActivity) activity;
        } else {
            throw new IllegalStateException("The hosting activity must be ThinkTabActivity!");
        }

        // The readiness callback is made only after the host cast succeeds, so the delegate always
        // receives a fragment whose getTabFragmentActivity is non-null.
        mTabFragmentActivity.getTabActivityDelegate().onTabFragmentReady(this, mFragmentPosition);

        Log.d("", mFragmentTag + ", " + mFragmentPosition);
    }

    /**
     * Looks the id up in the fragment's own view. It returns null before onCreateView has produced
     * a view, or after that view is destroyed.
     */
    public final <T extends View> T findViewById(int id) {
        View view = getView();
        if (view != null) {
            return view.findViewById(id);
        }
        return null;
    }

    /**
     * Called when the tab is activated.
     */
    public void onActive() {
        // Subclasses that override this, or onDeActive, must call super, or isActive will not
        // match the tab state.
        mIsActive = true;
    }

    /**
     * Called when the tab is deactivated.
     */
    public void onDeActive() {
        mIsActive = false;
    }

    public final boolean isActive() {
        return mIsActive;
    }

    public final String getFragmentTag() {
        return mFragmentTag;
    }

    public final int getFragmentPosition() {
        return mFragmentPosition;
    }

    protected final BaseActivity getTabFragmentActivity() {
        return mTabFragmentActivity;
    }

    /**
     * Defaults to no badge. Subclasses override this to ask for a marker on their tab.
     */
    public boolean shouldShowRedDot(Context context) {
        return false;
    }

}
