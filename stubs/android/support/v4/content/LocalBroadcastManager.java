// Stand-in for the support library's LocalBroadcastManager, which no registry here serves: only the
// members that the app calls. Receivers are matched by their IntentFilter and each broadcast is
// delivered on the main thread, in the order it was sent.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager
{
	private static LocalBroadcastManager instance;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Registration> registrations = new ArrayList<>();

	private static final class Registration
	{
		final BroadcastReceiver receiver;
		final IntentFilter filter;
		volatile boolean registered = true;

		Registration(BroadcastReceiver receiver, IntentFilter filter)
		{
			this.receiver = receiver;
			this.filter = filter;
		}
	}

	private LocalBroadcastManager(Context context)
	{
		this.context = context;
	}

	/** One instance for the application. */
	public static synchronized LocalBroadcastManager getInstance(Context context)
	{
		// The library keeps its first instance; this stub instead replaces it, dropping every
		// receiver, whenever the application context changes.
		if(instance == null || instance.context != context.getApplicationContext())
		{
			instance = new LocalBroadcastManager(context.getApplicationContext());
		}
		return instance;
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		synchronized(registrations)
		{
			registrations.add(new Registration(receiver, filter));
		}
	}

	public void unregisterReceiver(BroadcastReceiver receiver)
	{
		synchronized(registrations)
		{
			for(int i = registrations.size() - 1; i >= 0; i--)
			{
				if(registrations.get(i).receiver == receiver)
				{
					registrations.remove(i).registered = false;
				}
			}
		}
	}

	/**
	 * Finds the receivers whose filter matches now and delivers the intent to them on the main
	 * thread; a receiver unregistered before then does not get it. Returns whether any matched.
	 */
	public boolean sendBroadcast(final Intent intent)
	{
		final List<Registration> matching = new ArrayList<>();
		synchronized(registrations)
		{
			for(Registration registration : registrations)
			{
				if(registration.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(context.getContentResolver()),
						intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0)
				{
					matching.add(registration);
				}
			}
		}
		for(final Registration registration : matching)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if(registration.registered)
					{
						registration.receiver.onReceive(context, intent);
					}
				}
			});
		}
		return !matching.isEmpty();
	}
}
