package com.draderen.luisfonsiofflinealbums;

import android.os.Binder;

/**
 * A Binder that hands back the service it was made with.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	ServiceBinder(T service)
	{
		this.service = service;
	}

	/**
	 * Only in-process: a client in another process gets a proxy, not this object.
	 */
	T getService()
	{
		return service;
	}
}
