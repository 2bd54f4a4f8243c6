/*
 * Runs on manager.handler after updateTaskStatus has deleted an item's record and file, passing
 * the what code and item to dispatchItem.
 */
package com.brivanix.transfer.download;

class NotifyRemovedTask implements Runnable {
    final TransferEventHandler handler;
    private final int what;
    private final DownloadItem item;

    NotifyRemovedTask(TransferEventHandler handler, int what, DownloadItem item) {
        this.handler = handler;
        this.what = what;
        this.item = item;
    }

    @Override
    public void run() {
        handler.manager.dispatchItem(what, item);
    }
}
