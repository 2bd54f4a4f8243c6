package com.mitara.mover;

/**
 * Implementations receive start, stop, per-file and clear notifications.
 */
public interface TransferCallback {
    public void onStart2();
    public void onFileFound(String search);
    public void onStop2();
    public void clear();
}
