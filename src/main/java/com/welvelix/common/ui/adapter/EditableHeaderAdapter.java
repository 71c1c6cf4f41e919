/*
 * Adds an edit mode with item selection to a header-aware adapter. Each public selection call does
 * nothing outside edit mode. Otherwise it delegates to a subclass hook, which returns whether the
 * selection really changed. Only then does it redraw the affected content rows and tell the single
 * registered listener. Leaving edit mode clears the selection.
 */
package com.welvelix.common.ui.adapter;

public abstract class EditableHeaderAdapter extends HeaderAdapter{

    private boolean mIsInEditMode = false;

    private SelectChangedListener mSelectChangedListener;

    public final void setSelectChangedListener(SelectChangedListener listener) {
        mSelectChangedListener = listener;
    }

    public final void selectAll() {
        if(!mIsInEditMode) {
            return;
        }
        // A false result from the hook means nothing changed, so neither a redraw nor a listener
        // callback happens.
        if(doSelectAll()) {
            notifyContentDataSetChanged();
            notifySelectChanged();
        }
    }

    public final void unSelectAll() {
        if(!mIsInEditMode) {
            return;
        }
        if(doUnSelectAll()) {
            notifyContentDataSetChanged();
            notifySelectChanged();
        }
    }

    public final void toggleCheck(int position) {
        if(!mIsInEditMode) {
            return;
        }
        if(doToggleCheck(position)) {
            // The position is a data position. notifyContentItemChanged moves it past the header
            // row.
            notifyContentItemChanged(position);
            notifySelectChanged();
        }
    }

    public final void setIsInEditMode(boolean isInEditMode) {
        if(mIsInEditMode == isInEditMode) {
            return;
        }
        mIsInEditMode = isInEditMode;

        // Only the switch to non-edit mode clears the selection. Entering edit mode keeps whatever
        // the subclass already holds.
        if(!mIsInEditMode){
            if(doUnSelectAll()) {
                notifyContentDataSetChanged();
            }
        }
        
        // Runs on every real mode change, even when nothing was cleared, so listeners can react to
        // the mode itself. onToggleEditMode runs after the listener.
        notifySelectChanged();

        onToggleEditMode();
    }

    public final boolean isInEditMode() {
        return mIsInEditMode;
    }

    /**
     * Each do* hook changes the selection and returns true only when listeners and rows need
     * refreshing.
     */
    protected abstract boolean doSelectAll();

    protected abstract boolean doUnSelectAll();

    protected abstract boolean doToggleCheck(int position);

    protected void onToggleEditMode() {
        
    }

    public abstract boolean isAllSelected();

    public abstract int getSelectedCount();

    protected void notifySelectChanged() {
        if(mSelectChangedListener != null) {
            mSelectChangedListener.onSelectChanged(this);
        }
    }

    public interface SelectChangedListener{
        void onSelectChanged(EditableHeaderAdapter adapter);
    }
}
