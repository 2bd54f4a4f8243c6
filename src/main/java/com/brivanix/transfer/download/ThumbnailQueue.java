/*
 * Throttles thumbnail downloads to maxConcurrent at a time. enqueue merges a duplicate request
 * into the matching pending or running item, starts a new item when a slot is free and otherwise
 * queues it. onDownloadFinished frees a slot and starts the head of the pending list. Each started
 * item runs on its own thread created by ThumbnailTask.
 */
package com.brivanix.transfer.download;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ThumbnailQueue {
    private List<ThumbItem> pending;
    private List<ThumbItem> running;
    private TransferListener listener;
    /**
     * Counts started downloads separately from running.size(), and is changed only by
     * startDownload, onDownloadFinished and clear.
     */
    private int runningCount;
    private int maxConcurrent;
    private Context context;

    public ThumbnailQueue(Context app, TransferListener listener, int max) {
        this.listener = listener;
        pending = Collections.synchronizedList(new LinkedList<ThumbItem>());
        running = Collections.synchronizedList(new LinkedList<ThumbItem>());
        runningCount = 0;
        maxConcurrent = max;
        context = app;
    }

    private void startDownload(ThumbItem item) {
        running.add(item);
        runningCount++;
        // The task starts its own thread inside its constructor, so no reference needs to be kept
        // here.
        new ThumbnailTask(context, item, listener);
    }

    /**
     * This empties both lists and resets the count, but threads that have already started keep
     * running.
     */
    public void clear() {
        pending.clear();
        running.clear();
        runningCount = 0;
    }

    public void enqueue(ThumbItem item) {
        int idx = pending.indexOf(item);
        if (idx >= 0) {
            ThumbItem existing = pending.get(idx);
            // A duplicate adds only the tasks not already present, so both callers are notified by
            // a single download.
            for (DownloadItem task : item.tasks) {
                if (!existing.tasks.contains(task)) {
                    existing.tasks.add(task);
                }
            }
            return;
        } else {
            idx = running.indexOf(item);
            if (idx >= 0) {
                ThumbItem existing = running.get(idx);
                for (DownloadItem task : item.tasks) {
                    if (!existing.tasks.contains(task)) {
                        existing.tasks.add(task);
                    }
                }
                return;
            } else if (runningCount < maxConcurrent) {
                startDownload(item);
            } else {
                // New items go to the front, and onDownloadFinished also takes from the front, so
                // the most recent request starts first.
                pending.add(0, item);
            }
        }
    }

    /**
     * Must be called exactly once for each started item; otherwise the count drifts and slots are
     * lost or over-granted.
     */
    public void onDownloadFinished(ThumbItem item) {
        running.remove(item);
        runningCount--;
        if (runningCount < maxConcurrent && pending.size() > 0) {
            ThumbItem next = pending.remove(0);
            startDownload(next);
        }
    }
}
