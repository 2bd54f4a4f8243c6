package com.mitara.mover;

/**
 * Listener for service connection basics.
 *
 */
public interface ServiceListener {

    /**
     * Called after the connector has stored the service from the binder.
     */
    void onConnected();

    /**
     * Called before the connector drops its service reference.
     */
    void onDisconnected();

}
