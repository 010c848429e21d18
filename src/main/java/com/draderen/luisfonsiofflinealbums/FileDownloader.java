/*
 * Downloads URLs to local files in a queue, one request at a time. Cancels are recorded by key in
 * onStartCommand, outside the queue, and onHandleIntent checks them against each request's
 * TIMESTAMP before, during and after the transfer. Bytes go to a .part file beside the target,
 * which is renamed to the target only after a full, uncancelled transfer; on failure the part file
 * is deleted. Each step is reported as a local broadcast that copies the request's extras, and
 * PROGRESS and ERROR add extra fields.
 */
package com.draderen.luisfonsiofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, through a temporary file so that
 * TO_PATH is only ever whole. It broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR,
 * each with the request's extras. The action CANCEL stops that key's running or queued download.
 */
public class FileDownloader extends IntentService
{
	static final String ACTION_CANCEL = "com.sampledev.luisfonsiofflinealbums.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.sampledev.luisfonsiofflinealbums.FileDownloader.broadcast.";
	private static final String EXTRA = "com.sampledev.luisfonsiofflinealbums.extra.";

	/** The time of the last cancel of each key: downloads asked for before it are cancelled. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel is
		// recorded even while another download is in progress.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// A cancel with no TIMESTAMP uses the current time, so it covers every request for
			// that key issued up to now.
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request)
	{
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
		// A request counts as cancelled when a cancel is at or after its TIMESTAMP. For example, a
		// request at 1000 is cancelled by a cancel at 1500, but a new request at 2000 goes ahead.
		// A request with no TIMESTAMP counts as 0, so any cancel of its key stops it.
		return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		// The queued copy of a cancel has already done its work in onStartCommand, so it is
		// skipped here.
		if(request == null || ACTION_CANCEL.equals(request.getAction()))
		{
			return;
		}
		if(isCancelled(request))
		{
			broadcast("CANCELLED", request);
			return;
		}
		File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		// An existing target is reported as DOWNLOADED without any network access, unless
		// OVERWRITE is true.
		if(target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false))
		{
			broadcast("DOWNLOADED", request);
			return;
		}
		broadcast("DOWNLOADING", request);
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if(accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Only 200 counts as success, so other 2xx codes are treated as errors too.
			if(code != HttpURLConnection.HTTP_OK)
			{
				throw new IOException(getString(R.string.download_http_error, code, connection.getResponseMessage()));
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Parameters are stripped before the comparison. For example, "audio/mpeg; charset=x"
			// is checked as "audio/mpeg".
			if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
			{
				throw new IOException(getString(R.string.download_type_error, type));
			}
			// getContentLengthLong returns -1 when the length is unknown, and that -1 is sent as
			// TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			target.getParentFile().mkdirs();
			long done = 0;
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[16384];
				for(int n = in.read(buffer); n >= 0; n = in.read(buffer))
				{
					// A cancel takes effect at the next chunk of up to 16384 bytes. Breaking out
					// leaves the part file for the check below.
					if(isCancelled(request))
					{
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					// PROGRESS is sent once per chunk, and done is the running byte total. The
					// extras go on a copy, so later broadcasts built from request do not carry
					// them.
					broadcast("PROGRESS", new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
				}
			}
			// This check runs after the streams are closed, so the part file is complete or
			// abandoned before it is renamed or deleted.
			if(isCancelled(request))
			{
				part.delete();
				broadcast("CANCELLED", request);
			}
			else if(part.renameTo(target))
			{
				broadcast("DOWNLOADED", request);
			}
			else
			{
				// A failed rename becomes an IOException, so the catch deletes the part file and
				// sends ERROR.
				throw new IOException(getString(R.string.download_move_error, target.getPath()));
			}
		}
		catch(IOException e)
		{
			part.delete();
			// Some exceptions have no message, so toString is used instead, which keeps
			// ERROR_MESSAGE from being null.
			broadcast("ERROR", new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
		}
		finally
		{
			if(connection != null)
			{
				// The connection is released on every path, including cancels and errors.
				connection.disconnect();
			}
		}
	}

	private void broadcast(String result, Intent request)
	{
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
