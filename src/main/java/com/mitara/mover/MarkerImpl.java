package com.mitara.mover;

/**
 * Marker implement.
 */
public class MarkerImpl implements Marker {
}
