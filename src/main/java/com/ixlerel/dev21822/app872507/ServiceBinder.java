/*
 * Wraps a service in a Binder that holds only a weak reference to it, so a client holding the
 * binder does not keep the service reachable.
 */
package com.ixlerel.dev21822.app872507;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service. Clients read the service from serviceRef, which yields null once the
 * service is gone.
 */
public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<>(service);
	}
}
