package com.draderen.luisfonsiofflinealbums;

/**
 * One entry of the download cache: the key (a track's URL), the local path it downloads to,
 * whether the file is in the cache, its status and its download progress.
 */
public class CacheItem
{
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	final String key;
	volatile String path = "";
	volatile boolean inCache;
	/**
	 * New items start READY and not in the cache. Progress is not written with the list, so a read
	 * item starts at 0.
	 */
	volatile Status status = Status.READY;
	volatile int progress;

	CacheItem(String key)
	{
		this.key = key;
	}

	static CacheItem empty()
	{
		return new CacheItem("");
	}
}
