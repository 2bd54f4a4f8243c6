/*
 * Keeps transfer state in step between a content provider and in-process listeners and per-item
 * observers, using two threads. A HandlerThread runs a Handler that receives the MSG_* codes. Most
 * public methods act directly when already on that thread and otherwise send it a message. A
 * second thread, started by start() and running run(), drains a queue of PendingUpdate entries
 * guarded by the pending list's lock. enqueue merges updates by uri and can delay them,
 * enqueueInsert queues inserts, and takeNextPending waits on the worker's monitor until an entry
 * is due. stop() clears running and interrupts that thread, which then writes whatever is still
 * queued.
 */
package com.brivanix.transfer.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.transfer.api.DmTransferColumns;
import com.brivanix.transfer.api.DmTransferItem;
import com.brivanix.transfer.api.DmTransferManager;
import com.brivanix.transfer.api.DmTransferManager.BatchUpdateData;
import com.brivanix.transfer.api.DmTransferManager.TransferListener;
import com.brivanix.transfer.api.DmTransferManager.TransferObserver;

import java.util.LinkedList;
import java.util.List;

public class TransferSyncWorker implements Runnable {

    /**
     * Receives every message sent to handler on the work thread and is given this worker.
     */
    private Handler.Callback callback = new TransferMessageCallback(this);

    /**
     * updateTask and batchUpdate both send MSG_UPDATE_TASK, and activateTasks and activateItem
     * both send MSG_ACTIVATE_TASKS; each pair differs only in the object the message carries.
     */
    static final int MSG_REGISTER = 3;
    static final int MSG_ADD_LISTENER = 1;
    static final int MSG_UNREGISTER = 4;
    static final int MSG_REMOVE_LISTENER = 2;
    static final int MSG_RESET_ALL = 5;
    static final int MSG_ADD_TASK = 6;
    static final int MSG_ACTIVATE_TASKS = 7;
    static final int MSG_DELETE_TASKS = 8;
    static final int MSG_UPDATE_TASK = 9;
    static final int MSG_START = 100;
    static final int MSG_DOWNLOAD_THREAD_START = 10;
    static final int MSG_DOWNLOAD_THREAD_END = 11;

    /**
     * enqueue merges into the first entry with an equal uri, so it adds an entry only for a uri
     * not yet queued; enqueueInsert always adds one.
     */
    private LinkedList<PendingUpdate> pending = new LinkedList<PendingUpdate>();
    /**
     * Set only by takeNextPending and read right after it by run() on the db thread.
     */
    private PendingUpdate current;
    private Thread dbThread;
    private Handler handler;
    /**
     * Loop condition for run(); stop() clears it and interrupts dbThread so that a blocked wait
     * ends.
     */
    private boolean running;
    private Context context;

    /**
     * Every notify method walks this list in insertion order.
     */
    List<TransferListener> listeners = new LinkedList<TransferListener>();
    /**
     * Maps a transfer id to its cached item and observers. An entry is created holding one
     * observer and is removed when it has none left or its task is deleted.
     */
    private SparseArray<ItemObservers> observersByKey = new SparseArray<ItemObservers>();
    private HandlerThread workThread = new HandlerThread("transfer-workThread");

    /**
     * The handler is bound to the work thread's looper before MSG_START is sent, so that message
     * and every later one are handled there. The db thread does not run until start() is called.
     */
    public TransferSyncWorker() {
        workThread.start();
        handler = new Handler(workThread.getLooper(), callback);
        context = DmZapyaSDK.getContext();
        handler.sendEmptyMessage(MSG_START);
    }

    private ItemObservers getEntry(int id) {
        return observersByKey.get(id);
    }

    private void putEntry(int key, ItemObservers entry) {
        observersByKey.put(key, entry);
    }

    private void notifyBatchUpdate(BatchUpdateData data) {
        for (TransferListener listener : listeners) {
            listener.transferTasksUpdate(data);
        }
    }

    /**
     * For a deletion the observers receive null instead of the cached item.
     */
    private void notifyObservers(ItemObservers entry, boolean deleted) {
        for (TransferObserver observer : entry.observers) {
            observer.onChanged(entry.item._id, deleted ? null : entry.item);
        }
    }

    private void notifyTaskUpdate(int id, ContentValues values) {
        for (TransferListener listener : listeners) {
            listener.transferTaskUpdate(id, values);
        }
    }

    /**
     * Only ids with a cached entry get their item updated, and their observers hear of it only
     * when update() returns true. Listeners get the whole batch in every case.
     */
    void applyBatchUpdate(BatchUpdateData data) {
        for (int _id : data.mIdList) {
            ItemObservers entry = getEntry(_id);
            if (entry != null && entry.item.update(data.mValues)) {
                notifyObservers(entry, false);
            }
        }
        notifyBatchUpdate(data);
    }

    private void notifyTasksActivated(List<DmTransferItem> items) {
        for (TransferListener listener : listeners) {
            listener.transferTasksActivated(items);
        }
    }

    private void notifyTasksDeleted(int[] ids) {
        for (TransferListener listener : listeners) {
            listener.transferTaskDeleted(ids);
        }
    }

    /**
     * Listeners are told even when no observer watches this id.
     */
    private void applyUpdate(int id, ContentValues values) {
        ItemObservers entry = getEntry(id);
        if (entry != null && entry.item.update(values)) {
            notifyObservers(entry, false);
        }
        notifyTaskUpdate(id, values);
    }

    /**
     * The observer gets the current item at once: the cached copy if there is one, otherwise a
     * fresh provider read, which then becomes the cache. Registering the same observer again does
     * nothing and gives no callback. When the row is missing, the observer gets null and is not
     * kept, so it hears no later changes.
     */
    void registerObserver(int id, TransferObserver observer) {
        ItemObservers entry = getEntry(id);
        if (entry != null) {
            if (!entry.observers.contains(observer)) {
                entry.observers.add(observer);
                observer.onChanged(id, entry.item);
            }
        } else {
            DmTransferItem item = queryItem(id);
            if (item != null) {
                entry = new ItemObservers();
                entry.item = item;
                entry.observers.add(observer);
                observer.onChanged(id, item);
                putEntry(id, entry);
            } else {
                observer.onChanged(id, null);
            }
        }
    }

    private void dispatchActivated(List<DmTransferItem> items) {
        notifyTasksActivated(items);
    }

    /**
     * Cached entries are dropped before their observers hear of the deletion. Listeners then get
     * the full id array, including ids that had no observers.
     */
    private void removeTasks(int[] ids) {
        for (int id : ids) {
            ItemObservers entry = getEntry(id);
            if (entry != null) {
                observersByKey.remove(id);
                notifyObservers(entry, true);
            }
        }
        notifyTasksDeleted(ids);
    }

    /**
     * Takes the first entry that is an insert, immediate (dueTime 0) or past due, and keeps list
     * order among ready entries. Otherwise it waits the smallest remaining delay, or indefinitely
     * when none, until notifyAll. An interrupt returns with current null. The worker's monitor is
     * held from the scan to the wait, so an enqueue in between still wakes it.
     */
    private synchronized void takeNextPending() {
        long earliest = 0L;
        int index;
        current = null;
        try {
            while (true) {
                // The pending lock is taken inside the worker's monitor. enqueue and enqueueInsert
                // release the pending lock before taking the monitor, so the two locks are never
                // requested in the opposite order.
                synchronized (pending) {
                    index = 0;
                    long now;
                    long diff;
                    for (PendingUpdate check : pending) {
                        if (check.isInsert || check.dueTime == 0) {
                            current = check;
                            // Removing by index is allowed here because the method returns at once
                            // and the for-each iterator is not used again.
                            pending.remove(index);
                            return;
                        }
                        now = System.currentTimeMillis();
                        diff = check.dueTime - now;
                        if (diff <= 0L) {
                            current = check;
                            pending.remove(index);
                            return;
                        }
                        // earliest keeps the smallest delay among entries not yet due, and 0 means
                        // there are none, which makes the wait unbounded. For example, delays of
                        // 7000 and 3000 ms give wait(3000), and then the scan repeats.
                        if (earliest == 0 || diff < earliest) {
                            earliest = diff;
                        }
                        index++;
                    }
                }
                synchronized (this) {
                    if (earliest == 0) {
                        wait();
                    } else {
                        wait(earliest);
                    }
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Removes the map entry once its last observer leaves, so no cached item is left without an
     * observer.
     */
    final void unregisterObserver(int id, TransferObserver observer) {
        ItemObservers entry = getEntry(id);
        if (entry != null) {
            entry.observers.remove(observer);
            if (entry.observers.size() == 0) {
                observersByKey.remove(id);
            }
        }
    }

    /**
     * SparseArray positions shift after a remove, so i-- makes the loop revisit slot i and not
     * skip the next entry.
     */
    void removeObserversByTag(int tag) {
        for (int i = 0; i < observersByKey.size(); i++) {
            ItemObservers entry = observersByKey.valueAt(i);
            entry.removeObserversWithTag(tag);
            if (entry.observers.size() == 0) {
                int key = observersByKey.keyAt(i);
                observersByKey.remove(key);
                i--;
            }
        }
    }

    private void notifyNewTask(DmTransferItem item) {
        for (TransferListener listener : listeners) {
            listener.transferNewTask(item);
        }
    }

    /**
     * Lets callers already on the work thread act at once instead of queueing a message behind
     * themselves.
     */
    private boolean isWorkThread() {
        return Thread.currentThread().getId() == workThread.getId();
    }

    // moves tasks that were still running back to a resting status
    final void resetDownloadStatuses() {
        // Any provider exception is swallowed, so a failure partway through keeps the earlier
        // updates and skips the rest.
        try {
            ContentValues values = new ContentValues();
            values.put("status", DmTransferManager.STATUS_WAITTING_USER);
            String[] selection = new String[]{Integer.toString(DmTransferManager.STATUS_PENDING), Integer.toString(DmTransferManager.STATUS_RUNNING)};
            // Uploads that were pending or running return to waiting-for-user whatever their
            // network.
            context.getContentResolver().update(DmTransferManager.UPLOAD_CONTENT_URI, values,
                    "status=? OR status=?",
                    selection);
            values.clear();
            values.put("status", DmTransferManager.STATUS_WAITTING_USER);
            // Downloads are reset per network: NETWORK_ZAPYA goes to waiting-for-user,
            // NETWORK_WIFI to waiting-for-wifi and NETWORK_ANY to waiting-for-network.
            selection = new String[]{Integer.toString(DmTransferManager.NETWORK_ZAPYA),
                    Integer.toString(DmTransferManager.STATUS_PENDING),
                    Integer.toString(DmTransferManager.STATUS_RUNNING)};
            context.getContentResolver().update(DmTransferManager.DOWNLOAD_CONTENT_URI, values,
                    "net=? AND (status=? OR status=?)",
                    selection);
            values.clear();
            values.put("status", DmTransferManager.STATUS_WAITTING_WIFI);
            selection = new String[]{Integer.toString(DmTransferManager.NETWORK_WIFI),
                    Integer.toString(DmTransferManager.STATUS_PENDING),
                    Integer.toString(DmTransferManager.STATUS_RUNNING)};
            context.getContentResolver().update(DmTransferManager.DOWNLOAD_CONTENT_URI, values,
                    "net=? AND (status=? OR status=?)",
                    selection);

            values.clear();
            values.put("status", DmTransferManager.STATUS_WAITTING_NETWORK);
            selection = new String[]{Integer.toString(DmTransferManager.NETWORK_ANY),
                    Integer.toString(DmTransferManager.STATUS_PENDING),
                    Integer.toString(DmTransferManager.STATUS_RUNNING)};
            context.getContentResolver().update(DmTransferManager.DOWNLOAD_CONTENT_URI, values,
                    "net=? AND (status=? OR status=?)",
                    selection);
        } catch (Exception ex) {
        }
    }

    private void notifyTaskActivated(DmTransferItem item) {
        for (TransferListener listener : listeners) {
            listener.transferTaskActivated(item);
        }
    }

    final void notifyDownloadStart(DmTransferItem item) {
        for (TransferListener listener : listeners) {
            listener.downloadThreadStart(item);
        }
    }


    final void notifyDownloadEnd(DmTransferItem item) {
        for (TransferListener listener : listeners) {
            listener.downloadThreadEnd(item);
        }
    }

    final void handleNewTask(DmTransferItem item) {
        notifyNewTask(item);
    }

    final void handleActivated(DmTransferItem item) {
        notifyTaskActivated(item);
    }

    /**
     * Synchronized with stop() so that running and dbThread change together; calling it while
     * already running does nothing.
     */
    public synchronized void start() {
        if (!running) {
            running = true;
            dbThread = new Thread(this, "transfer_db_update");
            dbThread.start();
        }
    }

    /**
     * The mask travels in arg1 of a MSG_RESET_ALL message.
     */
    public void requestRefresh(int mask) {
        Message msg = handler.obtainMessage(MSG_RESET_ALL, mask, 0, null);
        handler.sendMessage(msg);
    }

    /**
     * On the work thread the change is applied at once. Otherwise it is sent as MSG_UPDATE_TASK,
     * with the id in arg1 and the values as the message object.
     */
    public void updateTask(int _id, ContentValues values) {
        if (isWorkThread()) {
            applyUpdate(_id, values);
        } else {
            Message msg = handler.obtainMessage(MSG_UPDATE_TASK, _id, 0, values);
            handler.sendMessage(msg);
        }
    }

    /**
     * The id travels in arg2 with arg1 0, unlike updateTask, which uses arg1.
     */
    public void addObserver(int id, TransferObserver observer) {
        Message msg = handler.obtainMessage(MSG_REGISTER, 0, id, observer);
        handler.sendMessage(msg);
    }

    public void enqueueUpdate(ContentValues values, Uri uri) {
        enqueue(values, uri, false);
    }

    /**
     * Later values overwrite earlier ones key by key within a merged entry. A call that is not
     * slow makes the entry due at once. A slow call keeps an existing entry's due time, so
     * repeated slow calls do not push the write back: slow calls at t and t+4s still write at
     * t+10s.
     */
    public void enqueue(ContentValues values, Uri uri, boolean slow) {
        // uris outside the cid table (batlog and batlog/<cid>) end with a transfer id
        if (!uri.getPathSegments().get(0).equals(CidQueries.contentUri.getPathSegments().get(0))) {
            // Listeners and observers hear of the change now, while the database write happens
            // later on the db thread.
            updateTask((int) ContentUris.parseId(uri), values);
        }
        synchronized (pending) {
            boolean found = false;
            for (PendingUpdate pendingUpdate : pending) {
                if (!uri.equals(pendingUpdate.uri)) {
                    continue;
                }
                pendingUpdate.values.putAll(values);
                if (!slow) {
                    pendingUpdate.dueTime = 0L;
                }
                found = true;
                break;
            }
            if (!found) {
                PendingUpdate update = new PendingUpdate(this);
                // The values are copied, so later calls merge into this copy rather than into the
                // caller's object.
                update.values = new ContentValues(values);
                update.uri = uri;
                // slow updates are written after a 10 second delay
                if (slow) {
                    update.dueTime = System.currentTimeMillis() + 10000L;
                }
                pending.addLast(update);
            }
        }
        // Wakes takeNextPending so it scans the queue again; a waiting scan does not see new
        // entries until notified or until its timeout ends.
        synchronized (this) {
            notifyAll();
        }
    }

    public void activateTask(DmTransferItem item) {
        if (isWorkThread()) {
            handleNewTask(item);
        } else {
            Message msg = handler.obtainMessage(MSG_ADD_TASK, item);
            handler.sendMessage(msg);
        }
    }

    public void addListener(TransferListener listener) {
        // Always goes through the handler, even from the work thread, so the listener is added
        // after any messages already queued.
        Message msg = handler.obtainMessage(MSG_ADD_LISTENER, listener);
        handler.sendMessage(msg);
    }

    public void activateTasks(List<DmTransferItem> items) {
        if (isWorkThread()) {
            dispatchActivated(items);
        } else {
            Message msg = handler.obtainMessage(MSG_ACTIVATE_TASKS, items);
            handler.sendMessage(msg);
        }
    }

    public void batchUpdate(List<Integer> ids, ContentValues values) {
        if (isWorkThread()) {
            applyBatchUpdate(new BatchUpdateData(ids, values));
        } else {
            Message msg = handler.obtainMessage(MSG_UPDATE_TASK, 0, 0, new BatchUpdateData(ids, values));
            handler.sendMessage(msg);
        }
    }

    public void deleteTasks(int[] ids) {
        if (isWorkThread()) {
            removeTasks(ids);
        } else {
            Message msg = handler.obtainMessage(MSG_DELETE_TASKS, ids);
            handler.sendMessage(msg);
        }
    }

    /**
     * Reads the row straight from the provider on the calling thread. Returns null when the cursor
     * is null or empty, or when building the item throws.
     */
    public DmTransferItem queryItem(int _id) {
        Cursor cursor = context.getContentResolver()
                .query(DmTransferManager.TRANSFER_CONTENT_URI, null,
                        "_id=" + _id, null, null);
        if (cursor != null) {
            DmTransferItem item = null;
            try {
                DmTransferColumns cols = DmTransferColumns
                        .fromCursor(cursor);
                if (cursor.moveToNext()) {
                    item = new DmTransferItem(cursor, cols);
                }
            } catch (Exception ex) {
                // an unreadable row yields null
            } finally {
                cursor.close();
            }
            return item;
        }
        return null;
    }

    /**
     * The clearing is posted, so it runs after messages already queued to the handler. The
     * interrupt ends a blocking wait in takeNextPending, after which run() writes the remaining
     * queue.
     */
    public synchronized void stop() {
        if (running) {
            // Cleared on the handler thread, which iterates them in its callbacks.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    observersByKey.clear();
                    listeners.clear();
                }
            });
            running = false;
            if (dbThread != null) {
                dbThread.interrupt();
                dbThread = null;
            }
        }
    }

    public void removeObserver(int id, TransferObserver observer) {
        Message msg = handler.obtainMessage(MSG_UNREGISTER, 0, id, observer);
        handler.sendMessage(msg);
    }

    /**
     * Inserts are never merged, and takeNextPending takes them as soon as it scans them, whatever
     * their due time. Unlike enqueue, the caller's values object itself is queued.
     */
    public void enqueueInsert(ContentValues values, Uri uri) {
        synchronized (pending) {
            PendingUpdate update = new PendingUpdate(this);
            update.values = values;
            update.uri = uri;
            update.isInsert = true;
            pending.addLast(update);
        }
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * On the work thread only the single-item activated callback runs; otherwise the item is sent
     * with the code that activateTasks uses for lists.
     */
    public void activateItem(DmTransferItem item) {
        if (isWorkThread()) {
            handleActivated(item);
        } else {
            Message msg = handler.obtainMessage(MSG_ACTIVATE_TASKS, item);
            handler.sendMessage(msg);
        }
    }

    /**
     * Like addListener, this always goes through the handler.
     */
    public void removeListener(TransferListener listener) {
        Message msg = handler.obtainMessage(MSG_REMOVE_LISTENER, listener);
        handler.sendMessage(msg);
    }

    /**
     * Returns the looper of the work thread, the same one that handler uses.
     */
    public Looper getLooper() {
        return workThread.getLooper();
    }

    public void deleteTask(int _id) {
        deleteTasks(new int[]{_id});
    }

    /**
     * Runs the listeners' downloadThreadStart directly on the work thread; otherwise it sends
     * MSG_DOWNLOAD_THREAD_START with the item.
     */
    public void startDownloadThread(DmTransferItem item) {
        if (isWorkThread()) {
            notifyDownloadStart(item);
        } else {
            Message msg = handler.obtainMessage(MSG_DOWNLOAD_THREAD_START, item);
            handler.sendMessage(msg);
        }
    }

    public void endDownloadThread(DmTransferItem item) {
        if (isWorkThread()) {
            notifyDownloadEnd(item);
        } else {
            Message msg = handler.obtainMessage(MSG_DOWNLOAD_THREAD_END, item);
            handler.sendMessage(msg);
        }
    }

    /**
     * Writes one due entry per pass. Provider exceptions are swallowed, so a failed write drops
     * that entry and the thread keeps going.
     */
    @Override
    public void run() {
        while (running) {
            // An interrupt that arrives outside the wait is seen here and ends the loop.
            if (Thread.interrupted()) {
                break;
            }
            try {
                // blocks until a queued entry is due; current stays null when interrupted
                takeNextPending();
                // Entries with no values are dropped without a provider call.
                if (current == null || current.valueCount() == 0) {
                    continue;
                }
                if (current.isInsert) {
                    context.getContentResolver().insert(current.uri, current.values);
                } else {
                    context.getContentResolver().update(current.uri, current.values, null, null);
                }
            } catch (Exception ex) {
            }
        }
        // Once the loop ends, every entry still queued is written at once whatever its due time,
        // while the pending lock is held.
        synchronized (pending) {
            for (PendingUpdate update : pending) {
                if (update.valueCount() == 0) {
                    continue;
                }
                if (update.isInsert) {
                    context.getContentResolver().insert(update.uri, update.values);
                } else {
                    context.getContentResolver().update(update.uri, update.values, null, null);
                }
            }
        }
    }
}
