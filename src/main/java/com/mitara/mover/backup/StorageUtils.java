/*
 * Reports free bytes on primary external storage as block size times blocks available to apps:
 * 4,096 × 1,000 blocks gives 4,096,000.
 */
package com.mitara.mover.backup;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtils {

    public static long getAvailableBytes() {
        StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stats.getBlockSizeLong()
                * stats.getAvailableBlocksLong();
    }

}
