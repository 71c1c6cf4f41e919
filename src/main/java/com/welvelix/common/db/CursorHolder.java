package com.welvelix.common.db;

import android.database.Cursor;

/**
 * Wraps a Cursor and reads the row it stands on as a model of type T. Moving the holder moves
 * the cursor.
 */
public abstract class CursorHolder<T> {

    protected final Cursor mCursor;

    public CursorHolder(Cursor cursor) {
        mCursor = cursor;
    }

    public int getCount() {
        return mCursor.getCount();
    }

    public boolean moveToFirst() {
        return mCursor.moveToFirst();
    }

    public boolean moveToNext() {
        return mCursor.moveToNext();
    }

    public boolean moveToPosition(int position) {
        return mCursor.moveToPosition(position);
    }

    /**
     * The model of the current row.
     */
    public abstract T getModel();

    public void close() {
        mCursor.close();
    }
}
