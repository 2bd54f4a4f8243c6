/*
 * Turns a byte count into whole megabytes after a float multiply by a factor picked by size band;
 * sizes of 0 or less give 0.
 */
package com.mitara.mover.backup;

public class StorageEstimator {

    public static long estimateSizeMb(long size) {
        return (long) ((size * getSizeFactor(size))) / 1024 / 1024;
    }

    private static float getSizeFactor(long size) {
        return size <= 0 ? 0 : (
            size <= 2147483648L ? 0.44f : (
            size <= 5368709120L ? 0.46f : (
            size <= 9663676416L ? 0.35f : 0.45f)));
    }
}
