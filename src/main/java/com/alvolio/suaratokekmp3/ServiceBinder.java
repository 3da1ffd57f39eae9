/*
 * Holds the service weakly, so the binder never keeps it alive and a client must check the
 * reference for null.
 */
package com.alvolio.suaratokekmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service returns from onBind; clients take the service from serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
