/*
 * Builds the BackupManifest that describes what can be copied off this phone. buildManifest puts
 * two groups into it. The system group has six fixed data categories, each a checked
 * CompositeManifestItem holding a single ManifestItem with an estimated size, an identity string
 * and a type code. The app group has one checked item per backupable package. The manifest then
 * gets the summed group sizes plus this phone's free storage, battery level and low-storage
 * threshold, and the static flattenItems turns a checked composite back into its labelled
 * sub-items.
 */
package com.mitara.mover.backup;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.mitara.mover.BackupApp;
import com.mitara.mover.R;
import com.mitara.mover.manifest.BackupManifest;
import com.mitara.mover.manifest.CompositeManifestItem;
import com.mitara.mover.manifest.ManifestItem;
import com.mitara.mover.manifest.ManifestItemGroup;
import com.mitara.mover.manifest.SerializeDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManifestBuilder {

    /**
     * Adds the composite to the list and returns whatever it reports as its checked size, which
     * the caller adds to the group total.
     */
    private long addCheckedSize(CompositeManifestItem item, List<CompositeManifestItem> items) {
        long size = item.getCheckedSize();
        items.add(item);
        return size;
    }

    /**
     * A null sub-item is replaced by a fresh ManifestItem; either way the item is relabelled in
     * place, so the composite's label overwrites the sub-item's own.
     */
    private static ManifestItem withLabel(ManifestItem item, String label) {
        if (item == null) {
            item = new ManifestItem();
        }
        item.setLabel(label);
        return item;
    }

    /**
     * The group size here is the number of apps, not a byte count. Without a package list the
     * group is empty.
     */
    private ManifestItemGroup createThirdAppGroup() {
        // A null result from buildThirdAppItems is replaced so that ManifestItemGroup always
        // receives a list.
        List<CompositeManifestItem> items = buildThirdAppItems(BackupApp.getAppContext());
        if (items == null) {
            items = new ArrayList<CompositeManifestItem>();
        }
        ManifestItemGroup group = new ManifestItemGroup(items);
        group.setType(BackupManifest.TYPE_GROUP_THIRD_APP);
        group.setSize(items.size());
        return group;
    }

    private List<CompositeManifestItem> buildThirdAppItems(Context context) {
        List<PackageInfo> pkgs = MoverUtils.getBackupablePackages(context);
        List<CompositeManifestItem> items = null;
        if (pkgs != null) {
            items = new ArrayList<CompositeManifestItem>();
            for (int i = 0, count = pkgs.size(); i < count; ++i) {
                String packageName = pkgs.get(i).packageName;
                CompositeManifestItem item = new CompositeManifestItem();
                // Each app starts checked, and its one sub-item carries the package name as
                // identity and a size of 0, so no byte estimate is made for apps here.
                item.setChecked(true);
                item.setIcon(MoverUtils.getAppIcon(packageName));
                item.setLabel(MoverUtils.getAppLabel(packageName));
                ManifestItem subItem = new ManifestItem();
                subItem.setSize(0L);
                subItem.setIdentity(packageName);
                item.add(subItem);

                items.add(item);
            }
        }
        return items;
    }

    public static List<ManifestItem> flattenItems(CompositeManifestItem item) {
        // A null or unchecked composite yields the shared immutable empty list, so callers must
        // not add to the result.
        List<ManifestItem> items = Collections.emptyList();
        if (item != null && item.getChecked()) {
            items = new ArrayList<ManifestItem>();
            for (ManifestItem subItem : item.getItems()) {
                subItem = withLabel(subItem, item.getLabel());
                if (subItem != null) {
                    items.add(subItem);
                }
            }
        }
        return items;
    }

    private ManifestItemGroup createSystemAppGroup(boolean firstBackup) {
        // Each of the six blocks below builds one checked category with a single sub-item and adds
        // it through addCheckedSize, so the group size is the sum of the six returned checked
        // sizes.
        List<CompositeManifestItem> items = new ArrayList<CompositeManifestItem>();
        long size = 0;
        ManifestItem subItem;
        CompositeManifestItem item;
        // contacts
        subItem = new ManifestItem();
        item = new CompositeManifestItem();
        item.setChecked(true);
        item.setLabel(BackupApp.getAppString(R.string.contact));
        // Record counts are scaled by a fixed per-record factor to get a byte estimate: 100
        // contacts give 100 * 246 = 24,600.
        subItem.setSize(MoverUtils.getContactsCount() * 246);
        subItem.setIdentity("contacts");
        subItem.setType(12);
        item.add(subItem);
        item.setIcon(new SerializeDrawable(BackupApp.getAppContext().getResources().getDrawable(R.drawable.contacts)));
        item.setDescription(BackupApp.getAppString(R.string.desc_contacts));
        size += addCheckedSize(item, items);
        // calllog
        item = new CompositeManifestItem();
        item.setChecked(true);
        item.setLabel(BackupApp.getAppString(R.string.calllog));
        subItem = new ManifestItem();
        // Same scheme with a factor of 17: 1,000 call log entries give 17,000.
        subItem.setSize(MoverUtils.getCallLogCount() * 17);
        subItem.setIdentity("calllog");
        subItem.setType(13);
        item.add(subItem);
        item.setIcon(new SerializeDrawable(BackupApp.getAppContext().getResources().getDrawable(R.drawable.contacts)));
        item.setDescription(BackupApp.getAppString(R.string.desc_calllog));
        size += addCheckedSize(item, items);
        // sms
        item = new CompositeManifestItem();
        item.setChecked(true);
        item.setLabel(BackupApp.getAppString(R.string.message));
        subItem = new ManifestItem();
        // SMS and MMS share one count, which is scaled by 265.
        subItem.setSize(MoverUtils.getSmsAndMmsCount() * 265);
        subItem.setIdentity("message");
        subItem.setType(14);
        item.add(subItem);
        item.setIcon(new SerializeDrawable(BackupApp.getAppContext().getResources().getDrawable(R.drawable.message)));
        item.setDescription(BackupApp.getAppString(R.string.desc_sms));
        size += addCheckedSize(item, items);
        // photo
        item = new CompositeManifestItem();
        item.setChecked(true);
        item.setLabel(BackupApp.getAppString(R.string.photo));
        subItem = new ManifestItem();
        // Media and download sizes come straight from MoverUtils rather than from a record count.
        subItem.setSize(MoverUtils.getDcimPhotoSize());
        subItem.setIdentity("photo");
        subItem.setType(5);
        item.add(subItem);
        item.setIcon(new SerializeDrawable(BackupApp.getAppContext().getResources().getDrawable(R.drawable.gallery)));
        item.setDescription(BackupApp.getAppString(R.string.desc_picture));
        size += addCheckedSize(item, items);
        // video
        item = new CompositeManifestItem();
        item.setChecked(true);
        item.setLabel(BackupApp.getAppString(R.string.video));
        subItem = new ManifestItem();
        subItem.setSize(MoverUtils.getDcimVideoSize());
        subItem.setIdentity("video");
        // Photo and video share type 5 and are told apart by identity.
        subItem.setType(5);
        item.add(subItem);
        item.setIcon(new SerializeDrawable(BackupApp.getAppContext().getResources().getDrawable(R.drawable.gallery)));
        item.setDescription(BackupApp.getAppString(R.string.desc_video));
        size += addCheckedSize(item, items);
        // downloaded
        item = new CompositeManifestItem();
        item.setChecked(true);
        item.setLabel(BackupApp.getAppContext().getString(R.string.downloaded_file));
        subItem = new ManifestItem();
        subItem.setSize(MoverUtils.getDownloadSize());
        subItem.setIdentity("downloaded");
        subItem.setType(11);
        item.add(subItem);
        item.setIcon(new SerializeDrawable(BackupApp.getAppContext().getResources().getDrawable(R.drawable.downloaded)));
        item.setDescription(BackupApp.getAppString(R.string.desc_downloaded_files));
        size += addCheckedSize(item, items);

        ManifestItemGroup group = new ManifestItemGroup(items);
        group.setType(BackupManifest.TYPE_GROUP_SYSTEM_APP);
        // Unlike the app group, this size is a byte estimate.
        group.setSize(size);
        return group;
    }

    public BackupManifest buildManifest(boolean firstBackup) {
        BackupManifest manifest = new BackupManifest();

        // The system group is put before the app group, and each goes in under its group type key.
        ManifestItemGroup systemAppGroup = createSystemAppGroup(firstBackup);
        manifest.put(BackupManifest.TYPE_GROUP_SYSTEM_APP, systemAppGroup);

        ManifestItemGroup thirdAppGroup = createThirdAppGroup();
        manifest.put(BackupManifest.TYPE_GROUP_THIRD_APP, thirdAppGroup);

        long size = 0;
        // The total adds the app group's size, which is an app count, to the system group's byte
        // estimate: 5,000,000 bytes plus 3 apps gives 5,000,003.
        for (ManifestItemGroup group : manifest.getItemGroups().values()) {
            size += group.getSize();
        }
        manifest.setSize(size);
        // tell the new phone how much free space the old phone has
        manifest.setOldPhoneStorageRemained(StorageUtils.getAvailableBytes());
        manifest.setOldPhoneBatteryLevel(MoverUtils.getBatteryLevel());
        manifest.setOldPhoneLowStorageThreshold(MoverUtils.getStorageLowBytes(BackupApp.getAppContext()));
        return manifest;
    }
}
