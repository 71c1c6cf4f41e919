/*
 * Drives a tabbed screen for a FragmentActivity, made of a TabLayout over a ViewPager2, with
 * layout ids, colors and the tab list supplied by a descriptor. onCreate inflates the layout,
 * builds a TabsAdapter that creates fragments by class, and links tabs and pager with a
 * TabLayoutMediator. initTab then fills the adapter and gives each tab a ThTabView styled as
 * highlighted or normal. Selection changes pass through mOnTabSelectedListener, which restyles the
 * tab view, calls onActive or onDeActive on the fragment, and records the current position and
 * tag; onSaveInstanceState stores these and onCreate restores them. Red dots are refreshed when
 * fragments are created or ready and when the screen starts.
 */
package com.welvelix.common.ui.activity.tabactivity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.ThFragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.welvelix.common.ThLog;
import com.welvelix.common.ui.R;
import com.welvelix.common.ui.UiResourceUtils;
import com.welvelix.common.ui.view.ThTabView;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance serves one activity; all its state sits in the fields below and is rebuilt by
 * onCreate and again by setNewTabs.
 */
public class TabActivityDelegate {
    private static final ThLog gDebug = ThLog.createCommonLogger(
            ThLog.getDecryptedLogTag("330E0D253C131F11061B1D1B021A02080E103A"));
    /**
     * Bundle keys under which onSaveInstanceState stores the selected tab's tag and position, read
     * back in onCreate.
     */
    private static final String KEY_CURRENT_TAB_TAG = "current_tab_tag";
    private static final String KEY_CURRENT_TAB_POSITION = "current_tab_position";
    /**
     * Every layout, styling and tab query goes through this field; a plain TabDescriptor is
     * wrapped first, so the rest of the class only sees the styleable form.
     */
    private StyleableTabDescriptor mTabDescriptor;
    private FragmentActivity mActivity;

    private TabLayout mTabLayout;
    private TabsAdapter mTabsAdapter;
    private TabLayoutMediator mTabLayoutMediator;
    /**
     * Parallel to the adapter's TabInfo list: entry i holds the title and icons for tab i. Both
     * lists must be appended together, as addTab does, and cleared together, as setNewTabs does
     * with the new adapter.
     */
    private List<TabContentResourceHandler> mTabResourceHandlers;
    /**
     * Set only by onTabSelected, from the adapter's TabInfo at the selected position, or restored
     * from saved state; null before either happens.
     */
    private String mCurrentTabTag = null;
    /**
     * -1 means nothing is selected yet, which makes initTab fall back to the descriptor's start
     * tab. It is changed by onTabSelected, by state restore, and by setNewTabs, which forces 0.
     */
    private int mCurrentTabPosition = -1;

    public TabActivityDelegate(FragmentActivity activity, StyleableTabDescriptor tabDescriptor) {
        mActivity = activity;
        mTabDescriptor = tabDescriptor;
    }

    /**
     * Accepts either descriptor kind; a plain one is wrapped in DefaultStyleableTabDescriptor,
     * which takes its colors from the library's tab color resources and the activity theme.
     */
    public TabActivityDelegate(FragmentActivity activity, TabDescriptor tabDescriptor) {
        mActivity = activity;
        if (tabDescriptor instanceof StyleableTabDescriptor) {
            mTabDescriptor = (StyleableTabDescriptor) tabDescriptor;
        } else {
            mTabDescriptor = new DefaultStyleableTabDescriptor(tabDescriptor);
        }
    }

    /**
     * Must run before setNewTabs, refreshRedDot, refreshTabHight, selectTab, onStart or the
     * fragment lookups, because it creates the tab layout reference, adapter and handler list they
     * use.
     */
    public void onCreate(Bundle savedInstanceState) {
        mTabResourceHandlers = new ArrayList<>();

        // 1. setContentView
        mActivity.setContentView(mTabDescriptor.getMainContentViewResourceId());

        // 2. pager
        final ViewPager2 viewPager = mActivity.findViewById(mTabDescriptor.getViewPagerResourceId());
        // Swiping between pages is allowed unless the descriptor disables it; tapping a tab still
        // switches pages either way.
        viewPager.setUserInputEnabled(!mTabDescriptor.isSwipeDisabled());
        viewPager.setOffscreenPageLimit(mTabDescriptor.getOffscreenPageLimit());
        mTabsAdapter = new TabsAdapter(mActivity);
        // Each time the adapter creates a fragment, that tab's red dot is refreshed at once, so
        // the dot does not wait for the next onStart.
        mTabsAdapter.setTabsAdapterListener(new TabsAdapter.TabsAdapterListener() {
            @Override
            public void onFragmentInstantiated(TabFragment fragmentInstance, int fragmentPosition) {
                refreshRedDot(fragmentInstance, fragmentPosition);
            }
        });
        viewPager.setAdapter(mTabsAdapter);
        // 3.tab
        mTabLayout = mActivity.findViewById(mTabDescriptor.getTabLayoutResourceId());
        // fix clip in tab
        ViewGroup tabViewGroup = (ViewGroup) mTabLayout.getChildAt(0);
        tabViewGroup.setClipChildren(false);
        tabViewGroup.setClipToPadding(false);

        // Covers only the tab items present at this point; onTabUnselected turns clipping off
        // again on the item view of a bubble tab.
        for (int i = 0; i < tabViewGroup.getChildCount(); i++) {
            ViewGroup tabItemView = (ViewGroup) tabViewGroup.getChildAt(i);
            tabItemView.setClipToPadding(false);
            tabItemView.setClipChildren(false);
        }
        // A zero indicator height hides the underline beneath the selected tab.
        if (!mTabDescriptor.showTabIndicatorLine()) {
            mTabLayout.setSelectedTabIndicatorHeight(0);
        }
        mTabLayoutMediator = new TabLayoutMediator(mTabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                viewPager.setCurrentItem(tab.getPosition(), true);
            }
        });
        // The mediator is kept in a field so setNewTabs can detach it before it links a new
        // adapter.
        mTabLayoutMediator.attach();
        // This listener restyles tab views and notifies fragments on each selection change, so it
        // has to be in place before initTab selects the start tab.
        mTabLayout.addOnTabSelectedListener(mOnTabSelectedListener);
        mTabLayout.setBackgroundColor(mTabDescriptor.getTabBackgroundColor());
        mTabLayout.setSelectedTabIndicatorColor(mTabDescriptor.getIndicatorColor());

        // With no saved state the position stays -1 and initTab uses the descriptor's start tab;
        // otherwise the restored position is both highlighted and selected.
        if (savedInstanceState != null) {
            mCurrentTabTag = savedInstanceState.getString(KEY_CURRENT_TAB_TAG);
            mCurrentTabPosition = savedInstanceState.getInt(KEY_CURRENT_TAB_POSITION);
        }
        initTab(mCurrentTabPosition, (mTabDescriptor == null) ? new ArrayList<SingleTab>() : mTabDescriptor.buildTabs());
    }

    /**
     * Refreshes every tab's dot first, then reactivates the fragment for the recorded tab tag, but
     * only if the adapter already holds that fragment.
     */
    public void onStart() {
        gDebug.d("onStart");
        refreshRedDot();
        // onActive 方法没有在 TabsAdapter 监听并调用，app 切回到前台时需要调用一次
        TabFragment fragmentActive = getFragmentByTag(mCurrentTabTag);
        if (fragmentActive != null) {
            fragmentActive.onActive();
        }
    }

    /**
     * Reapplies the highlight color filter to the current tab's icon. Does nothing when the
     * current position has no tab, for example -1 before any selection, or when that tab has no
     * custom view yet.
     */
    public void refreshTabHight() {
        TabLayout.Tab tabAt = mTabLayout.getTabAt(mCurrentTabPosition);
        if (tabAt == null) {
            return;
        }
        ThTabView customView = (ThTabView) tabAt.getCustomView();
        if (customView != null) {
            customView.setIconColorFilter(mTabDescriptor.getHighlightColor());
        }
    }

    /**
     * Replaces the whole tab set. A fresh adapter is set on the pager, the old tabs and handlers
     * are dropped, the old mediator is detached before a new one is attached, and initTab rebuilds
     * the tab views.
     */
    public void setNewTabs(List<SingleTab> newTabs) {
        // 2. pager
        final ViewPager2 viewPager = mActivity.findViewById(mTabDescriptor.getViewPagerResourceId());
        viewPager.setUserInputEnabled(!mTabDescriptor.isSwipeDisabled());
        viewPager.setOffscreenPageLimit(mTabDescriptor.getOffscreenPageLimit());
        mTabsAdapter = new TabsAdapter(mActivity);
        mTabsAdapter.setTabsAdapterListener(new TabsAdapter.TabsAdapterListener() {
            @Override
            public void onFragmentInstantiated(TabFragment fragmentInstance, int fragmentPosition) {
                refreshRedDot(fragmentInstance, fragmentPosition);
            }
        });
        viewPager.setAdapter(mTabsAdapter);

        mTabLayout.removeAllTabs();
        if (mTabResourceHandlers != null) {
            mTabResourceHandlers.clear();
        }
        // A position of 0 instead of -1 makes initTab style tab 0 as highlighted and select it, so
        // getStartTab is not consulted for the new set.
        mCurrentTabPosition = 0;
        if (mTabLayoutMediator != null) {
            mTabLayoutMediator.detach();
        }
        mTabLayoutMediator = new TabLayoutMediator(mTabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                viewPager.setCurrentItem(tab.getPosition(), true);
            }
        });
        mTabLayoutMediator.attach();

        initTab(mCurrentTabPosition, newTabs);
    }

    /**
     * Positions whose fragment the adapter has not created yet get null from the lookup; the
     * per-tab overload then skips them.
     */
    public void refreshRedDot() {
        int tabCount = mTabLayout.getTabCount();
        TabFragment thinkFragment;
        for (int i = 0; i < tabCount; i++) {
            thinkFragment = getFragmentByPosition(i);
            refreshRedDot(thinkFragment, i);
        }
    }

    /**
     * Returns quietly when the position has no tab, when its tab has no ThTabView yet (initTab has
     * not assigned one), or when the fragment is null. Otherwise the fragment's shouldShowRedDot
     * decides whether the dot is shown or hidden.
     */
    private void refreshRedDot(TabFragment thinkFragment, int position) {
        StringBuilder b = new StringBuilder();
        b.append("refreshRedDot, ");
        b.append(thinkFragment == null ? "thinkFragment is null" : thinkFragment.getClass().getSimpleName());
        b.append(", position: ");
        b.append(position);
        gDebug.d(b.toString());

        TabLayout.Tab tab = mTabLayout.getTabAt(position);
        if (tab == null) {
            return;
        }
        ThTabView customView = (ThTabView) tab.getCustomView();
        if (thinkFragment == null
                || customView == null) {
            return;
        }
        if (thinkFragment.shouldShowRedDot(mActivity)) {
            customView.showRedDot();
            gDebug.d("showRedDot, " + thinkFragment.getClass().getSimpleName());
        } else {
            customView.hideRedDot();
            gDebug.d("hideRedDot, " + thinkFragment.getClass().getSimpleName());
        }
    }

    /**
     * Appends each tab to both the handler list and the adapter, then notifies the adapter so the
     * attached mediator rebuilds the TabLayout tabs; after that, tab i and handler i describe the
     * same page.
     */
    private void initTab(int startTab, List<SingleTab> tabs) {
        for (SingleTab singleTab : tabs) {
            addTab(singleTab.tag, singleTab.tabContentResourceHandler, singleTab.reflectClass);
        }
        mTabsAdapter.notifyDataSetChanged();
        int tabCount = mTabLayout.getTabCount();
        // Each tab gets a new ThTabView that replaces any previous custom view; icon and title
        // visibility follow the descriptor flags.
        for (int i = 0; i < tabCount; i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab == null) {
                continue;
            }
            ThTabView tabView = new ThTabView(mActivity);
            if (!mTabDescriptor.showTabIcon()) {
                tabView.hideIcon();
            }
            TabContentResourceHandler tabContentResourceHandler = mTabResourceHandlers.get(i);
            if (!mTabDescriptor.showTabIndicatorTitle()) {
                tabView.hideTitle();
            } else {
                tabView.setTitleText(tabContentResourceHandler.indicatorTitle());
            }
            // Only the tab at mCurrentTabPosition gets highlighted styling here. After restoring
            // position 1 from saved state, tab 1 gets its highlight icon and color while tabs 0
            // and 2 get normal ones. On a fresh start the position is -1, so every tab starts out
            // normal.
            if (mCurrentTabPosition == i) {
                tabView.setIcon(tabContentResourceHandler.indicatorHighlightIcon());
                int highlightColor = mTabDescriptor.getHighlightColor();
                // With icon hinting on, a bubble tab hides its bubble text while selected and is
                // tinted only if showColorFilter is true, while other tabs are always tinted. With
                // hinting off, the icon keeps its own colors and only the title is colored.
                if (mTabDescriptor.shouldHintTabIcon()) {
                    if (tabContentResourceHandler instanceof BubbleTabContentResourceHandler) {
                        BubbleTabContentResourceHandler bubbleTabContentResourceHandler =
                                (BubbleTabContentResourceHandler) tabContentResourceHandler;
                        if (bubbleTabContentResourceHandler.showBubble()) {
                            tabView.hideBubbleText();
                        }
                        if (bubbleTabContentResourceHandler.showColorFilter()) {
                            tabView.setIconColorFilter(highlightColor);
                        }
                    } else {
                        tabView.setIconColorFilter(highlightColor);
                    }
                }
                tabView.setTitleTextColor(highlightColor);
            } else {
                tabView.setIcon(mTabResourceHandlers.get(i).indicatorNormalIcon());
                int normalColor = mTabDescriptor.getNormalColor();
                // Mirrors the highlighted branch, except that a bubble tab shows its bubble text
                // while unselected.
                if (mTabDescriptor.shouldHintTabIcon()) {
                    if (tabContentResourceHandler instanceof BubbleTabContentResourceHandler) {
                        BubbleTabContentResourceHandler bubbleTabContentResourceHandler =
                                (BubbleTabContentResourceHandler) tabContentResourceHandler;
                        if (bubbleTabContentResourceHandler.showBubble()) {
                            tabView.setBubbleText(bubbleTabContentResourceHandler.getBubbleText());
                        }
                        if (bubbleTabContentResourceHandler.showColorFilter()) {
                            tabView.setIconColorFilter(normalColor);
                        }
                    } else {
                        tabView.setIconColorFilter(normalColor);
                    }
                }
                tabView.setTitleTextColor(normalColor);
            }
            tab.setCustomView(tabView);
        }
        // -1 means no recorded position, so the descriptor's start tab is used; an index with no
        // tab selects nothing here.
        if (startTab < 0) {
            startTab = mTabDescriptor.getStartTab();
        }
        TabLayout.Tab firstTab = mTabLayout.getTabAt(startTab);
        if (firstTab != null) {
            firstTab.select();
        }
    }

    /**
     * Positions outside the tab range are ignored; selecting a different valid tab reaches
     * mOnTabSelectedListener.
     */
    public void selectTab(int position) {
        TabLayout.Tab tab = mTabLayout.getTabAt(position);
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * Keeps the two lists in step; the adapter is not notified here, because initTab does that
     * once after all the adds.
     */
    private void addTab(String tag, TabContentResourceHandler tabContentResourceHandler, Class<?> reflectClass) {
        mTabResourceHandlers.add(tabContentResourceHandler);
        mTabsAdapter.addTab(tag, reflectClass);
    }

    /**
     * Returns null when the tag is null or when no fragment held by the adapter carries that tag.
     */
    public TabFragment getFragmentByTag(String fragmentTag) {
        return mTabsAdapter.getThinkTabFragment(fragmentTag);
    }

    public String getCurrentTabTag() {
        return mCurrentTabTag;
    }

    /**
     * Returns null when the adapter holds no fragment for that position yet.
     */
    private TabFragment getFragmentByPosition(int position) {
        return mTabsAdapter.getThinkTabFragment(position);
    }

    /**
     * Only a fragment whose tag matches the recorded current tab gets onActive, so a fragment
     * created for a page that is not selected stays inactive. thinkTabFragment must not be null,
     * because its class name is logged first.
     */
    public void onTabFragmentReady(TabFragment thinkTabFragment, int position) {
        StringBuilder b = new StringBuilder();
        b.append("onTabFragmentReady, ");
        b.append(thinkTabFragment.getClass().getSimpleName()).append(", position: ").append(position);
        gDebug.d(b.toString());
        final String fragmentTag = thinkTabFragment.getFragmentTag();
        // Tab 页面准备完毕，通知当前显示的 Tab 页面 onActive()
        if (fragmentTag != null && fragmentTag.equals(mCurrentTabTag)) {
            thinkTabFragment.onActive();
        }
        // 红点初始化
        refreshRedDot(thinkTabFragment, position);
    }

    /**
     * Pager adapter that keeps one TabInfo, a tag and a fragment class, per page and creates each
     * page's fragment from its class name. The item count is the list size, so pages exist only
     * for tabs added through addTab.
     */
    private static class TabsAdapter extends ThFragmentStateAdapter {

        public interface TabsAdapterListener {
            void onFragmentInstantiated(TabFragment fragmentInstance, int fragmentPosition);
        }

        private final List<TabInfo> mTabInfoList = new ArrayList<>();
        private FragmentManager mFragmentManager;
        private TabsAdapterListener mTabsAdapterListener;

        /**
         * Tag and fragment class of one page; the tag goes into the fragment's arguments and is
         * how the fragment is found again.
         */
        final class TabInfo {
            private final String tag;
            private final Class<?> clazz;

            TabInfo(String _tag, Class<?> _class) {
                tag = _tag;
                clazz = _class;
            }
        }

        public TabsAdapter(FragmentActivity activity) {
            super(activity);
            mFragmentManager = activity.getSupportFragmentManager();
        }

        public void setTabsAdapterListener(TabsAdapterListener tabsAdapterListener) {
            mTabsAdapterListener = tabsAdapterListener;
        }

        /**
         * Appends without notifying; the caller must call notifyDataSetChanged afterwards, as
         * initTab does.
         */
        public void addTab(String tag, Class<?> cls) {
            TabInfo info = new TabInfo(tag, cls);
            mTabInfoList.add(info);
        }

        /**
         * Throws IndexOutOfBoundsException for a position outside the list; onTabSelected relies
         * on each tab position having an entry.
         */
        public TabInfo getTabInfo(int position) {
            return mTabInfoList.get(position);
        }

        @Override
        public androidx.fragment.app.Fragment createFragment(int position) {
            gDebug.d("createFragment. position: " + position);
            TabInfo tabInfo = mTabInfoList.get(position);
            Bundle args = new Bundle();
            args.putString("FragmentTag", tabInfo.tag);
            args.putInt("FragmentPosition", position);
            @SuppressWarnings("deprecation") TabFragment tabFragment =
                    (TabFragment) mFragmentManager.getFragmentFactory().instantiate(
                            TabFragment.class.getClassLoader(), tabInfo.clazz.getName());
            tabFragment.setArguments(args);
            if (mTabsAdapterListener != null) {
                mTabsAdapterListener.onFragmentInstantiated(tabFragment, position);
            }
            return tabFragment;
        }

        @Override
        public int getItemCount() {
            return mTabInfoList.size();
        }

        /**
         * Looks up the base adapter's fragment map, using the int position as the long key;
         * returns null when the map is absent or has no entry for it.
         */
        public TabFragment getThinkTabFragment(int position) {
            LongSparseArray<androidx.fragment.app.Fragment> fragmentPLongSparseArray = getFragments();
            if (fragmentPLongSparseArray == null) {
                return null;
            }
            return (TabFragment) fragmentPLongSparseArray.get(position);
        }

        /**
         * Scans every fragment held by the base adapter in key order, comparing getFragmentTag
         * with the tag; the first match wins.
         */
        public TabFragment getThinkTabFragment(String tag) {
            LongSparseArray<androidx.fragment.app.Fragment> fragmentPLongSparseArray = getFragments();
            if (tag == null
                    || fragmentPLongSparseArray == null) {
                return null;
            }
            for (int i = 0, length = fragmentPLongSparseArray.size(); i < length; i++) {
                TabFragment thinkTabFragment =
                        (TabFragment) fragmentPLongSparseArray.get(fragmentPLongSparseArray.keyAt(i));
                if (thinkTabFragment == null) {
                    continue;
                }
                if (tag.equals(thinkTabFragment.getFragmentTag())) {
                    return thinkTabFragment;
                }
            }
            return null;
        }

        /**
         * Returns the live list rather than a copy, so changes made through it alter the pager's
         * item count.
         */
        public List<TabInfo> getData() {
            return mTabInfoList;
        }

        /**
         * Returns the index of the first TabInfo with an equal tag, or -1 for a null or empty tag
         * or when nothing matches; for tags [a, b, a], tag a gives 0.
         */
        private int getItemPositionOfList(String tag) {
            if (TextUtils.isEmpty(tag)) {
                return -1;
            }
            final int N = mTabInfoList.size();
            for (int i = 0; i < N; i++) {
                TabInfo tabInfo = mTabInfoList.get(i);
                if (tabInfo == null) {
                    continue;
                }
                if (tag.equals(tabInfo.tag)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Stores the tag and position last recorded; onCreate reads them back, and initTab highlights
     * and selects that position again.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_CURRENT_TAB_TAG, mCurrentTabTag);
        outState.putInt(KEY_CURRENT_TAB_POSITION, mCurrentTabPosition);
    }

    /**
     * Non-static so its color getters can read the outer activity. Colors are resolved from
     * resources on every call, layout and tab queries pass through to the wrapped descriptor, and
     * icon hinting is always on.
     */
    public class DefaultStyleableTabDescriptor implements StyleableTabDescriptor {

        private TabDescriptor mTabDescriptor;

        public DefaultStyleableTabDescriptor(TabDescriptor tabDescriptor) {
            mTabDescriptor = tabDescriptor;
        }

        @Override
        public int getTabBackgroundColor() {
            return ContextCompat.getColor(mActivity, R.color.th_tab_bg);
        }

        /**
         * Highlight and indicator share one color, resolved from the theme attribute with
         * th_tab_highlight as the fallback.
         */
        @Override
        public int getHighlightColor() {
            return ContextCompat.getColor(mActivity, getTabHighlightFilterColorResId(mActivity));
        }

        @Override
        public int getNormalColor() {
            return ContextCompat.getColor(mActivity, R.color.th_tab_icon);
        }

        @Override
        public int getIndicatorColor() {
            return ContextCompat.getColor(mActivity, getTabHighlightFilterColorResId(mActivity));
        }

        @Override
        public boolean shouldHintTabIcon() {
            return true;
        }

        @Override
        public int getMainContentViewResourceId() {
            return mTabDescriptor.getMainContentViewResourceId();
        }

        @Override
        public int getViewPagerResourceId() {
            return mTabDescriptor.getViewPagerResourceId();
        }

        @Override
        public int getTabLayoutResourceId() {
            return mTabDescriptor.getTabLayoutResourceId();
        }

        @Override
        public List<SingleTab> buildTabs() {
            return mTabDescriptor.buildTabs();
        }

        @Override
        public int getStartTab() {
            return mTabDescriptor.getStartTab();
        }

        @Override
        public boolean isSwipeDisabled() {
            return mTabDescriptor.isSwipeDisabled();
        }

        @Override
        public int getOffscreenPageLimit() {
            return mTabDescriptor.getOffscreenPageLimit();
        }

        @Override
        public boolean showTabIcon() {
            return mTabDescriptor.showTabIcon();
        }

        @Override
        public boolean showTabIndicatorLine() {
            return mTabDescriptor.showTabIndicatorLine();
        }

        @Override
        public boolean showTabIndicatorTitle() {
            return mTabDescriptor.showTabIndicatorTitle();
        }
    }

    /**
     * Keeps tab views, fragments and the recorded selection in step with the TabLayout.
     */
    private TabLayout.OnTabSelectedListener mOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The tab's position indexes mTabResourceHandlers, so the handler list must match the
            // tabs in the layout.
            int position = tab.getPosition();
            gDebug.d("==> onTabSelected, position: " + position);
            ThTabView tabView = (ThTabView) tab.getCustomView();
            if (tabView != null) {
                TabContentResourceHandler tabContentResourceHandler = mTabResourceHandlers.get(position);
                tabView.setIcon(tabContentResourceHandler.indicatorHighlightIcon());
                int highlightColor = mTabDescriptor.getHighlightColor();
                if (mTabDescriptor.shouldHintTabIcon()) {
                    if (tabContentResourceHandler instanceof BubbleTabContentResourceHandler) {
                        BubbleTabContentResourceHandler bubbleTabContentResourceHandler =
                                (BubbleTabContentResourceHandler) tabContentResourceHandler;
                        if (bubbleTabContentResourceHandler.showBubble()) {
                            tabView.hideBubbleText();
                        }
                        if (bubbleTabContentResourceHandler.showColorFilter()) {
                            tabView.setIconColorFilter(highlightColor);
                        }
                    } else {
                        tabView.setIconColorFilter(highlightColor);
                    }
                }
                tabView.setTitleTextColor(highlightColor);
            }
            // onActive only reaches a fragment the adapter has already created; a fragment created
            // later is handled when onTabFragmentReady is called with a tag matching the one
            // recorded below.
            TabFragment fragmentActive = getFragmentByPosition(position);
            if (fragmentActive != null) {
                fragmentActive.onActive();
            }
            mCurrentTabPosition = position;
            mCurrentTabTag = mTabsAdapter.getTabInfo(mCurrentTabPosition).tag;
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            int position = tab.getPosition();
            gDebug.d("==> onTabUnselected, position: " + position);
            ThTabView tabView = (ThTabView) tab.getCustomView();
            if (tabView != null) {
                TabContentResourceHandler tabContentResourceHandler = mTabResourceHandlers.get(position);
                tabView.setIcon(tabContentResourceHandler.indicatorNormalIcon());
                int normalColor = mTabDescriptor.getNormalColor();
                if (mTabDescriptor.shouldHintTabIcon()) {
                    if (tabContentResourceHandler instanceof BubbleTabContentResourceHandler) {
                        BubbleTabContentResourceHandler bubbleTabContentResourceHandler =
                                (BubbleTabContentResourceHandler) tabContentResourceHandler;
                        if (bubbleTabContentResourceHandler.showBubble()) {
                            tabView.setBubbleText(bubbleTabContentResourceHandler.getBubbleText());
                            // The parent of the custom view is the TabLayout's item view; clipping
                            // is turned off on it so bubble text drawn past its bounds stays
                            // visible.
                            ViewGroup tabItemView = (ViewGroup) tabView.getParent();
                            tabItemView.setClipChildren(false);
                            tabItemView.setClipToPadding(false);
                        }
                        if (bubbleTabContentResourceHandler.showColorFilter()) {
                            tabView.setIconColorFilter(normalColor);
                        }
                    } else {
                        tabView.setIconColorFilter(normalColor);
                    }
                }
                tabView.setTitleTextColor(normalColor);
            }
            // The fragment of the old tab, if it has been created, gets onDeActive; the recorded
            // position and tag are left for onTabSelected on the new tab to update.
            TabFragment fragmentDeActive = getFragmentByPosition(position);
            if (fragmentDeActive != null) {
                fragmentDeActive.onDeActive();
            }
        }

        // Reselecting the current tab triggers nothing, so restyling and onActive happen only when
        // the selection really changes.
        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Asks UiResourceUtils for the color resource of the theme attribute colorThTabIconHighlight,
     * passing th_tab_highlight as the default.
     */
    private static int getTabHighlightFilterColorResId(Context context) {
        return UiResourceUtils.getColorResIdOfAttr(context, R.attr.colorThTabIconHighlight, R.color.th_tab_highlight);
    }

    /**
     * Adds the colors the delegate paints with. shouldHintTabIcon decides whether icons are tinted
     * and bubble text handled; title colors are applied regardless.
     */
    public interface StyleableTabDescriptor extends TabDescriptor {

        int getTabBackgroundColor();

        int getHighlightColor();

        int getNormalColor();

        int getIndicatorColor();

        boolean shouldHintTabIcon();
    }

    /**
     * One tab entry handed to initTab. The tag names the tab for saved state and fragment lookup,
     * the handler supplies its title and icons, and the class is what the adapter instantiates.
     * The fields are package-private and read directly.
     */
    public static class SingleTab {
        String tag;
        Class<?> reflectClass;
        TabContentResourceHandler tabContentResourceHandler;

        public SingleTab(String tag, TabContentResourceHandler tabContentResourceHandler, Class<?> cls) {
            this.tag = tag;
            this.tabContentResourceHandler = tabContentResourceHandler;
            this.reflectClass = cls;
        }
    }

    /**
     * Supplies layout ids, the tab list and behavior flags. buildTabs is called in onCreate, and
     * getStartTab is used only when no position is recorded.
     */
    public interface TabDescriptor {

        int getMainContentViewResourceId();

        int getViewPagerResourceId();

        int getTabLayoutResourceId();

        List<SingleTab> buildTabs();

        int getStartTab();

        boolean isSwipeDisabled();

        int getOffscreenPageLimit();

        boolean showTabIcon();

        boolean showTabIndicatorLine();

        boolean showTabIndicatorTitle();
    }

    public interface DynamicTabDescriptor extends TabDescriptor {

        boolean isSupportDynamicUpdate();
    }

    /**
     * Icons are resources passed to ThTabView.setIcon: the highlight icon while the tab is
     * selected, the normal icon otherwise.
     */
    public interface TabContentResourceHandler {

        String indicatorTitle();

        int indicatorNormalIcon();

        int indicatorHighlightIcon();
    }

    /**
     * When showBubble is true, a bubble tab shows getBubbleText while unselected and hides it
     * while selected; showColorFilter decides whether icon tinting applies to it.
     */
    public interface BubbleTabContentResourceHandler extends TabContentResourceHandler {

        boolean showBubble();

        String getBubbleText();

        boolean showColorFilter();
    }

    /**
     * Gives the same default colors as DefaultStyleableTabDescriptor but resolves them against a
     * given Context, so no delegate is needed to build it; subclasses supply the TabDescriptor
     * members.
     */
    public abstract static class BaseStyleableTabDescriptor implements StyleableTabDescriptor {

        Context mContext;

        public BaseStyleableTabDescriptor(Context context) {
            mContext = context;
        }

        @Override
        public int getTabBackgroundColor() {
            return ContextCompat.getColor(mContext, R.color.th_tab_bg);
        }

        @Override
        public int getHighlightColor() {
            return ContextCompat.getColor(mContext, getTabHighlightFilterColorResId(mContext));
        }

        @Override
        public int getNormalColor() {
            return ContextCompat.getColor(mContext, R.color.th_tab_icon);
        }

        @Override
        public int getIndicatorColor() {
            return ContextCompat.getColor(mContext, getTabHighlightFilterColorResId(mContext));
        }

        @Override
        public boolean shouldHintTabIcon() {
            return true;
        }
    }
}
