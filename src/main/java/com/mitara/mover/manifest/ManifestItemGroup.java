/*
 * Groups the CompositeManifestItems of one type and derives counts and sizes from their checked
 * and transferred flags on each call. The size field is stored separately and not computed from
 * the items. items is null after the no-argument constructor, so every derived method needs
 * setItems first.
 */
package com.mitara.mover.manifest;

import java.util.List;

public class ManifestItemGroup {

    private String description;
    private List<CompositeManifestItem> items;
    private int label;
    private long size;
    private int type;

    public ManifestItemGroup() {

    }

    public ManifestItemGroup(List<CompositeManifestItem> compositeManifestItems) {
        this.items = compositeManifestItems;
    }

    /**
     * Counts checked entries; their sizes play no part.
     */
    public long getCheckedCount() {
        long   size = 0;
        for (CompositeManifestItem item : items) {
            if (item.getChecked()) {
                size++;
            }
        }
        return size;
    }

    public long getCheckedSize() {
        long size = 0;
        for (CompositeManifestItem item : items) {
            size += item.getCheckedSize();
        }
        return size;
    }

    public long getCheckedUntransferredCount() {
        long   size = 0;
        for (CompositeManifestItem item : items) {
            if (item.getChecked()) {
                if (!item.getTransferred()) {
                    size++;
                }
            }
        }

        return size;
    }

    /**
     * Adds the checked sizes of entries not yet transferred. Entries of 40 (checked), 20 (checked
     * and transferred) and 30 (unchecked) give 40.
     */
    public long getCheckedUntransferredSize() {
        long size = 0;
        for (CompositeManifestItem item : items) {
            if (!item.getTransferred()) {
                size += item.getCheckedSize();
            }
        }
        return size;
    }

    public String getDescription() {
        return description;
    }

    public List<CompositeManifestItem> getItems() {
        return items;
    }

    public int getLabel() {
        return label;
    }

    public long getSize() {
        return size;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns true for an empty list, since no entry is found unchecked.
     */
    public boolean isAllSelected() {
        for (CompositeManifestItem item : items) {
            if (!item.getChecked()) {
                return false;
            }
        }
        return true;
    }

    public void setDescription(String str) {
        description = str;
    }

    public void setItems(List<CompositeManifestItem> compositeManifestItems) {
        items = compositeManifestItems;
    }

    public void setLabel(int label) {
        this.label = label;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setType(int type) {
        this.type = type;
    }
}
