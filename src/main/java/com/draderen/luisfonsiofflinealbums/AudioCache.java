package com.draderen.luisfonsiofflinealbums;

import android.app.PendingIntent;

/**
 * The download cache as the album screens use it through AudioCacheService's binder.
 */
public interface AudioCache
{
	/**
	 * AudioCacheMap.setStatus calls this on every status change, on the thread that made the
	 * change.
	 */
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.Status status);
	}

	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String key);

	boolean deleteCached(String key);

	void switchFile(String filename);

	CacheItem getCacheItem(String key);

	boolean isInCache(String key);

	String getCachePath(String key);
}
