/*
 * Loads a saved download cache list in the background and registers it with AudioCacheService
 * under its own file name. As an IntentService it handles one request at a time off the main
 * thread. The outcome goes out as a local broadcast whose action is the broadcast prefix plus
 * LOADED, FILE_NOT_FOUND or ERROR. The FILENAME and MERGE_AND_DELETE extras are echoed back so
 * that receivers can match the reply to their request.
 */
package com.draderen.luisfonsiofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a download cache list from its file, registers it with AudioCacheService and broadcasts
 * LOADED, or FILE_NOT_FOUND or ERROR, with the FILENAME and MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService
{
	static final String EXTRA_FILENAME = "com.sampledev.luisfonsiofflinealbums.extra.FILENAME";
	static final String EXTRA_MERGE_AND_DELETE = "com.sampledev.luisfonsiofflinealbums.extra.MERGE_AND_DELETE";
	private static final String BROADCAST = "com.sampledev.luisfonsiofflinealbums.AudioCacheLoader.broadcast.";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// LOADED stands unless one of the catches replaces it, so a list is only registered when
		// the read succeeded.
		String result = "LOADED";
		try
		{
			// FileNotFoundException is a subclass of IOException, so its catch must come first. A
			// missing file is reported without a stack trace.
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
		}
		catch(FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch(IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// The flag is only passed through, defaulting to false, and acting on it is left to the
		// receiver.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		// LocalBroadcastManager delivers only within this app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
