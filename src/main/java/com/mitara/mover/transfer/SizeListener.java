/*
 * Callback that reports a size value together with an int type code.
 */
package com.mitara.mover.transfer;

public interface SizeListener {
    void onSizeUpdate(int type, long size);
}
