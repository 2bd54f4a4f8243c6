/*
 * Writes timing logs for a move task, for groups within it and for each collect or move step.
 * beginCollect and logMoving return a start timestamp that the caller hands back to endCollect or
 * endMove, while the task and group start times are kept in fields.
 */
package com.mitara.mover.transfer;

import com.mitara.mover.backup.AppLog;
import com.mitara.mover.backup.TimeUtils;

import java.util.HashMap;
import java.util.Map;

public class PerformanceTracker {
    public static String logTag = "MovePerformance";
    public static String totalBackupSizeKey = "key_total_backup_size;";
    /**
     * Written by startTask and read by endTask; one tracker follows one task at a time.
     */
    private long startTime;
    private Map<String, Long> groupSizes = new HashMap<>();
    /**
     * Keyed by group tag; a second startGroup with the same tag replaces the earlier time.
     */
    private Map<String, Long> groupStartTimes = new HashMap<>();

    public void startTask() {
        AppLog.info("------- MoveTask begin -------");
        startTime = TimeUtils.now();
    }

    public void startGroup(String tag) {
        groupStartTimes.put(tag, TimeUtils.now());
        AppLog.infoWithTag(logTag, tag + "　group move ... begin");
    }

    /**
     * The returned timestamp must be passed unchanged to endCollect for the cost time to cover
     * this step.
     */
    public long beginCollect(String tag) {
        AppLog.infoWithTag(logTag, tag + " collect begin.");
        return TimeUtils.now();
    }

    public long logMoving(String tag, String title) {
        AppLog.infoWithTag(logTag, tag + " moving ... : " + title);
        return TimeUtils.now();
    }

    public void endCollect(String tag, long startTime, long size) {
        AppLog.errorWithTag(logTag, tag + " collect end. CostTime : " + TimeUtils.elapsedSince(startTime) + ". Size : " + size);
    }

    public void endMove(String tag, String title, long startTime) {
        AppLog.warnWithTag(logTag, tag + " move end : " + title + " . CostTime : " + TimeUtils.elapsedSince(startTime));
    }

    /**
     * Logs nothing for a tag that never went through startGroup.
     */
    public void endGroup(String tag) {
        Long startTime = groupStartTimes.get(tag);
        if (startTime == null) {
            return;
        }
        // A tag with no recorded size is logged with size 0.
        Long size = groupSizes.get(tag);
        if (size == null) {
            size = 0l;
        }
        AppLog.infoWithTag(logTag, tag + " group move ... end. CostTime : " + TimeUtils.elapsedSince(startTime) + ". Size : "+size);
    }

    public void endTask() {
        AppLog.warn("------- MoveTask CostTime : " + TimeUtils.elapsedSince(startTime));
        AppLog.info("------- MoveTask end -------");
    }
}
