/*
 * Lets a bound client reach the service object directly. serviceRef.get() returns null once the
 * service has been collected, so callers must check it before use.
 */
package com.mivorio.dev594165.app804798;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. A bound client reads the service itself from
 * serviceRef; the reference is weak so a client holding the binder does not keep a destroyed
 * service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(final T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
