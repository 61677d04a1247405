package com.velvevia.lagu_letto_band.lengkap_offline;

import android.os.Binder;

/**
 * Hands a bound local service back to its client.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
