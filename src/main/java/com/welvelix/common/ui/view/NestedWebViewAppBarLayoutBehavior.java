/*
 * AppBarLayout behavior that runs before the app bar handles each nested pre-scroll from a
 * NestedWebView. It tells the web view whether its top edge on screen is at or above the bottom of
 * the app bar's header, passing dy along. The header is looked up on the first such scroll: the
 * first Toolbar found depth-first, or else the app bar's first child. It is then cached. All other
 * scroll sources go straight to the standard AppBarLayout behavior.
 */
package com.welvelix.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class NestedWebViewAppBarLayoutBehavior extends AppBarLayout.Behavior {

    /**
     * Found once and reused; never looked up again while it is non-null.
     */
    private View mHeaderView;

    public NestedWebViewAppBarLayoutBehavior() {
        super();
    }

    public NestedWebViewAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed, int type) {
        if (target instanceof NestedWebView) {
            if (mHeaderView == null) {
                mHeaderView = findToolbar(child);
                if (mHeaderView == null) {
                    if (child.getChildCount() > 0) {
                        mHeaderView = child.getChildAt(0);
                    }

                    if (mHeaderView == null) {
                        // With no Toolbar and no children there is no header, and the scroll skips
                        // the standard behavior entirely.
                        return;
                    }
                }
            }

            // Screen coordinates put header and web view in one space, whatever their parents.
            int[] childLocation = new int[2];
            mHeaderView.getLocationOnScreen(childLocation);
            int headerY = childLocation[1];
            int headerHeight = mHeaderView.getHeight();
            int headerBottomY = headerY + headerHeight;

            int[] targetViewLocation = new int[2];
            target.getLocationOnScreen(targetViewLocation);
            int targetViewY = targetViewLocation[1];

            child.getLocationOnScreen(new int[2]);

            NestedWebView nestedWebView = (NestedWebView) target;

            // Header top 100 and height 56 give a bottom of 156: a web view top at 150 reports
            // true, and one at 200 reports false.
            if (targetViewY <= headerBottomY) {
                nestedWebView.onChangeCollapseToolbar(true, dy);
            } else {
                nestedWebView.onChangeCollapseToolbar(false, dy);
            }
        }

        // Runs for every target, after the web view has been told its state.
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
    }

    /**
     * Depth-first search that returns the first Toolbar it finds. When a ViewGroup child holds no
     * Toolbar, the siblings after it are checked.
     */
    private Toolbar findToolbar(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = viewGroup.getChildAt(i);
            if (childView instanceof Toolbar) {
                return (Toolbar) childView;
            } else if (childView instanceof ViewGroup) {
                Toolbar toolbar = findToolbar((ViewGroup) childView);
                if (toolbar != null) {
                    return toolbar;
                }
            }
        }

        return null;
    }

}
