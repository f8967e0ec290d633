package com.rennonor.sholawatnabi.lengkapoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder that hands a bound client its service, in this process.
 */
public class LocalBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public LocalBinder(T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}
