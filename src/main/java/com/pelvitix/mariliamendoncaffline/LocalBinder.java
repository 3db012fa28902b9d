package com.pelvitix.mariliamendoncaffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder for services bound in the same process: it hands the service itself to the client.
 */
public class LocalBinder<T> extends Binder {
    /**
     * The reference is weak, so the binder does not keep the service alive. get() may return null,
     * and clients must check it.
     */
    public final WeakReference<T> reference;

    public LocalBinder(T service) {
        reference = new WeakReference<T>(service);
    }
}
