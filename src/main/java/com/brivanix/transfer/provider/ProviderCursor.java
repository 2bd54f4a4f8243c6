/*
 * Wraps a database cursor returned by the provider so it also implements CrossProcessCursor,
 * forwarding window filling, window access and moves to the wrapped cursor. The constructor casts
 * the wrapped cursor, so only cursors that already implement CrossProcessCursor, as SQLiteCursor
 * does, are accepted; any other cursor throws ClassCastException.
 */
package com.brivanix.transfer.provider;

import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;

class ProviderCursor extends CursorWrapper implements CrossProcessCursor {

    final DmTransferProvider provider;
    private CrossProcessCursor delegate;

    public ProviderCursor(DmTransferProvider provider, Cursor cursor) {
        super(cursor);
        this.provider = provider;
        delegate = (CrossProcessCursor) cursor;
    }

    @Override
    public void fillWindow(int position, CursorWindow window) {
        this.delegate.fillWindow(position, window);
    }

    @Override
    public CursorWindow getWindow() {
        return this.delegate.getWindow();
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        return this.delegate.onMove(oldPosition, newPosition);
    }
}
