package com.brivanix.sdk.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

class WlanUserCreator implements Parcelable.Creator {
    WlanUserCreator() {
    }

    public DmWlanUser createFromParcel(Parcel parcel) {
        DmWlanUser user;
        try {
            String json = parcel.readString();
            user = DmWlanUser.fromJson(json);
            return user;
        } catch (JSONException e) {
            user = new DmWlanUser();
            return user;
        }
    }


    public DmWlanUser[] newArray(int size) {
        DmWlanUser[] array = new DmWlanUser[size];
        return array;
    }
}
