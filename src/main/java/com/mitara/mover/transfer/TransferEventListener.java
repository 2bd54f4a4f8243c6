/*
 * Receives the peer's pause, cancel and resume requests, forwarded from raw messages of types 12,
 * 13 and 14.
 */
package com.mitara.mover.transfer;

public interface TransferEventListener {
    void onPause();

    void onCancel();

    void onResume();
}
