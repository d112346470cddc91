/*
 * Holds the service only weakly, so serviceRef.get() returns null once the service has been
 * collected, and clients must check for that.
 */
package com.mivorio.dev842139.app999799;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {
   final WeakReference<T> serviceRef;
   
   public ServiceBinder(T service) {
      serviceRef = new WeakReference<T>(service);
   }
}
