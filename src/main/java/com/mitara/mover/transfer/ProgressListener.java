package com.mitara.mover.transfer;

/**
 * The listener of moving progress.
 */
public interface ProgressListener {
    /**
     * Notify the moving progress.
     */
    void onProgress(long progress, long total, String message, int percentage, long estimatedTime);

    /**
     * onTransferStarted and onTransferFinished carry no data; progress details come only through onProgress.
     */
    void onTransferStarted();

    void onTransferFinished();
}
