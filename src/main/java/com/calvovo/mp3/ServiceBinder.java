package com.calvovo.mp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns, through which a bound client reaches the service itself. */
public class ServiceBinder<S> extends Binder {
    /**
     * Weak, so a binder a client still holds does not keep the service from being collected; get()
     * may then return null.
     */
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
