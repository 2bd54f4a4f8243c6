package com.mitara.mover;

/**
 * Implementations hear of the peer connecting, naming itself and leaving, and of the SDK stopping.
 */
public interface TransferCallback {
    public void onPeerConnected();
    public void onPeerDeviceName(String deviceName);
    public void onPeerDisconnected();
    public void onSdkStopped();
}
