package com.mitara.mover.transfer;

/**
 * Single boolean query that implementers answer through isAvailable.
 */
public interface StatusChecker {
    boolean isAvailable();
}
