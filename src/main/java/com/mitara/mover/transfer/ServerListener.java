package com.mitara.mover.transfer;

import com.mitara.mover.manifest.BackupManifest;

/**
 * Only onManifest is guarded against a missing listener; the other calls expect startHotspot to
 * have set one.
 */
public interface ServerListener {

    /**
     * Called when the SDK stopped or was cancelled.
     */
    void onSdkStopped();

    /**
     * Receive the manifest file.
     */
    void onManifest(BackupManifest backupManifest);

    /**
     * Create a hotspot result. If the hotspot switched, parameter will be true, else false.
     */
    void onWifiSwitched(boolean on);

    /**
     * Receive the peer phone's device name.
     */
    void onDeviceName(String deviceName);

    /**
     * Receive the backup manifest type sent by the peer.
     */
    void onBackupManifestType(int manifestType);

    /**
     * Called with the raw backup error message sent by the peer.
     */
    void onRawMessage(String msg);

    /**
     * Called when the peer sends message type 16.
     */
    void onRequestMove();

    /**
     * Notify the user connected or not.
     */
    void onUserConnected(boolean connected);

    /**
     * The response of move items command.
     */
    void onMoveItems(int items);
}
