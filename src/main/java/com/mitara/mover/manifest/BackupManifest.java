/*
 * Holds the whole backup manifest: item groups keyed by an int type, plus a stored total size and
 * values about the old phone. Checked totals are not stored but summed on each call from every
 * group's own checked figure, which in turn sums its composite items. conciseJson renders a
 * trimmed view that is used only for logs.
 */
package com.mitara.mover.manifest;

import com.alibaba.fastjson.JSON;
import com.mitara.mover.backup.AppLog;

import java.util.HashMap;

public class BackupManifest {

    public static final int MANIFEST_TYPE_FULL = 1;
    public static final int MANIFEST_TYPE_TRANSFER_MORE = 2;


    // 迁移项目组
    public static int TYPE_GROUP_SYSTEM_APP = 1;
    public static int TYPE_GROUP_THIRD_APP = 2;

    /**
     * Keyed by group type, for example TYPE_GROUP_SYSTEM_APP. A put with a key that is already
     * present replaces that group.
     */
    private HashMap<Integer, ManifestItemGroup> itemGroups;
    /**
     * Set from outside. Unlike the checked totals, it is never derived from the groups here.
     */
    private long size;
    private int oldPhoneBatteryLevel;
    private long oldPhoneStorageRemained;
    private long oldPhoneLowStorageThreshold;

    /**
     * Returns an empty string when logging is off, so serialization is paid for only when the text
     * will be printed. The shared filter keeps just a few fields of each item.
     */
    public static String conciseJson(BackupManifest manifest) {
        return AppLog.enabled ? JSON.toJSONString(manifest, sSerializer) : "";
    }
    /**
     * Initialized when the class loads, which is before any call to conciseJson even though it is
     * declared after it. The filter only reads its own list, so one instance is shared.
     */
    private static ConciseSerializer sSerializer = new ConciseSerializer();

    public BackupManifest() {
        this.itemGroups = new HashMap<>();
    }

    public ManifestItemGroup get(int type) {
        return itemGroups.get(type);
    }

    /**
     * Sums each group's checked size. For groups reporting 100 and 50 the result is 150, and an
     * empty map gives 0.
     */
    public long getCheckedSize() {
        long total = 0;
        for (ManifestItemGroup manifestItemGroup : itemGroups.values()) {
            total += manifestItemGroup.getCheckedSize();
        }
        return total;
    }

    public long getCheckedUntransferredSize() {
        long total = 0;
        for (ManifestItemGroup manifestItemGroup : itemGroups.values()) {
            total += manifestItemGroup.getCheckedUntransferredSize();
        }
        return total;
    }

    public HashMap<Integer, ManifestItemGroup> getItemGroups() {
        return itemGroups;
    }

    public int getOldPhoneBatteryLevel() {
        return oldPhoneBatteryLevel;
    }

    public long getOldPhoneLowStorageThreshold() {
        return oldPhoneLowStorageThreshold;
    }

    public long getOldPhoneStorageRemained() {
        return oldPhoneStorageRemained;
    }

    public long getSize() {
        return size;
    }

    public void put(int type, ManifestItemGroup manifestItemGroup) {
        itemGroups.put(type, manifestItemGroup);
    }

    public void setItemGroups(HashMap<Integer, ManifestItemGroup> itemGroups) {
        this.itemGroups = itemGroups;
    }

    public void setOldPhoneBatteryLevel(int oldPhoneBatteryLevel) {
        this.oldPhoneBatteryLevel = oldPhoneBatteryLevel;
    }

    public void setOldPhoneLowStorageThreshold(long oldPhoneLowStorageThreshold) {
        this.oldPhoneLowStorageThreshold = oldPhoneLowStorageThreshold;
    }

    public void setOldPhoneStorageRemained(long oldPhoneStorageRemained) {
        this.oldPhoneStorageRemained = oldPhoneStorageRemained;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
