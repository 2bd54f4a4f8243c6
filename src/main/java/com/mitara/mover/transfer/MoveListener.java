package com.mitara.mover.transfer;

/**
 * Callbacks for the end of a move and for ack requests that carry a token and an ip.
 */
public interface MoveListener {
    void onFinish();

    void onRequestAck(int token, String ip);
}
