package com.melmeza.anuelaa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder of a local service: it hands the service itself to whoever binds it. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
