package com.draderen.luisfonsiofflinealbums;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Started as a foreground service: writes the download cache list registered under FILENAME to
 * that file and broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	static final String EXTRA_FILENAME = "com.sampledev.luisfonsiofflinealbums.extra.FILENAME";
	private static final String BROADCAST = "com.sampledev.luisfonsiofflinealbums.AudioCacheSaver.broadcast.";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/** The notification that the cache's foreground services show while they write a list. */
	static Notification newSavingNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Called before any work: a service started with startForegroundService must call
		// startForeground soon after it starts.
		startForeground(R.id.audio_save_notification, newSavingNotification(this));
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		String result = "SAVED";
		try
		{
			// A name with no registered list is reported as ERROR, so an existing file is not
			// overwritten with an empty list.
			if(cacheMap == null)
			{
				throw new IOException("No cache list registered as " + filename);
			}
			cacheMap.write(this, filename);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		finish(this, BROADCAST + result, intent);
	}

	/** Ends a foreground write of a list: its notification goes and the result is broadcast with the request's extras. */
	static void finish(IntentService service, String result, Intent request)
	{
		// Removes the saving notification. All of the request's extras are copied into the
		// broadcast, so FILENAME and any other extras come back to the sender.
		service.stopForeground(true);
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(service).sendBroadcast(broadcast);
	}
}
