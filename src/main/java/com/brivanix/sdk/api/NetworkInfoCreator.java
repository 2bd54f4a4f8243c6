/*
 * Rebuilds a DmNetworkInfo from a Parcel using four values read in a fixed order.
 */
package com.brivanix.sdk.api;

import android.os.Parcel;
import android.os.Parcelable;

class NetworkInfoCreator implements Parcelable.Creator {
    NetworkInfoCreator() {
    }

    public DmNetworkInfo createFromParcel(Parcel parcel) {
        // Reads must follow the same order in which the values were written: SSID, BSSID,
        // capabilities, then signal level.
        String ssid = parcel.readString();
        String bssid = parcel.readString();
        String capabilities = parcel.readString();
        int level = parcel.readInt();
        // The fifth constructor argument is always 0, because it is not read from the parcel.
        return new DmNetworkInfo(ssid, bssid, capabilities, level, 0);
    }

    public DmNetworkInfo[] newArray(int size) {
        return new DmNetworkInfo[size];
    }
}
