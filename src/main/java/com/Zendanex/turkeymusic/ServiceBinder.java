package com.Zendanex.turkeymusic;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands the bound service to its client. The reference is weak, so a
 * client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
