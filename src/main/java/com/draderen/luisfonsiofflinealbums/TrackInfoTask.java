package com.draderen.luisfonsiofflinealbums;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the track info of the file at the given path in the background, then tells its callback
 * on the main thread, or runs the failure Runnable when the file cannot be read.
 */
public class TrackInfoTask extends AsyncTask<String, Void, TrackInfo>
{
	private final TrackInfoCallback callback;
	private final Runnable onFailure;
	/**
	 * Written in doInBackground and read in onPostExecute. AsyncTask orders the two calls, so this
	 * needs no volatile.
	 */
	private boolean failed;

	TrackInfoTask(TrackInfoCallback callback, Runnable onFailure)
	{
		this.callback = callback;
		this.onFailure = onFailure;
	}

	@Override
	protected TrackInfo doInBackground(String... paths)
	{
		try
		{
			// Only the first path is read.
			return TrackInfo.read(paths[0]);
		}
		catch(IOException e)
		{
			// A null result alone cannot tell a failure from a file with no tag, hence the flag.
			failed = true;
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		if(failed)
		{
			onFailure.run();
		}
		else
		{
			callback.onTrackInfo(trackInfo);
		}
	}
}
