package com.brivanix.sdk.task;

import android.net.wifi.WifiConfiguration;

public class HotspotSettings {
    public String ssid;
    public int securityType;
    public int maxClients;
    public int frequency;
    public boolean enabled;
    public int timeout;
    public WifiConfiguration wifiConfig;
}
