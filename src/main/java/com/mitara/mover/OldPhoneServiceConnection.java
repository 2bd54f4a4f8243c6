/*
 * Binds to OldPhoneService through the generic connector, which obtains the instance when Android
 * delivers the binder on connection.
 */
package com.mitara.mover;

import android.content.Context;
import android.os.IBinder;

public class OldPhoneServiceConnection extends ServiceConnector<OldPhoneService> {

    public OldPhoneServiceConnection(String tag, Context context,
            ServiceListener listener) {
        super(tag, context, listener);
    }

    protected OldPhoneService extractService(IBinder iBinder) {
        // Casts the binder to ServiceBinder, so a binder of any other type throws
        // ClassCastException here.
        return ((ServiceBinder) iBinder).getService();
    }

    @Override
    protected OldPhoneService createService(IBinder iBinder) {
        return extractService(iBinder);
    }

}
