/*
 * Vertical list of navigation menu entries, each an item (icon, title, optional new flag) or a
 * separator. Callers build entries with the NavMenuListConfigure from getConfigure, which starts
 * from a copy of the current entries and listener. apply() installs the listener and the builder's
 * list in the adapter. A click on an item goes from its view holder through the adapter to the
 * listener, with that item's menu id. Separators ignore clicks.
 */
package com.welvelix.common.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvelix.common.ui.R;

import java.util.ArrayList;
import java.util.List;

public class NavMenuList extends RecyclerView {

    private NavMenuListListener mListener;

    private NavMenuAdapter mAdapter;

    public NavMenuList(Context context) {
        super(context);
        init();
    }

    public NavMenuList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NavMenuList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setNavMenuListListener(NavMenuListListener navMenuListListener) {
        this.mListener = navMenuListListener;
    }

    /**
     * The adapter keeps this list object itself, so later edits to it appear after applyChanges. A
     * null list shows as empty.
     */
    public void setMenuData(List<MenuData> dataList) {

        mAdapter.setDataList(dataList);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Each call gives a new builder holding a shallow copy of the current entries. Edits show only
     * after apply, though MenuDataItem objects are shared.
     */
    public NavMenuListConfigure getConfigure() {
        return new NavMenuListConfigure(getContext(), mAdapter.mDataList, mListener);
    }

    /**
     * Redraws every row, for use after entries or their fields were changed in place.
     */
    public void applyChanges() {

        mAdapter.notifyDataSetChanged();
    }

    private void init() {
        setOverScrollMode(OVER_SCROLL_NEVER);
        // The list's own size does not depend on adapter contents.
        setHasFixedSize(true);

        setLayoutManager(new LinearLayoutManager(getContext()));

        mAdapter = new NavMenuAdapter();
        setAdapter(mAdapter);
    }

    private void onMenuItemClick(int menuId) {
        if (mListener != null) {
            mListener.onMenuItemClick(menuId);
        }
    }

    /**
     * Non-static, so apply can reach the enclosing list.
     */
    public class NavMenuListConfigure {

        private Context mAppContext;

        private List<MenuData> mDataList;

        private NavMenuListListener mListener;

        private NavMenuListConfigure(Context context, List<MenuData> dataList, NavMenuListListener listener) {
            // Icons and titles given as resource ids are loaded through the application context.
            mAppContext = context.getApplicationContext();

            if (dataList == null) {
                mDataList = new ArrayList<>();
            } else {
                mDataList = new ArrayList<>(dataList);
            }

            mListener = listener;
        }

        /**
         * Clears only this builder's entries and listener; the screen changes after apply.
         */
        public NavMenuListConfigure reset() {
            mDataList.clear();
            mListener = null;

            return this;
        }

        public NavMenuListConfigure addSeparator() {

            mDataList.add(new MenuDataSeparator());

            return this;
        }

        /**
         * The resource-id overloads resolve the icon and title, then delegate to the
         * Drawable/String version.
         */
        public NavMenuListConfigure addMenuItem(int menuId, int iconResId, int titleResId) {

            return addMenuItem(menuId, AppCompatResources.getDrawable(mAppContext, iconResId),
                    mAppContext.getResources().getString(titleResId));
        }

        public NavMenuListConfigure addMenuItem(int menuId, int iconResId, String title) {

            return addMenuItem(menuId, AppCompatResources.getDrawable(mAppContext, iconResId), title);
        }

        public NavMenuListConfigure addMenuItem(int menuId, Drawable icon, int titleResId) {

            return addMenuItem(menuId, icon, mAppContext.getResources().getString(titleResId));
        }

        public NavMenuListConfigure addMenuItem(int menuId, Drawable icon, String title) {

            MenuDataItem menuDataItem = new MenuDataItem(menuId);
            menuDataItem.icon = icon;
            menuDataItem.title = title;

            mDataList.add(menuDataItem);

            return this;
        }

        /**
         * Adds the given object itself, so later changes to it show after applyChanges.
         */
        public NavMenuListConfigure addMenuItem(MenuDataItem menuDataItem) {

            mDataList.add(menuDataItem);

            return this;
        }

        public NavMenuListConfigure setNavMenuListListener(NavMenuListListener listener) {

            mListener = listener;

            return this;
        }

        /**
         * The listener is set before the data. The builder's own list becomes the adapter's list,
         * so more builder calls change shown data once applyChanges or apply runs.
         */
        public void apply() {
            NavMenuList.this.setNavMenuListListener(mListener);
            setMenuData(mDataList);
        }
    }

    public interface NavMenuListListener {

        void onMenuItemClick(int menuId);
    }

    /**
     * Any entry that is not a MenuDataItem, this base included, is shown as a separator.
     */
    public static class MenuData {

    }

    public static class MenuDataSeparator extends MenuData {
    }

    public static class MenuDataItem extends MenuData {

        /**
         * Passed to the listener when the item is clicked.
         */
        int menuId;

        public Drawable icon;

        public String title;

        /**
         * When true the row shows its new flag; when false the flag is GONE and takes no space.
         */
        public boolean showNewFlag = false;

        public MenuDataItem(int menuId) {
            this.menuId = menuId;
        }
    }

    private class NavMenuAdapter extends RecyclerView.Adapter {

        private static final int VIEW_TYPE_ITEM = 1;

        private static final int VIEW_TYPE_SEPARATOR = 2;

        private List<MenuData> mDataList;

        void setDataList(List<MenuData> dataList) {
            mDataList = dataList;
        }

        @Override
        public int getItemViewType(int position) {

            // Only MenuDataItem rows get the item layout; every other entry gets the separator
            // layout.
            MenuData menuData = mDataList.get(position);

            if (menuData instanceof MenuDataItem) {
                return VIEW_TYPE_ITEM;
            }

            return VIEW_TYPE_SEPARATOR;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            ViewHolder viewHolder;

            if (viewType == VIEW_TYPE_ITEM) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.th_list_item_nav_menu_item, parent, false);

                viewHolder = new ItemViewHolder(v);

            } else if (viewType == VIEW_TYPE_SEPARATOR) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.th_list_item_nav_menu_separater, parent, false);

                viewHolder = new SeparatorViewHolder(v);

            } else {
                // getItemViewType returns only the two known types, so this branch is not reached
                // through it.
                throw new IllegalArgumentException("Unknown viewType, " + viewType);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            MenuData item = mDataList.get(position);

            // Separator rows have nothing to bind.
            if (item instanceof MenuDataItem) {
                MenuDataItem menuDataItem = (MenuDataItem) item;

                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

                itemViewHolder.iconImageView.setImageDrawable(menuDataItem.icon);

                itemViewHolder.titleTextView.setText(menuDataItem.title);

                itemViewHolder.newFlag.setVisibility(menuDataItem.showNewFlag ? VISIBLE : GONE);
            }

        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so no position is ever requested.
            return mDataList == null ? 0 : mDataList.size();
        }

        /**
         * Maps a clicked position to its entry; separator positions produce no callback.
         */
        void onItemClick(int adapterPosition) {
            MenuData item = mDataList.get(adapterPosition);

            if (item instanceof MenuDataItem) {
                NavMenuList.this.onMenuItemClick(((MenuDataItem) item).menuId);
            }
        }

        private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            ImageView iconImageView;

            TextView titleTextView;

            View newFlag;

            ItemViewHolder(View v) {
                super(v);

                iconImageView = v.findViewById(R.id.th_iv_icon);
                titleTextView = v.findViewById(R.id.th_tv_title);
                newFlag = v.findViewById(R.id.tv_new_flag);

                v.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // NO_POSITION occurs while the row is being removed or layout is pending, so such
                // clicks are dropped.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                onItemClick(position);
            }
        }

        private class SeparatorViewHolder extends RecyclerView.ViewHolder {

            SeparatorViewHolder(View v) {
                super(v);
            }
        }
    }
}
