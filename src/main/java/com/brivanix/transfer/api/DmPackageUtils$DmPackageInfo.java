package com.brivanix.transfer.api;

/**
 * Manifest values read by getPackageInfo(String). Int fields stay 0 when their attribute is
 * absent.
 */
public class DmPackageUtils$DmPackageInfo {
    public int minSdkVersion;
    public String packageName;
    public int versionCode;
    public String versionName;
}
