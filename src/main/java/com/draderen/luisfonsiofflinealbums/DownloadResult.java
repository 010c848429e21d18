package com.draderen.luisfonsiofflinealbums;

/**
 * How a download ended: DOWNLOADED (with the local path), ERROR or CANCELLED, for its key.
 */
public class DownloadResult
{
	final String key;
	/**
	 * Empty unless the status is DOWNLOADED.
	 */
	final String path;
	final CacheItem.Status status;

	DownloadResult(String key, String path, CacheItem.Status status)
	{
		this.key = key;
		this.path = path;
		this.status = status;
	}
}
