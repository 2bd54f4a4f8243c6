/*
 * Plain holder for one movable entry with an icon, label, identity, size and checked flag. Its
 * fields are public, the getters return them unchanged, and getLabel is final so subclasses cannot
 * override it.
 */
package com.mitara.mover.manifest;

public class MoveItem {

    public SerializeDrawable mIcon;
    public String mIdentity;
    public String mLabel;
    public int mSize;
    public boolean mIsChecked;

    public MoveItem() {
    }

    public MoveItem(SerializeDrawable icon, String label, String identity, int size, boolean isChecked) {
        this.mIcon = icon;
        this.mLabel = label;
        this.mIdentity = identity;
        this.mSize = size;
        this.mIsChecked = isChecked;
    }

    public SerializeDrawable getDisplayIcon() {
        return this.mIcon;
    }

    public String getIdentity() {
        return this.mIdentity;
    }

    public final String getLabel() {
        return this.mLabel;
    }
}
