package com.brivanix.sdk.api;

import android.os.Parcel;
import android.os.Parcelable;

class NetworkInfoCreator implements Parcelable.Creator {
    NetworkInfoCreator() {
    }

    /**
     * Reads three strings and then an int, which must match the order the object was written. The
     * last constructor argument is always 0 and is not read from the parcel.
     */
    public DmNetworkInfo createFromParcel(Parcel parcel) {
        String first = parcel.readString();
        String second = parcel.readString();
        String third = parcel.readString();
        int number = parcel.readInt();
        DmNetworkInfo info = new DmNetworkInfo(first, second, third, number, 0);
        return info;
    }

    public DmNetworkInfo[] newArray(int size) {
        DmNetworkInfo[] array = new DmNetworkInfo[size];
        return array;
    }
}
