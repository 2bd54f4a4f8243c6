package com.brivanix.sdk.task;

import com.brivanix.sdk.api.DmNetworkInfo;

public class WifiJoinData {
    public DmNetworkInfo networkInfo;
    public boolean reconnect;
    public String ssid;

    public WifiJoinData(DmNetworkInfo info, String ssid, boolean reconnect) {
        this.networkInfo = info;
        this.reconnect = reconnect;
        this.ssid = ssid;
    }
}
