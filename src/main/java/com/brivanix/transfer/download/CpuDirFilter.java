package com.brivanix.transfer.download;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts the per-core entries of /sys/devices/system/cpu/ (cpu0, cpu1, ...), for countCpuCores.
 */
class CpuDirFilter implements FileFilter {
    final DownloadManager manager;

    CpuDirFilter(DownloadManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean accept(File file) {
        return Pattern.matches("cpu[0-9]+", file.getName());
    }
}
