package com.brivanix.sdk.task;

import com.brivanix.sdk.api.ExtendConfig;

public class HotspotConfigData {
    public String ssid;
    public boolean enabled;
    public ExtendConfig extendConfig;

    public HotspotConfigData(String ssid, boolean enabled, ExtendConfig extendConfig) {
        this.ssid = ssid;
        this.enabled = enabled;
        this.extendConfig = extendConfig;
    }
}
