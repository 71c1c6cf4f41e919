/*
 * Drives an AbsRecyclerViewFastScroller from touch events. While the scroller is in use, a gesture
 * is claimed only if its down event passes isInterestedTouch. Later move and up events are not
 * filtered. Down and move show the section indicator and scroll the list to the progress computed
 * from the event, and move also drags the handle. Up releases the grab and fades the indicator
 * out. The grabbing flag on the scroller is the state shared across the gesture.
 */
package com.melbenex.ui.widget.recyclerviewfastscroller;

import android.view.MotionEvent;
import android.view.View;

import com.melbenex.ui.widget.recyclerviewfastscroller.sectionindicator.SectionIndicator;

class FastScrollerTouchListener implements View.OnTouchListener {

    private final AbsRecyclerViewFastScroller mFastScroller;

    public FastScrollerTouchListener(AbsRecyclerViewFastScroller recyclerViewFastScroller) {
        mFastScroller = recyclerViewFastScroller;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // When the scroller is not in use, every event is left unhandled for the view.
        if (!mFastScroller.getInUse()) {
            return false;
        }
        int action = event.getActionMasked();

        // Only start handling a gesture that begins on the scroller's handle area
        if (action == MotionEvent.ACTION_DOWN) {
            if (!mFastScroller.isInterestedTouch(event)) {
                return false;
            }
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The grabbing flag is set on down and cleared on up; other actions, including
                // ACTION_CANCEL, leave it as it is.
                mFastScroller.setIsGrabbingHandle(true);
                break;
            case MotionEvent.ACTION_UP:
                mFastScroller.setIsGrabbingHandle(false);
                showOrHideIndicator(mFastScroller.getSectionIndicator(), event);
                break;
        }

        // On down the list jumps to the touched position without repositioning the handle first;
        // on move the handle is placed before the scroll, so both follow the finger.
        if (MotionEvent.ACTION_DOWN == action || MotionEvent.ACTION_MOVE == action) {
            showOrHideIndicator(mFastScroller.getSectionIndicator(), event);

            if (MotionEvent.ACTION_MOVE == action) {
                mFastScroller.moveHandleToPosition(event);
            }

            final float progress = mFastScroller.getScrollProgress(event);
            mFastScroller.scrollTo(progress, true);
        }

        return true;
    }

    /**
     * With no indicator attached this is a no-op. Only down (fade in to alpha 1) and up (fade out
     * to 0) change it, so the calls made for move events do nothing here.
     */
    private void showOrHideIndicator(SectionIndicator sectionIndicator, MotionEvent event) {
        if (sectionIndicator == null) {
            return;
        }
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                sectionIndicator.animateAlpha(1F);
                break;
            case MotionEvent.ACTION_UP:
                sectionIndicator.animateAlpha(0F);
                break;
        }
    }
}
