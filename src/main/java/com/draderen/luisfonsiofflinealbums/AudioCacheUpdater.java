package com.draderen.luisfonsiofflinealbums;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Started as a foreground service with SET_DOWNLOADED: marks a key downloaded to a path in the
 * download cache list named AUDIO_CACHE_FILENAME (the registered map, else its file, else a new
 * one), saves that list and broadcasts SAVED with the key, path and autoplay extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService
{
	static final String ACTION_SET_DOWNLOADED = "com.sampledev.luisfonsiofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String EXTRA = "com.sampledev.luisfonsiofflinealbums.extra.";
	private static final String BROADCAST = "com.sampledev.luisfonsiofflinealbums.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
		{
			return;
		}
		startForeground(R.id.audio_save_notification, AudioCacheSaver.newSavingNotification(this));
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		String result = "SAVED";
		try
		{
			// The registered map is preferred so that the in-memory list stays current. Otherwise
			// the file is read, and a missing file starts a new list.
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if(cacheMap == null)
			{
				try
				{
					cacheMap = AudioCacheMap.read(this, filename);
				}
				catch(FileNotFoundException e)
				{
					cacheMap = new AudioCacheMap(null);
				}
			}
			// The path and in-cache flag are set before the status, so a status listener already
			// sees them.
			cacheMap.setPath(key, path);
			cacheMap.setInCache(key, true);
			cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
			// The whole list is rewritten, not just this key.
			cacheMap.write(this, filename);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		// The broadcast carries all of the request's extras, so the key, path and autoplay extras
		// come back with it.
		AudioCacheSaver.finish(this, BROADCAST + result, intent);
	}
}
