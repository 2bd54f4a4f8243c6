package com.mitara.mover;

/**
 * Result of creating the hotspot, told to the screen that asked for it.
 */
public interface HotspotCallback {
    void onCreatedHotspot();

    void onCreatedHotspotError();
}
