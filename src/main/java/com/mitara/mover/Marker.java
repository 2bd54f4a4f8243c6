package com.mitara.mover;

/**
 * Marker.
 */
public interface Marker {
}
