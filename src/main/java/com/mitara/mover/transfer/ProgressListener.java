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
     * onComplete and onCancel carry no data; progress details come only through onProgress.
     */
    void onComplete();

    void onCancel();
}
