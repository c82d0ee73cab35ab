package com.cydevia.lagudbagindas;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands to its clients; it does not keep the service alive. */
final class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service is collected; check before use.
     */
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
