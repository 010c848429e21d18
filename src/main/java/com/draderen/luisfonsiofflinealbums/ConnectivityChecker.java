package com.draderen.luisfonsiofflinealbums;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is connected, through the context that the album screen hands it at
 * start; without one it is not.
 */
public final class ConnectivityChecker
{
	private static Context context;

	private ConnectivityChecker()
	{
	}

	static void setContext(Context appContext)
	{
		// The application context is kept so that the static field holds no activity.
		context = appContext.getApplicationContext();
	}

	static boolean isConnected()
	{
		// Before setContext this reports no connection, so DownloadListener reports code -3 on
		// every error.
		if(context == null)
		{
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
