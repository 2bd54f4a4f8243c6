package com.mitara.mover;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.mitara.mover.backup.AppLog;

/**
 * Convenient utility class to manage connect and disconnect with a service.
 *
 * @param <T> The specific class of the service
 */
public abstract class ServiceConnector<T extends Service> implements ServiceConnection {

    /** Debug tag */
    protected final String tag;

    /** Context for connect or disconnect with the service */
    protected final Context context;

    /** Callback on connect or disconnect done */
    private final ServiceListener listener;

    /** The service instance */
    protected T service;

    /** Indicate whether we have binded to the service */
    private boolean bound = false;

    public ServiceConnector(final String tag, final Context context,
            final ServiceListener listener) {
        this.tag = tag;
        this.context = context;
        this.listener = listener;
    }

    /**
     * bound tracks this object's own bind/unbind calls, so a second unbind is a no-op.
     */
    public final void unbind() {
        if (bound) {

            AppLog.debugWithTag(this.tag, "do unbind service");

            context.unbindService(this);
            bound = false;
        }
    }

    /**
     * Repeated calls are ignored until unbind(). BIND_AUTO_CREATE starts the service if it is not
     * running.
     */
    public final void bind(final Class<T> clazz) {
        if (!bound) {

            AppLog.debugWithTag(this.tag, "do bind service");

            final Intent intent = new Intent(context, clazz);
            context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            bound = true;
        }
    }

    /**
     * Null before onServiceConnected and after onServiceDisconnected.
     */
    public T getService() {

        if (service == null) {
            AppLog.debugWithTag(this.tag, "null service");
        }

        return service;
    }

    protected abstract T createService(IBinder iBinder);

    @Override
    public final void onServiceConnected(final ComponentName className,
            final IBinder iBinder) {

        AppLog.debugWithTag(this.tag, "onServiceConnected");

        service = createService(iBinder);
        // The service is stored first, so the listener can read it through getService().
        listener.onConnected();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {

        AppLog.debugWithTag(this.tag, "onServiceDisConnected");

        // The listener runs before the reference is cleared, so getService() still returns the old
        // instance there.
        listener.onDisconnected();

        service = null;
    }

}
