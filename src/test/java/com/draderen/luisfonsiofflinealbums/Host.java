package com.draderen.luisfonsiofflinealbums;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Android host's part of a run under Robolectric, which only records service starts: it hands
 * each started intent to one running instance of its service (onStartCommand, then an
 * IntentService's worker until it is idle), runs AsyncTasks as they are executed and binds
 * AudioCacheService's binder for the screens.
 */
final class Host
{
	/**
	 * Static, so one server serves every test in the JVM. The shutdown hook stops it at exit.
	 */
	private static Process trackServer;

	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> delivered = new ArrayList<>();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;

	Host()
	{
		// AsyncTasks run on the calling thread as soon as they are executed.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Each test is a new process: the lists registered by an earlier one are gone.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		AudioCacheService cacheService = service(AudioCacheService.class);
		// Binding returns this instance's binder, so screens share the service that run() delivers
		// to.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	/** Starts the track server stand-in as the README does, once, on the albums' port 8471. */
	static synchronized void startTrackServer() throws Exception
	{
		if(trackServer == null)
		{
			// Runs the single source file on the same JVM. Output is discarded, so an unread pipe
			// can never fill and block the server.
			trackServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TrackServer.java").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			Runtime.getRuntime().addShutdownHook(new Thread(trackServer::destroy));
		}
		// Runs even when the server was started earlier, so every call returns only once port 8471
		// accepts. Waits up to 200 × 100 ms = 20 s.
		for(int tries = 0; tries < 200; tries++)
		{
			try(Socket socket = new Socket("127.0.0.1", 8471))
			{
				return;
			}
			catch(IOException notYet)
			{
				Thread.sleep(100);
			}
		}
		throw new AssertionError("The track server did not start");
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		Service service = services.get(type);
		if(service == null)
		{
			// One instance per class, created on first use and reused for every later intent.
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T)service;
	}

	/** Delivers every recorded start, and the broadcasts they send, until nothing is left to do. */
	void run()
	{
		// Idles first, so starts recorded by work already posted are seen.
		shadowOf(Looper.getMainLooper()).idle();
		// Delivering an intent can record further starts. The loop ends only when none are left.
		for(Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
		{
			deliver(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void deliver(Intent intent)
	{
		Service service = start(intent);
		if(service != null)
		{
			finish(service);
		}
	}

	/** Hands the intent to its service's onStartCommand, as the host does on the main thread. */
	Service start(Intent intent)
	{
		if(intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName()))
		{
			return null; // Robolectric records the screens' bind as a start too: the binder is handed on instead
		}
		try
		{
			Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			delivered.add(intent);
			String path = intent.getStringExtra(AudioService.EXTRA_PATH);
			if(path != null && new File(path).exists())
			{
				// Robolectric's MediaPlayer plays only what it is told about: the host tells it of each file it is asked to play.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(500, 0));
			}
			// startId keeps rising across all services.
			service.onStartCommand(intent, 0, ++startId);
			return service;
		}
		catch(ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Waits until an IntentService's worker has handled all that it was given. */
	void finish(Service service)
	{
		if(service instanceof IntentService)
		{
			// mServiceLooper is IntentService's private field, read by reflection.
			Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
			// Runs the worker's queue until it is empty.
			shadowOf(worker).idle();
		}
	}

	/** Adds each local broadcast of the given names to the list as it is delivered. */
	void record(final List<Intent> broadcasts, String prefix, String... names)
	{
		IntentFilter filter = new IntentFilter();
		for(String name : names)
		{
			filter.addAction(prefix + name);
		}
		// A filter must hold every category an intent carries, so this lets broadcasts sent with
		// CATEGORY_DEFAULT be recorded.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** Starts an album screen and runs all that its start asks of the host. */
	<T extends AlbumActivity> ActivityController<T> startScreen(Class<T> screen)
	{
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		run();
		return controller;
	}

	static ListView tracks(Activity screen)
	{
		return screen.findViewById(R.id.tracks);
	}

	static AudioItem track(Activity screen, int position)
	{
		return (AudioItem)tracks(screen).getAdapter().getItem(position);
	}

	/** The download state that the track's row shows. */
	static String rowStatus(Activity screen, int position)
	{
		ListView tracks = tracks(screen);
		return ((TextView)tracks.getAdapter().getView(position, null, tracks).findViewById(R.id.track_status)).getText().toString();
	}

	void tap(Activity screen, int position)
	{
		ListView tracks = tracks(screen);
		// With a null convertView, getView builds a fresh row. The position also serves as the row
		// id.
		tracks.performItemClick(tracks.getAdapter().getView(position, null, tracks), position, position);
		run();
	}

	/** Long-presses the track's row and picks one of its actions: Download, Cancel download, Delete download, Track info. */
	void longPress(Activity screen, int position, int action)
	{
		ListView tracks = tracks(screen);
		// The listener gets a null view, so it must work from the position alone.
		tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, position, position);
		// Actions are indexed 0–3 in the order listed above.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
	}
}
