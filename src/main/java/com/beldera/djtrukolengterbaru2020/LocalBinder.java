/*
 * Wraps a service object so its onBind can return it and a client in the same process can reach it
 * through getService.
 */
package com.beldera.djtrukolengterbaru2020;

import android.os.Binder;

/**
 * Hands a service to a caller bound in the same process.
 */
public class LocalBinder<T> extends Binder {
	private final T service;
	LocalBinder(final T service) {
		this.service = service;
	}
	public T getService() {
		return service;
	}
}
