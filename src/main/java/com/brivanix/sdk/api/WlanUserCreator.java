/*
 * Rebuilds a DmWlanUser from a Parcel that carries it as one JSON string.
 */
package com.brivanix.sdk.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

class WlanUserCreator implements Parcelable.Creator {
    WlanUserCreator() {
    }

    public DmWlanUser createFromParcel(Parcel parcel) {
        try {
            String json = parcel.readString();
            return DmWlanUser.fromJson(json);
        } catch (JSONException e) {
            // A JSON parse failure gives an empty, default-built user instead of throwing.
            return new DmWlanUser();
        }
    }


    public DmWlanUser[] newArray(int size) {
        return new DmWlanUser[size];
    }
}
