package com.draderen.luisfonsiofflinealbums;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The Android host's part of a run under Robolectric, which only records service starts: it hands
 * each started intent to one running instance of its service (onStartCommand, then an
 * IntentService's worker until it is idle) and binds AudioCacheService's binder for the screens.
 */
final class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;

	Host()
	{
		AudioCacheService cacheService = service(AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		Service service = services.get(type);
		if(service == null)
		{
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T)service;
	}

	/** Delivers every recorded start, and the broadcasts they send, until nothing is left to do. */
	void run()
	{
		shadowOf(Looper.getMainLooper()).idle();
		for(Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
		{
			deliver(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void deliver(Intent intent)
	{
		try
		{
			if(intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName()))
			{
				return; // Robolectric records the screens' bind as a start too: the binder is handed on instead
			}
			Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			service.onStartCommand(intent, 0, ++startId);
			if(service instanceof IntentService)
			{
				Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
				shadowOf(worker).idle();
			}
		}
		catch(ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}
}
