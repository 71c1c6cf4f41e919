/*
 * An editable list adapter whose rows come from a CursorHolder, with selections held as string
 * identities taken from the current row. Every method that reads a row first moves the holder's
 * shared cursor position, so a read must come directly after its move. Replacing the holder closes
 * the old one.
 */
package com.welvelix.common.ui.adapter;

import com.welvelix.common.db.CursorHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ThinkCursorHolderRecyclerAdapter<CURSOR_HOLDER extends CursorHolder<ITEM>, ITEM> extends ThinkRecyclerAdapter {

    private CURSOR_HOLDER mCursorHolder;
    /**
     * Identities, not positions, are stored, so a selection does not depend on row order.
     */
    private Set<String> mSelectedIds = new HashSet<>();

    @Override
    public boolean isAllSelected() {
        return mCursorHolder != null && getSelectedCount() == mCursorHolder.getCount();
    }

    @Override
    protected boolean doSelectAll() {
        // Clears before walking, so the result holds only the current rows. It returns true only
        // when the holder has at least one row to select.
        mSelectedIds.clear();
        if (mCursorHolder != null && mCursorHolder.moveToFirst()) {
            do {
                mSelectedIds.add(getIdentity(mCursorHolder));
            } while (mCursorHolder.moveToNext());
            return true;
        }

        return false;
    }

    @Override
    protected boolean doUnSelectAll() {
        if (mSelectedIds.isEmpty()) {
            return false;
        }

        mSelectedIds.clear();
        return true;
    }

    @Override
    protected boolean doToggleCheck(int position) {
        // The row is read right after the move. This moves the shared cursor, so no other row read
        // may come in between.
        mCursorHolder.moveToPosition(position);
        String id = getIdentity(mCursorHolder);
        if (mSelectedIds.contains(id)) {
            mSelectedIds.remove(id);
        } else {
            mSelectedIds.add(id);
        }

        return true;
    }

    public List<String> getSelectedIdentities() {
        // Returns a copy in no fixed order. Later selection changes do not affect it.
        return new ArrayList<>(mSelectedIds);
    }

    @Override
    public int getSelectedCount() {
        return mSelectedIds.size();
    }

    protected abstract String getIdentity(CURSOR_HOLDER cursorHolder);

    public void setData(CURSOR_HOLDER cursorHolder) {
        // Setting the same instance again is a no-op. Without this check, the holder in use would
        // be closed.
        if (cursorHolder == mCursorHolder) {
            return;
        }

        if (mCursorHolder != null) {
            mCursorHolder.close();
        }

        // The selected identities are left as they are when the data is replaced.
        mCursorHolder = cursorHolder;
    }

    public CURSOR_HOLDER getData() {
        return mCursorHolder;
    }

    public ITEM getItem(int dataPosition) {
        // Out-of-range positions, or no holder, return null instead of moving the cursor.
        if (mCursorHolder == null || dataPosition < 0 || dataPosition >= mCursorHolder.getCount()) {
            return null;
        }

        mCursorHolder.moveToPosition(dataPosition);
        return mCursorHolder.getModel();
    }

    @Override
    public int getContentItemCount() {
        if (mCursorHolder == null) {
            return 0;
        } else {
            return mCursorHolder.getCount();
        }
    }

    protected boolean isSelected(int dataPosition) {
        mCursorHolder.moveToPosition(dataPosition);
        String id = getIdentity(mCursorHolder);
        return mSelectedIds.contains(id);
    }
}
