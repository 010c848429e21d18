/*
 * Turns the cache's local broadcasts for one key into a single completion, plus at most one status
 * call before it. The constructor registers the receiver at once, and end must be called to
 * unregister it. A successful download or an already-cached key completes at once with the
 * downloaded path. Status changes record a cancel or an error for this key, and the error
 * broadcast that follows a recorded error gives the final error result. After the first
 * completion, every later broadcast is ignored.
 */
package com.draderen.luisfonsiofflinealbums;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Listens to the download cache's local broadcasts about one key and turns them into
 * DownloadCallback calls: onDownloadStatus for an error message (code -1, or -3 with no
 * connection) or a cancel (code -2), then onDownloadComplete once the key is downloaded, failed or
 * cancelled.
 */
public class DownloadListener extends BroadcastReceiver
{
	interface DownloadCallback
	{
		void onDownloadComplete(DownloadResult result);

		void onDownloadStatus(String message, int code);
	}

	private static final String BROADCAST = "com.sampledev.luisfonsiofflinealbums.AudioCache.broadcast.";
	private static final String EXTRA = "com.sampledev.luisfonsiofflinealbums.extra.";

	private final String key;
	private final DownloadCallback callback;
	private final LocalBroadcastManager broadcastManager;
	/** Set when the key's status turns to ERROR: the error message broadcast follows it. */
	private boolean failed;
	/**
	 * Set once by complete and never cleared, so each listener reports at most one DownloadResult.
	 */
	private boolean complete;

	DownloadListener(Context context, String key, DownloadCallback callback)
	{
		this.key = key;
		this.callback = callback;
		broadcastManager = LocalBroadcastManager.getInstance(context);
		IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
		filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
		filter.addAction(BROADCAST + "STATUS_CHANGE");
		filter.addAction(BROADCAST + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The filter asks for CATEGORY_DEFAULT, which the senders add to every broadcast they
		// send.
		broadcastManager.registerReceiver(this, filter);
	}

	void end()
	{
		broadcastManager.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(complete)
		{
			return;
		}
		String action = intent.getAction();
		if((BROADCAST + "DOWNLOADED").equals(action) || (BROADCAST + "ALREADY_IN_CACHE").equals(action))
		{
			// A broadcast without FROM_URI gives null, which never equals the key, so it is
			// ignored.
			if(key.equals(intent.getStringExtra(EXTRA + "FROM_URI")))
			{
				complete(intent.getStringExtra(EXTRA + "TO_PATH"), CacheItem.Status.DOWNLOADED);
			}
		}
		else if((BROADCAST + "STATUS_CHANGE").equals(action) && key.equals(intent.getStringExtra(EXTRA + "FILE")))
		{
			String status = intent.getStringExtra(EXTRA + "STATUS");
			if(CacheItem.Status.CANCELLED.name().equals(status))
			{
				// The cancel message is sent before completion, so the callback already has it
				// when onDownloadComplete runs.
				callback.onDownloadStatus(context.getString(R.string.download_cancelled), -2);
				complete("", CacheItem.Status.CANCELLED);
			}
			// Each status change for this key overwrites the flag. For example, ERROR followed by
			// QUEUED clears it, and a later ERROR broadcast is then ignored.
			failed = CacheItem.Status.ERROR.name().equals(status);
		}
		else if((BROADCAST + "ERROR").equals(action) && failed)
		{
			String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
			// Connectivity is checked first. Without a connection, -3 is sent and any server
			// message is dropped, and with an empty or missing message no status call is made at
			// all.
			if(!ConnectivityChecker.isConnected())
			{
				callback.onDownloadStatus(context.getString(R.string.no_connection), -3);
			}
			else if(message != null && message.length() > 0)
			{
				callback.onDownloadStatus(message, -1);
			}
			complete("", CacheItem.Status.ERROR);
		}
	}

	private void complete(String path, CacheItem.Status status)
	{
		// The flag is set before the callback runs, so a broadcast delivered during the callback
		// is ignored.
		complete = true;
		callback.onDownloadComplete(new DownloadResult(key, path, status));
	}
}
