/*
 * Holds the download cache's items in a concurrent map keyed by URL. The setters create a missing
 * entry through getOrAdd, while the getters answer for a null or absent key with a fresh empty
 * item, so readers never get null. setStatus also tells the optional status listener, and merge
 * tells the optional delete listener about files it removes. read and write use one binary layout:
 * an int count, then for each item its key, path, inCache flag and status name. Progress is not
 * stored, so it is lost across a save and a read.
 */
package com.draderen.luisfonsiofflinealbums;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's items by key. It is kept as a file in the app's private files by the
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services.
 */
public class AudioCacheMap
{
	/**
	 * merge calls this after each attempt to delete a file, with the outcome of File.delete.
	 */
	interface DeleteListener
	{
		void onFileDeleted(String key, String path, boolean success);
	}

	/**
	 * Shared, with no delete listener. Whatever is set on it is seen by everyone who uses it.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** Where downloads go: set by AudioCacheService to a Music folder of the app's. */
	private static volatile String directory = "";

	/**
	 * The listeners are volatile so that one set on another thread is seen by the thread that
	 * calls them.
	 */
	volatile DeleteListener deleteListener;
	volatile AudioCache.StatusListener statusListener;

	/**
	 * ConcurrentHashMap rejects null keys, which is why contains and getItem check for null before
	 * using a key.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	static void setDirectory(File musicDirectory)
	{
		directory = musicDirectory.getAbsolutePath();
	}

	static String getDirectory()
	{
		return directory;
	}

	/** A file in the download directory named after the key's last segment. */
	static String createPath(String key)
	{
		return new File(directory, key.substring(key.lastIndexOf('/') + 1)).getAbsolutePath();
	}

	boolean contains(String key)
	{
		return key != null && items.containsKey(key);
	}

	private CacheItem getOrAdd(String key)
	{
		CacheItem item = items.get(key);
		if(item == null)
		{
			// A new entry starts as READY, with an empty path, not in the cache and with zero
			// progress.
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	CacheItem getItem(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		// The empty item is new on each call, so anything set on it is not stored in this map.
		return item != null ? item : CacheItem.empty();
	}

	void setStatus(String key, CacheItem.Status status)
	{
		// The status is stored before the listener runs, on the caller's thread, so the listener
		// already reads the new value.
		getOrAdd(key).status = status;
		AudioCache.StatusListener listener = statusListener;
		if(listener != null)
		{
			listener.onStatusChanged(key, status);
		}
	}

	CacheItem.Status getStatus(String key)
	{
		return getItem(key).status;
	}

	void setInCache(String key, boolean inCache)
	{
		getOrAdd(key).inCache = inCache;
	}

	boolean isInCache(String key)
	{
		return getItem(key).inCache;
	}

	void setPath(String key, String path)
	{
		getOrAdd(key).path = path;
	}

	String getPath(String key)
	{
		return getItem(key).path;
	}

	void setProgress(String key, int progress)
	{
		// Progress stays in memory only, because write does not save it.
		getOrAdd(key).progress = progress;
	}

	/**
	 * Takes in the other map's items. Where both hold a key downloaded to two different files,
	 * this map's file is kept and the other is deleted.
	 */
	void merge(AudioCacheMap other)
	{
		for(CacheItem theirs : other.items.values())
		{
			CacheItem mine = items.get(theirs.key);
			// Their item is taken when this map lacks the key, or when only theirs is cached. The
			// same object is stored, not a copy.
			if(mine == null || (!mine.inCache && theirs.inCache))
			{
				items.put(theirs.key, theirs);
			}
			else if(mine.inCache && theirs.inCache && !mine.path.equals(theirs.path))
			{
				boolean deleted = new File(theirs.path).delete();
				DeleteListener listener = deleteListener;
				if(listener != null)
				{
					listener.onFileDeleted(theirs.key, theirs.path, deleted);
				}
			}
		}
	}

	static AudioCacheMap read(Context context, String filename) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		try(DataInputStream input = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
		{
			// A zero or negative count gives an empty map. A file that ends early throws
			// EOFException, which is an IOException.
			for(int count = input.readInt(); count > 0; count--)
			{
				CacheItem item = new CacheItem(input.readUTF());
				item.path = input.readUTF();
				item.inCache = input.readBoolean();
				// An unknown status name makes valueOf throw IllegalArgumentException. The catch
				// below turns it into an IOException, so callers handle a single failure type.
				item.status = CacheItem.Status.valueOf(input.readUTF());
				map.items.put(item.key, item);
			}
		}
		catch(IllegalArgumentException e)
		{
			throw new IOException(e);
		}
		return map;
	}

	void write(Context context, String filename) throws IOException
	{
		// Copying the items first keeps the count that is written equal to the number of items
		// that follow, even if the map changes during the write.
		List<CacheItem> snapshot = new ArrayList<>(items.values());
		try(DataOutputStream output = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
		{
			output.writeInt(snapshot.size());
			for(CacheItem item : snapshot)
			{
				output.writeUTF(item.key);
				output.writeUTF(item.path);
				output.writeBoolean(item.inCache);
				// The status is stored by its enum name, so renaming a Status constant makes older
				// files unreadable.
				output.writeUTF(item.status.name());
			}
		}
	}
}
