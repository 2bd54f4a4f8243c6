/*
 * Carries what is needed to join a Wi-Fi network: its DmNetworkInfo, a password and whether to use
 * a static IP.
 */
package com.brivanix.sdk.task;

import com.brivanix.sdk.api.DmNetworkInfo;

public class WifiJoinData {
    public DmNetworkInfo networkInfo;
    public boolean useStaticIp;
    public String password;

    public WifiJoinData(DmNetworkInfo info, String password, boolean useStaticIp) {
        this.networkInfo = info;
        this.useStaticIp = useStaticIp;
        this.password = password;
    }
}
