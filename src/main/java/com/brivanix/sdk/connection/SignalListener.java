/*
 * Callbacks that each receive a SignalLock, one for a signal, one for a reset.
 */
package com.brivanix.sdk.connection;

public interface SignalListener {
    void onSignal(SignalLock lock);

    void onReset(SignalLock lock);
}
