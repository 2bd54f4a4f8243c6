package com.mitara.mover.transfer;

/**
 * Callbacks for the handshake with the peer: onFinish when it is done (and when the peer cancels a
 * move), onHandshakeFailed with the error code and message the peer answers.
 */
public interface MoveListener {
    void onFinish();

    void onHandshakeFailed(int errorCode, String message);
}
