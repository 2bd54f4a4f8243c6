/*
 * Holds a passphrase, a plainName flag and an ExtendConfig together as one hotspot configuration
 * value set through the constructor.
 */
package com.brivanix.sdk.task;

import com.brivanix.sdk.api.ExtendConfig;

public class HotspotConfigData {
    public String passphrase;
    public boolean plainName;
    public ExtendConfig extendConfig;

    public HotspotConfigData(String passphrase, boolean plainName, ExtendConfig extendConfig) {
        this.passphrase = passphrase;
        this.plainName = plainName;
        this.extendConfig = extendConfig;
    }
}
