/*
 * Models one selectable entry made of several ManifestItems, whose sizes add up to its size. Its
 * checked and transferred flags apply to the entry as a whole. The string constants name the JSON
 * properties that the serialization filters look for.
 */
package com.mitara.mover.manifest;

import java.util.ArrayList;
import java.util.List;

// Category -> item -> items
public class CompositeManifestItem {

    /**
     * These must equal the property names fastjson derives from the getters (getIcon, getChecked,
     * getLabel, getTransferred), since the filters compare them with the names passed in.
     */
    public static final String DRAWABLE_FIELD_NAME = "icon";
    public static final String CHECKED = "checked";
    public static final String LABEL = "label";
    public static final String TRANSFERRED = "transferred";

    private boolean checked;

    private String description;
    private SerializeDrawable icon;
    private String label;
    private List<ManifestItem> mItems;
    private boolean transferred;

    public CompositeManifestItem() {
        this.mItems = new ArrayList<>();
    }

    public CompositeManifestItem(String str) {
        this();
        this.label = str;
    }

    /**
     * Keeps the caller's list itself, so later add calls change that list. A null list is also
     * kept, and add and getSize then fail.
     */
    public CompositeManifestItem(List<ManifestItem> manifestItems) {
        this.mItems = manifestItems;
    }

    public void add(ManifestItem manifestItem) {
        mItems.add(manifestItem);
    }

    public void addAll(List<ManifestItem> manifestItems) {
        mItems.addAll(manifestItems);
    }

    public boolean getChecked() {
        return checked;
    }

    /**
     * Counts all item sizes when the entry is checked and nothing otherwise. With items of 10 and
     * 30 it returns 40 if checked and 0 if not.
     */
    public long getCheckedSize() {
        return checked ? getSize() : 0;
    }

    public String getDescription() {
        return description;
    }

    public SerializeDrawable getIcon() {
        return icon;
    }

    public List<ManifestItem> getItems() {
        return mItems;
    }

    public String getLabel() {
        return label;
    }

    public long getSize() {
        long size = 0;
        for (ManifestItem item : mItems) {
            size += item.getSize();
        }
        return size;
    }

    public boolean getTransferred() {
        return transferred;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setDescription(String str) {
        description = str;
    }

    public void setIcon(SerializeDrawable drawable) {
        icon = drawable;
    }

    public void setItems(List<ManifestItem> manifestItems) {
        mItems = manifestItems;
    }

    public void setLabel(String str) {
        label = str;
    }

    public void setTransferred(boolean transferred) {
        this.transferred = transferred;
    }
}
