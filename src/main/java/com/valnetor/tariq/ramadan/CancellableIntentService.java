/*
 * A volatile flag that onDestroy sets and that subclasses poll from the worker thread. It is set
 * before IntentService's own teardown runs.
 */
package com.valnetor.tariq.ramadan;

import android.app.IntentService;

/**
 * An IntentService whose work, still running when Android destroys the service, sees cancelled
 * and ends as CANCELLED.
 */
public abstract class CancellableIntentService extends IntentService {

    volatile boolean cancelled;

    protected CancellableIntentService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
