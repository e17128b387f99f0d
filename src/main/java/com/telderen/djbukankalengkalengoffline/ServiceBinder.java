package com.telderen.djbukankalengkalengoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. It holds the service weakly, so a client that
 * keeps the binder after the service is destroyed does not keep the service alive; get() may
 * then return null.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Read through serviceRef.get(), which returns null once the service has been collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
