/*
 * Wraps one service instance in a Binder so that onBind can return it and getService can hand back
 * that same object.
 */
package com.valnetor.tariq.ramadan;

import android.os.Binder;

/**
 * Returned from onBind: a client in this process takes the service from it.
 */
public class ServiceBinder<S> extends Binder {

    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
