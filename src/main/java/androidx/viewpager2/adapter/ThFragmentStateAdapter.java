/*
 * Extends FragmentStateAdapter only to hand out its mFragments map, keyed by long ids, as the live
 * field itself.
 */
package androidx.viewpager2.adapter;

import androidx.collection.LongSparseArray;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class ThFragmentStateAdapter extends FragmentStateAdapter {

    public ThFragmentStateAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    public LongSparseArray<Fragment> getFragments() {
        return mFragments;
    }
}
