/*
 * Passes the manifest from a ManifestReader to the ServerManager's listener; a null manifest is
 * only logged, and nothing is sent while no listener is set.
 */
package com.mitara.mover.transfer;

import com.mitara.mover.backup.AppLog;
import com.mitara.mover.manifest.BackupManifest;
import com.mitara.mover.manifest.ManifestReader;

class ManifestCallbackImpl implements ManifestReader.Callback {
    final ServerManager manager;

    ManifestCallbackImpl(ServerManager serverManager) {
        this.manager = serverManager;
    }

    @Override
    public void onResult(BackupManifest manifest) {
        if (manifest != null) {
            if (manager.listener != null) {
                manager.listener.onManifest(manifest);
            }
        } else {
            AppLog.debugWithTag("Server", "null manifest");
        }
    }
}
