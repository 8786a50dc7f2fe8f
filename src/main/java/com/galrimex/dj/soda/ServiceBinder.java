/*
 * A Binder holding a weak reference to a service object, so clients in the same process call it
 * directly; serviceReference.get() returns null once the service is collected.
 */
package com.galrimex.dj.soda;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients, which call the service directly. The reference is weak, so
 * a client still holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
