/*
 * Mutable holder of hotspot values, including SSID, channels, client limit and WifiConfiguration,
 * with no logic.
 */
package com.brivanix.sdk.task;

import android.net.wifi.WifiConfiguration;

public class HotspotSettings {
    public String ssid;
    public int frequency;
    public int channel2g;
    public int channel5g;
    public boolean wifiEnabled;
    public int maxClients;
    public WifiConfiguration wifiConfig;
}
