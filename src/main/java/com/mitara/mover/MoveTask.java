/*
 * Walks a backup manifest's groups and items in one pass and feeds each item's source path into
 * the owning service's transfer queue. The constructor publishes the manifest on the service as
 * currentManifest. It also totals the checked, untransferred count and size, which run() later
 * uses for progress and the time estimate. run() holds a lock on the class, so tasks run one at a
 * time. It visits the system-app group first, collects each child item through the service or an
 * apk lookup, reports progress and marks composites transferred. The service's pause flag can
 * block the loop, interrupting the thread ends it, and except for a null manifest the finally
 * block always reports completion to the service.
 */
package com.mitara.mover;

import android.os.Environment;
import android.text.TextUtils;

import com.brivanix.transfer.io.ApkPathResolver;
import com.mitara.mover.backup.AppLog;
import com.mitara.mover.backup.ManifestBuilder;
import com.mitara.mover.backup.MoverUtils;
import com.mitara.mover.backup.StorageEstimator;
import com.mitara.mover.backup.StoragePaths;
import com.mitara.mover.backup.TimeUtils;
import com.mitara.mover.manifest.BackupManifest;
import com.mitara.mover.manifest.CompositeManifestItem;
import com.mitara.mover.manifest.ManifestItem;
import com.mitara.mover.manifest.ManifestItemGroup;
import com.mitara.mover.transfer.PerformanceTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

class MoveTask implements Runnable {

    /**
     * Owner whose paused flag, transferQueue, collect methods and progress and finish callbacks
     * run() depends on.
     */
    final OldPhoneService service;
    private final BackupManifest manifest;

    /**
     * Both totals are computed once in the constructor and never updated, so progress is measured
     * against the work that was left when the task was built.
     */
    private final long totalCount;
    private final long totalSize;
    /**
     * Creation time, used only by toString to tell tasks apart in log lines; run() measures
     * elapsed time from its own local start.
     */
    private final long startTime;

    public MoveTask(OldPhoneService service, BackupManifest dstManifest) {
        this.service = service;
        this.manifest = dstManifest;

        // The service's current manifest becomes this one as soon as the task is built, before
        // run() starts.
        service.currentManifest = dstManifest;

        long ready = 0;
        long futureSize = 0;
        HashMap<Integer, ManifestItemGroup> srcGroups = manifest.getItemGroups();
        // A null group map leaves both totals at zero, which sends every item in run() into the
        // size-estimate branch for its time estimate.
        if (srcGroups != null) {
            for (ManifestItemGroup itemGroup : srcGroups.values()) {
                ready += itemGroup.getCheckedUntransferredCount();
                futureSize += itemGroup.getCheckedUntransferredSize();
            }
        }
        totalCount = ready;
        totalSize = futureSize;
        startTime = TimeUtils.now();
    }

    /**
     * Maps a path under the external storage directory to the /sdcard form, e.g.
     * "/storage/emulated/0/DCIM/a.jpg" becomes "/sdcard/DCIM/a.jpg" when externalStorageDir is
     * "/storage/emulated/0". Any other path, including null, comes back unchanged; replaceFirst
     * reads the prefix as a regular expression.
     */
    private String toSdcardPath(String path) {
        if (path != null && path.startsWith(StoragePaths.externalStorageDir)) {
            return path.replaceFirst(StoragePaths.externalStorageDir, "/sdcard");
        }
        return path;
    }

    @Override
    public String toString() {
        return "MoveTask" + " [" + startTime + "]";
    }

    /**
     * The parameter is only checked for null; the groups themselves are read from the task's own
     * manifest field.
     */
    private List<ManifestItemGroup> orderGroups(BackupManifest backupManifest) {
        if (backupManifest == null) {
            return Collections.emptyList();
        }

        List<ManifestItemGroup> groupList = new ArrayList<ManifestItemGroup>();
        HashMap<Integer, ManifestItemGroup> groups = manifest.getItemGroups();

        for (Integer type : groups.keySet()) {
            ManifestItemGroup group = groups.get(type);
            // Inserting at index 0 puts the system-app group first. Map keys are unique, so only
            // one group can match. Other groups follow in HashMap iteration order, which is not
            // defined.
            if (type == BackupManifest.TYPE_GROUP_SYSTEM_APP) {
                groupList.add(0, group);
            } else {
                groupList.add(group);
            }
        }

        return groupList;
    }

    @Override
    public void run() {
        AppLog.debugWithTag("OldPhoneService", this + " waiting for lock to run ...");
        // The lock is the class object, so tasks on different instances run strictly one after
        // another; a later task blocks here until the running one leaves.
        synchronized (MoveTask.class) {
            AppLog.debugWithTag("OldPhoneService", this + " running ...");
            // This return comes before the try block, so neither endTask nor onMoveTaskFinished
            // runs for a null manifest.
            if (manifest == null) {
                AppLog.warnWithTag("OldPhoneService", this + "run() on null BackupManifest!");
                return;
            }

            PerformanceTracker tracker = new PerformanceTracker();
            tracker.startTask();
            try {
                // Taken after the lock is acquired, so time spent waiting behind another task
                // doesn't count toward the estimate.
                long startTime = TimeUtils.now();
                long doneSize = 0;
                long doneCount = 0;
                String lastAppName = null;
                for (ManifestItemGroup group : orderGroups(manifest)) {
                    String groupName = "" + group.getLabel();
                    tracker.startGroup(groupName);
                    for (CompositeManifestItem compositeItem : group.getItems()) {
                        // Already transferred composites are skipped, so running a task again on
                        // the same manifest resumes after the last finished composite.
                        if (compositeItem.getTransferred()) {
                            continue;
                        }
                        List<ManifestItem> childItems = ManifestBuilder.flattenItems(compositeItem);
                        for (ManifestItem item : childItems) {
                            long itemLogTimeBegin = tracker.beginCollect(item.getIdentity());
                            String appName = item.getLabel();
                            if (appName == null) {
                                appName = "";
                            }
                            // Estimate the remaining time from the elapsed time and the bytes done so far
                            long eta = 0;
                            int progress = 0;
                            // The time estimate scales the elapsed time by remaining over done
                            // bytes. For example, total 1000, done 250 and elapsed 3000 give (750
                            // × 3000) / 250 = 9000 and progress 25. Once done reaches or passes
                            // the total, the estimate is 0 and progress is 100.
                            if (doneSize > 0 && totalSize > 0) {
                                if (totalSize > doneSize) {
                                    eta = (totalSize - doneSize) * TimeUtils.elapsedSince(startTime)
                                            / doneSize;
                                    progress = (int)(doneSize * 100 / totalSize);
                                } else {
                                    eta = 0;
                                    progress = 100;
                                }
                            } else {
                                // Until any bytes are counted, the estimate is the size-based
                                // megabyte figure times 1000, and progress stays 0.
                                long totalMb = StorageEstimator.estimateSizeMb(totalSize);
                                eta = totalMb * 1000;
                            }
                            // Added after progress is computed, so the figures reported for this
                            // item describe the bytes done before it.
                            doneSize += item.getSize();

                            // The check is made once per item. While paused, the thread waits on
                            // the flag's monitor until another thread notifies it. An interrupt
                            // during the wait throws InterruptedException, which ends the whole
                            // task in the catch below.
                            synchronized (this.service.paused) {
                                if (service.paused.get()) {
                                    AppLog.debugWithTag("OldPhoneService", this + " paused");
                                    this.service.paused.wait();
                                    AppLog.debugWithTag("OldPhoneService", this + " resumed");
                                }
                            }

                            // Returning from inside the try still runs the finally block, so the
                            // tracker is closed and the service is told the task finished.
                            if (Thread.currentThread().isInterrupted()) {
                                return;
                            }

                            AppLog.debugWithTag("OldPhoneService123", doneCount + " :"
                                    + appName + " : " + lastAppName);
                            // doneCount grows when the label changes, so consecutive children
                            // with the same label count once; the first item counts too.
                            if (!appName.equals(lastAppName)) {
                                ++doneCount;
                                lastAppName = appName;
                            }
                            // The count moves only when the label changes, so it can differ from
                            // totalCount, which counts manifest items.
                            this.service.notifyProgress(doneCount, totalCount, appName, progress, eta);
                            String srcPath = null;
                            if (item.getIdentity().equals("contacts")) {
                                srcPath = this.service.collectContacts();
                            } else if (item.getIdentity().equals("message")) {
                                srcPath = this.service.collectMessages();
                            } else if (item.getIdentity().equals("calllog")) {
                                srcPath = this.service.collectCallLogs();
                            } else if (item.getIdentity().equals("photo")) {
                                // For photo, video and downloaded, the queue is refilled with one
                                // entry per file. The break then leaves the child loop, so
                                // endCollect and the later children of this composite are skipped.
                                this.service.transferQueue.clear();
                                for (File file : MoverUtils.getDcimPhotoFiles()) {
                                    if (Thread.currentThread().isInterrupted()) {
                                        return;
                                    }
                                    String fileName = file.getAbsolutePath();
                                    this.service.transferQueue.enqueue(item.getType(), fileName,
                                            toSdcardPath(fileName));
                                }
                                compositeItem.setTransferred(true);
                                break;
                            } else if (item.getIdentity().equals("video")) {
                                this.service.transferQueue.clear();
                                for (File file : MoverUtils.getDcimVideoFiles()) {
                                    if (Thread.currentThread().isInterrupted()) {
                                        return;
                                    }
                                    String fileName = file.getAbsolutePath();
                                    this.service.transferQueue.enqueue(item.getType(), fileName,
                                            toSdcardPath(fileName));
                                }
                                compositeItem.setTransferred(true);
                                break;
                            } else if (item.getIdentity().equals("downloaded")) {
                                this.service.transferQueue.clear();
                                File directory = new File(Environment.getExternalStorageDirectory()
                                        + "/Download");
                                if (directory.exists() && directory.isDirectory()) {
                                    for (File file : MoverUtils.listFilesRecursively(directory)) {
                                        if (Thread.currentThread().isInterrupted()) {
                                            return;
                                        }
                                        String fileName = file.getAbsolutePath();
                                        this.service.transferQueue.enqueue(item.getType(), fileName,
                                                toSdcardPath(fileName));
                                    }
                                }
                                compositeItem.setTransferred(true);
                                break;
                            } else {
                                // A third-party app: the identity is its package, its apk is sent.
                                srcPath = ApkPathResolver.resolve(item.getIdentity());
                            }
                            tracker.endCollect(srcPath, itemLogTimeBegin, item.getSize());
                            // Emptied before the single enqueue below, so each collected path goes
                            // into a queue that holds no earlier entries from this task.
                            this.service.transferQueue.clear();

                            // A null or empty path, meaning collection failed, is only logged. The
                            // composite is still marked transferred below, so the failed item is
                            // not retried on a later run.
                            if (!TextUtils.isEmpty(srcPath)) {
                                if (Thread.currentThread().isInterrupted()) {
                                    return;
                                }
                                long transferLogTimeBegin = tracker.logMoving(item.toString(),
                                        srcPath);
                                this.service.transferQueue.enqueue(item.getType(), srcPath, toSdcardPath(srcPath));

                                tracker.endMove(item.toString(), srcPath, transferLogTimeBegin);
                            } else {
                                AppLog.warnWithTag("OldPhoneService", this + " " + item
                                        + " collect fail : " + srcPath);
                            }

                            // Set after every child, so a composite counts as transferred once its
                            // first child has been handled. An interrupt before this point leaves
                            // it unmarked for the next run.
                            compositeItem.setTransferred(true);
                        }
                    }
                    tracker.endGroup(groupName);
                }
                this.service.transferQueue.clear();
            } catch (InterruptedException e) {
                e.printStackTrace();
                AppLog.debugWithTag("OldPhoneService", this + " InterruptedException caught");
            } finally {
                // Runs on normal completion, on any return inside the try and after the catch.
                tracker.endTask();
                this.service.onMoveTaskFinished();
            }
        }
    }
}
