package com.mitara.mover;

import android.os.Binder;

/**
 * Local binder that hands the bound OldPhoneService to its clients.
 */
public class ServiceBinder extends Binder {
    private final OldPhoneService service;

    public ServiceBinder(OldPhoneService service) {
        this.service = service;
    }

    public OldPhoneService getService() {
        return service;
    }
}
