/*
 * Decides when download items start, keeping a waiting list and an active list. Items with a
 * nonzero mNetwork are limited to maxActive at a time in total. Other items are limited to
 * maxPerDevice active items for each device. scheduleWaiting promotes waiting items in list order
 * whenever a slot may have opened: after addTask, finishTask and setLimits. Status changes are
 * written both to the item's content URI and to the TransferSyncWorker, so setStore must be called
 * before anything that updates a status.
 */
package com.brivanix.transfer.download;

import android.content.ContentValues;
import android.content.Context;

import com.brivanix.transfer.api.DmTransferManager;
import com.brivanix.transfer.provider.TransferSyncWorker;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TransferScheduler {
    private List<DownloadItem> activeTasks = Collections.synchronizedList(new LinkedList<DownloadItem>());
    private List<DownloadItem> waitingTasks = Collections.synchronizedList(new LinkedList<DownloadItem>());
    private int maxActive;
    private int maxPerDevice;
    private TransferListener listener;
    /**
     * Any nonzero value stops scheduleWaiting from promoting waiting items; items that are already
     * active are not affected.
     */
    public int pauseCount;
    private TransferSyncWorker store;
    private Context context;

    public TransferScheduler(Context context, TransferListener listener, int maxActive, int maxPerDevice) {
        this.maxActive = maxActive;
        this.maxPerDevice = maxPerDevice;
        this.pauseCount = 0;
        this.listener = listener;
        this.context = context;
    }

    /**
     * Writes only when the status actually changes, so repeated calls with the same status cost no
     * provider update.
     */
    private void updateStatus(DownloadItem item, int status) {
        if (item.mStatus != status) {
            item.mStatus = status;
            ContentValues values = new ContentValues();
            values.put("status", status);
            context.getContentResolver().update(item.getContentUri(), values, null, null);
            store.updateTask(item._id, values);
        }
    }

    private int countNetworkTasks() {
        int n = 0;
        for (DownloadItem item : activeTasks) {
            if (item.mNetwork != 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * Counts every active item on the device, including ones with a nonzero mNetwork, against the
     * per-device limit.
     */
    private int countTasksForDevice(String name) {
        int n = 0;
        for (DownloadItem item : activeTasks) {
            if (name.equals(item.mDevice)) {
                n++;
            }
        }
        return n;
    }

    private void scheduleWaiting() {
        if (this.pauseCount != 0) {
            return;
        }
        // Takes the first waiting item that fits, then recurses and returns. Because it returns
        // right after removing an item, the list is never changed while this loop is still
        // iterating it.
        for (DownloadItem item : waitingTasks) {
            if (item.mNetwork != 0) {
                if (countNetworkTasks() < maxActive) {
                    waitingTasks.remove(item);
                    activateTask(item);
                    scheduleWaiting();
                    return;
                }
            } else if (countTasksForDevice(item.mDevice) < maxPerDevice) {
                waitingTasks.remove(item);
                activateTask(item);
                scheduleWaiting();
                return;
            }
        }
    }

    private boolean startTask(DownloadItem task) {
        // A task whose started flag is set is refused, and activateTask then drops it from
        // scheduling and looks for another.
        if (task.started) {
            return false;
        }
        if (task.mStatus != DmTransferManager.STATUS_RUNNING) {
            task.mStatus = DmTransferManager.STATUS_RUNNING;
            ContentValues values = new ContentValues();
            values.put("status", task.mStatus);
            context.getContentResolver().update(task.getContentUri(), values, null, null);
            store.updateTask(task._id, values);
        }
        task.startTransfer(listener);
        return true;
    }

    /**
     * Called after the task has already been taken off waitingTasks, so a refused task ends up in
     * neither list.
     */
    private void activateTask(DownloadItem task) {
        if (startTask(task)) {
            activeTasks.add(task);
        } else {
            scheduleWaiting();
        }
    }

    /**
     * An active match is paused and returned but stays in activeTasks; a waiting match is removed,
     * and null is returned in that case too.
     */
    public DownloadItem cancelById(long id) {
        for (DownloadItem item : activeTasks) {
            if (item._id == id) {
                item.pause();
                return item;
            }
        }
        for (DownloadItem item : waitingTasks) {
            if (item._id == id) {
                waitingTasks.remove(item);
                return null;
            }
        }
        return null;
    }

    public DownloadItem cancelByDeviceAndKey(String deviceName, String key) {
        for (DownloadItem item : activeTasks) {
            if (item.mDevice.equals(deviceName) && item.key.equals(key)) {
                // Active matches are stopped and left in activeTasks; waiting matches are removed
                // and their temporary data is deleted.
                item.stop();
                return item;
            }
        }
        for (DownloadItem item : waitingTasks) {
            if (item.mDevice.equals(deviceName) && item.key.equals(key)) {
                waitingTasks.remove(item);
                item.deleteTemp();
                return item;
            }
        }
        return null;
    }

    /**
     * Waiting items are dropped without any status update, and active items are cancelled and then
     * forgotten at once.
     */
    public void clearAll() {
        waitingTasks.clear();
        for (DownloadItem item : activeTasks) {
            item.cancel();
        }
        activeTasks.clear();
    }

    public void setLimits(int maxTasks, int maxDeviceTasks) {
        maxActive = maxTasks;
        maxPerDevice = maxDeviceTasks;
        scheduleWaiting();
    }

    public void updateNetwork(long taskId, int network) {
        for (DownloadItem item : activeTasks) {
            if (item._id == taskId) {
                item.mNetwork = network;
                // An active item gets its new network and is cancelled; a waiting item is removed
                // from the queue and marked as waiting for Wi-Fi.
                item.cancel();
            }
        }
        Iterator<DownloadItem> waiting = waitingTasks.iterator();
        while (waiting.hasNext()) {
            DownloadItem item = waiting.next();
            if (item._id == taskId) {
                waiting.remove();
                item.mNetwork = network;
                updateStatus(item, DmTransferManager.STATUS_WAITTING_WIFI);
            }
        }
    }

    public void addTask(DownloadItem task) {
        if (activeTasks.contains(task)) {
            return;
        }
        if (waitingTasks.contains(task)) {
            return;
        }
        // Priority 1 skips the queue and both limits and starts at once; any other item is marked
        // pending and appended to the end of the queue.
        if (task.priority == 1) {
            activateTask(task);
            store.activateItem(task);
        } else {
            updateStatus(task, DmTransferManager.STATUS_PENDING);
            store.activateItem(task);
            waitingTasks.add(task);
            scheduleWaiting();
        }
    }

    public void setStore(TransferSyncWorker store) {
        this.store = store;
    }

    /**
     * Only active items on the device are cancelled; its waiting items stay queued.
     */
    public void stopDevice(String deviceName) {
        for (DownloadItem item : activeTasks) {
            if (item.mDevice.equals(deviceName)) {
                item.cancel();
            }
        }
    }

    public DownloadItem removeById(long id) {
        for (DownloadItem item : activeTasks) {
            if (item._id == id) {
                item.stop();
                return item;
            }
        }
        for (DownloadItem item : waitingTasks) {
            if (item._id == id) {
                waitingTasks.remove(item);
                item.deleteTemp();
                return item;
            }
        }
        return null;
    }

    /**
     * Must be called when a task ends, so that its slot is freed and it may be started again
     * later.
     */
    public void finishTask(DownloadItem task) {
        task.started = false;
        activeTasks.remove(task);
        scheduleWaiting();
    }

    public void cancelCloudCategory(String category) {
        // A null category does nothing, and only cloud items (mCloud of 1) with a matching
        // category are affected.
        if (category != null) {
            for (DownloadItem item : activeTasks) {
                if (item.mCloud == 1 && category.equals(item.mExcCategory)) {
                    item.cancel();
                }
            }
            Iterator<DownloadItem> waiting = waitingTasks.iterator();
            while (waiting.hasNext()) {
                DownloadItem item = waiting.next();
                if (item.mCloud == 1 && category.equals(item.mExcCategory)) {
                    waiting.remove();
                    updateStatus(item, DmTransferManager.STATUS_WAITTING_WIFI);
                }
            }
        }
    }

    /**
     * Looks in both the active and the waiting list, so a queued item counts as present.
     */
    public boolean containsId(long id) {
        for (DownloadItem item : activeTasks) {
            if (item._id == id) {
                return true;
            }
        }
        for (DownloadItem item : waitingTasks) {
            if (item._id == id) {
                return true;
            }
        }
        return false;
    }
}
