package com.renvafen.maqarit18;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Hands a local service to the client that binds it. The reference is weak so a client holding
// the binder does not keep a destroyed service alive.
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
