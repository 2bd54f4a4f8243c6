package com.mitara.mover.manifest;

/**
 * One thing to move: its identity (a fixed name such as "contacts", or a package name), the label
 * shown, its size in bytes and its transfer type.
 */
public class ManifestItem {

    private String identity;
    private String label;
    private long size;
    private int type;

    public String getIdentity() {
        return identity;
    }

    public String getLabel() {
        return label;
    }

    public long getSize() {
        return size;
    }

    public int getType() {
        return type;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "ManifestItem [" + identity + ", " + label + ", " + size + ", " + type + "]";
    }
}
