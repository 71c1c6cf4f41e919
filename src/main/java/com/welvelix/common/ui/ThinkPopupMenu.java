/*
 * Shows a list of ThinkMenuItem entries anchored to a view, either as the platform PopupMenu or as
 * a custom PopupWindow built from inflated row layouts. Configuration is applied through setters
 * before show(), and show() does nothing until setData has supplied a list. Both paths report
 * clicks through OnThinkMenuItemClickListener and dismissal through ThinkPopupMenuCallback.
 * dismissPopupMenu closes whichever kind of menu was last created.
 */
package com.welvelix.common.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

public class ThinkPopupMenu {

    private Context mContext;

    private View mPositionView;
    private PopupWindow mPopupWindow;
    private OnThinkMenuItemClickListener mItemClickListener;
    private ThinkPopupMenuCallback mCallback;
    private List<ThinkMenuItem> mData;
    /**
     * The gravity reaches PopupMenu and showAsDropDown only on KitKat and later; older versions
     * ignore it.
     */
    private int mGravity = Gravity.RIGHT | Gravity.END;
    /**
     * -1 means no minimum width. The container applies it only when the value is above 0, but
     * every row receives the raw value through setMinimumWidth.
     */
    private int mMinWidth = -1;
    private PopupMenu mSystemPopupMenu;
    /**
     * The system menu is the default. The custom window is used only when this is set to false or
     * the platform is older than Honeycomb. Dividers, icons, the row layout and the minimum width
     * affect only the custom path.
     */
    private boolean mUseSystemPopupMenu = true;
    private boolean mIsDividedLineEnabled = false;
    private boolean mIsMenuItemIconInvisible = false;
    private int mMenuItemLayoutResId = R.layout.th_popup_action_menu_item;

    public ThinkPopupMenu( Context context, View positionView ) {
        mContext = context;
        mPositionView = positionView;
    }

    public ThinkPopupMenu setCallback( ThinkPopupMenuCallback callback ) {
        mCallback = callback;
        return this;
    }

    public ThinkPopupMenu setData( List<ThinkMenuItem> data ) {
        mData = data;
        return this;
    }

    public ThinkPopupMenu setGravity( int gravity ) {
        mGravity = gravity;
        return this;
    }

    public ThinkPopupMenu setOnThinkMenuItemClickListener( OnThinkMenuItemClickListener listener ) {
        mItemClickListener = listener;
        return this;
    }

    /**
     * A null list shows nothing, while an empty list still opens an empty menu.
     */
    public void show() {
        if ( mData == null ) {
            return;
        }

        if ( mUseSystemPopupMenu && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            showSystemPopupMenu();
        } else {
            showThinkPopupMenu();
        }
    }

    public ThinkPopupMenu setUseSystemPopupMenu( boolean useSystemPopupMenu ) {
        mUseSystemPopupMenu = useSystemPopupMenu;
        return this;
    }

    public void setIsDividedLineEnabled( boolean isDividedLineEnabled ) {
        mIsDividedLineEnabled = isDividedLineEnabled;
    }

    public void setIsMenuItemIconInvisible( boolean isMenuItemIconInvisible ) {
        mIsMenuItemIconInvisible = isMenuItemIconInvisible;
    }

    public void setMenuItemLayoutResId( int resId ) {
        mMenuItemLayoutResId = resId;
    }

    public ThinkPopupMenu setMinWidth( int width ) {
        mMinWidth = width;
        return this;
    }

    /**
     * Replaces any click listener already set on the view. Each click builds and shows a new menu.
     */
    public void showWhenClick( View view ) {
        view.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                show();
            }
        } );
    }

    /**
     * Each item's list index becomes its menu order, so items keep their list order, and icons are
     * not shown. The click handler builds a new ThinkMenuItem from only the id and title, so the
     * listener receives an iconResId of 0 rather than the original item. Returning true marks the
     * click as handled. The dismiss listener is attached after show() and fires when the menu
     * later closes.
     */
    @SuppressWarnings( "deprecation" )
    private void showSystemPopupMenu() {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
            mSystemPopupMenu = new PopupMenu( mContext, mPositionView );
        } else {
            mSystemPopupMenu = new PopupMenu( mContext, mPositionView, mGravity );
        }

        int count = mData.size();
        for ( int i = 0; i < count; i++ ) {
            ThinkMenuItem item = mData.get( i );
            mSystemPopupMenu.getMenu().add( Menu.NONE, item.itemId, i, item.name );
        }

        mSystemPopupMenu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick( MenuItem item ) {
                if ( mItemClickListener != null ) {
                    ThinkMenuItem menuItem = new ThinkMenuItem( item.getItemId(), item.getTitle().toString() );
                    mItemClickListener.onMenuItemClick( menuItem );
                }
                return true;
            }
        } );
        mSystemPopupMenu.show();
        mSystemPopupMenu.setOnDismissListener( new PopupMenu.OnDismissListener() {

            @Override
            public void onDismiss( PopupMenu menu ) {
                if ( mCallback != null ) {
                    mCallback.onThinkPopupMenuDismiss();
                }
            }
        } );
    }

    /**
     * Builds one row per item inside the inflated container and sizes the PopupWindow to the
     * measured width of that content.
     */
    private void showThinkPopupMenu() {
        FrameLayout layout = ( FrameLayout ) View.inflate( mContext, R.layout.th_popup_actionbar, null );
        LinearLayout containerView = layout.findViewById( R.id.popup_view_cont );
        if ( mMinWidth > 0 ) {
            containerView.setMinimumWidth( mMinWidth );
        }
        containerView.removeAllViewsInLayout();

        int count = mData.size();
        for ( int i = 0; i < count; i++ ) {
            final ThinkMenuItem item = mData.get( i );
            // A divider is placed before every row except the first, so n items get n-1 dividers;
            // for example, 3 items get 2.
            if ( i > 0 && mIsDividedLineEnabled ) {
                // Create divider
                View dividerView = new View( mContext );
                dividerView.setBackgroundColor( 0xffd7d7d7 );
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
                        mContext.getResources().getDimensionPixelSize( R.dimen.th_list_item_divider_height ) );
                dividerView.setLayoutParams( layoutParams );
                containerView.addView( dividerView );
            }

            LinearLayout popView = ( LinearLayout ) View.inflate( mContext, mMenuItemLayoutResId, null );
            popView.setMinimumWidth( mMinWidth );
            ImageView iv = popView.findViewById( R.id.iv_menu_item_icon );
            // The icon is shown and tinted only when iconResId is above 0. Otherwise INVISIBLE
            // keeps its space so the text stays aligned with rows that have icons, while GONE
            // removes that space.
            if ( item.iconResId > 0 ) {
                iv.setVisibility( View.VISIBLE );
                iv.setImageResource( item.iconResId );
                iv.setColorFilter( mContext.getResources().getColor( R.color.th_menu_front_color) );
            } else {
                if ( mIsMenuItemIconInvisible ) {
                    iv.setVisibility( View.INVISIBLE );
                } else {
                    iv.setVisibility( View.GONE );
                }
            }
            TextView tv = popView.findViewById( R.id.tv_menu_item_name );
            tv.setText( item.name );
            // This handler passes the original item, icon included, to the listener and then
            // closes the window.
            popView.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick( View v ) {
                    if ( mItemClickListener != null ) {
                        mItemClickListener.onMenuItemClick( item );
                    }
                    dismissPopupMenu();
                }
            } );

            containerView.addView( popView );
        }
        // A measure spec of 0 is UNSPECIFIED, so the measured width is the natural width of the
        // rows. That width becomes the window width, because the PopupWindow is given an explicit
        // width.
        containerView.measure( 0, 0 );
        int w = containerView.getMeasuredWidth();

        mPopupWindow = new PopupWindow( layout, w, LinearLayout.LayoutParams.WRAP_CONTENT );

        mPopupWindow.setBackgroundDrawable( new BitmapDrawable() );

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            // The negative y offset moves the popup up by th_menu_top_margin, so it overlaps the
            // anchor by that amount.
            mPopupWindow.showAsDropDown( mPositionView, 0, ( -1 ) * mContext.getResources().getDimensionPixelOffset( R.dimen.th_menu_top_margin ), mGravity );
        } else {
            mPopupWindow.showAsDropDown( mPositionView, 0, ( -1 ) * mContext.getResources().getDimensionPixelOffset( R.dimen.th_menu_top_margin ) );
        }

        mPopupWindow.setOnDismissListener( new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                if ( mCallback != null ) {
                    mCallback.onThinkPopupMenuDismiss();
                }
            }
        } );

        // These properties change after the window is already showing, and update() is what
        // applies them to it.
        mPopupWindow.setFocusable( true );
        mPopupWindow.setTouchable( true );
        mPopupWindow.setOutsideTouchable( true );
        mPopupWindow.update();
    }

    /**
     * The custom window reference is cleared after dismiss, so a second call skips it. The system
     * menu reference is kept, so its dismiss() runs again on every call.
     */
    public void dismissPopupMenu() {
        if ( mPopupWindow != null ) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }

        if ( mSystemPopupMenu != null ) {
            mSystemPopupMenu.dismiss();
        }
    }

    /**
     * An iconResId of 0 means no icon on the custom path. itemId becomes the platform menu item id
     * on the system path and comes back in clicks.
     */
    public static class ThinkMenuItem {

        public int iconResId;
        public String name;
        public int itemId;

        public ThinkMenuItem() {
        }

        public ThinkMenuItem( int id, String name ) {
            itemId = id;
            this.name = name;
        }
    }

    public interface OnThinkMenuItemClickListener {
        void onMenuItemClick( ThinkMenuItem item );
    }

    public interface ThinkPopupMenuCallback {
        void onThinkPopupMenuDismiss();
    }
}
