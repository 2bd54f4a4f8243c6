package com.mitara.mover.transfer;

import java.util.concurrent.CountDownLatch;

/**
 * A pushed file waiting for the peer's ack; the latch opens on the reply with its token.
 */
class PreMoveTask {
    final int token;
    final CountDownLatch latch;
    final String filePath;
    final int transferType;

    PreMoveTask(int token, CountDownLatch latch, String filePath, int transferType) {
        this.token = token;
        this.latch = latch;
        this.filePath = filePath;
        this.transferType = transferType;
    }
}
