package com.draderen.luisfonsiofflinealbums;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: its id, name, the four fields that describe it (coverImage is a drawable's
 * name) and its tracks.
 */
public class Playlist
{
	/**
	 * Final and never null once set: the constructor is the only writer.
	 */
	final String id;
	final String name;
	String description = "";
	String genre = "";
	String author = "";
	String coverImage = "";
	final List<AudioItem> items = new ArrayList<>();

	Playlist(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	/**
	 * Reads a playlist from a file in the app's private files, or writes one there. The file
	 * starts with the time it was saved; open reads that into timestamp and readPlaylist the rest.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** Set to CANCELLED by another thread to stop a running read. */
		volatile LoadState state = LoadState.PENDING;
		long timestamp;

		private final Playlist playlist;
		private String fileName;

		PlaylistLoader()
		{
			this(null);
		}

		PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		boolean isPending()
		{
			return state == LoadState.PENDING;
		}

		boolean isRunning()
		{
			return state == LoadState.RUNNING;
		}

		boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		boolean hasFailed()
		{
			return state == LoadState.FAILED;
		}

		/** Reads the file's save time; a missing file throws FileNotFoundException. */
		void open(Context context, String fileName) throws IOException
		{
			start();
			this.fileName = fileName;
			// Only the first 8 bytes are read. A file shorter than that throws EOFException and
			// the loader is left FAILED.
			try(DataInputStream input = new DataInputStream(context.openFileInput(fileName)))
			{
				timestamp = input.readLong();
			}
			catch(IOException e)
			{
				state = LoadState.FAILED;
				throw e;
			}
		}

		/** Reads the playlist of the file that open read; returns null when the read was cancelled. */
		Playlist readPlaylist(Context context) throws IOException
		{
			try(DataInputStream input = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName))))
			{
				// Skips the save time, which open already read into timestamp. The fields after it
				// must be read in exactly the order save writes them.
				input.readLong();
				Playlist result = new Playlist(input.readUTF(), input.readUTF());
				result.description = input.readUTF();
				result.genre = input.readUTF();
				result.author = input.readUTF();
				result.coverImage = input.readUTF();
				// A count of zero or less reads no tracks. Cancelling is checked before each
				// track, so a cancelled read stops between tracks and returns null.
				for(int count = input.readInt(); count > 0; count--)
				{
					if(isCancelled())
					{
						return null;
					}
					// Same order as save writes each track: file, title, description, type, then
					// path.
					AudioItem item = new AudioItem(input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF());
					item.path = input.readUTF();
					result.items.add(item);
				}
				// Only a running read becomes DONE. A cancel that lands after the last track keeps
				// CANCELLED, even though the playlist is returned.
				if(isRunning())
				{
					state = LoadState.DONE;
				}
				return result;
			}
			catch(IOException e)
			{
				state = LoadState.FAILED;
				throw e;
			}
		}

		/** Writes the playlist given to the constructor, with the current time first. */
		void save(Context context, String fileName) throws IOException
		{
			start();
			// MODE_PRIVATE replaces any earlier file of that name.
			try(DataOutputStream output = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))))
			{
				output.writeLong(System.currentTimeMillis());
				// A string longer than writeUTF's 65535-byte limit throws UTFDataFormatException,
				// and the loader is left FAILED.
				writeStrings(output, playlist.id, playlist.name, playlist.description, playlist.genre, playlist.author, playlist.coverImage);
				output.writeInt(playlist.items.size());
				for(AudioItem item : playlist.items)
				{
					writeStrings(output, item.file, item.title, item.description, item.type, item.path);
				}
				// Set before the stream is closed. If the final flush on close throws, the catch
				// turns this into FAILED.
				state = LoadState.DONE;
			}
			catch(IOException e)
			{
				state = LoadState.FAILED;
				throw e;
			}
		}

		/** Moves a pending loader to running; a loader cancelled before it starts stays cancelled. */
		private void start()
		{
			// Only PENDING moves. A loader reused after DONE or FAILED keeps that state, so a
			// later read never marks it DONE.
			if(isPending())
			{
				state = LoadState.RUNNING;
			}
		}

		private static void writeStrings(DataOutputStream output, String... values) throws IOException
		{
			for(String value : values)
			{
				// A null is written as "", so a saved and read playlist has "" where it had null.
				output.writeUTF(value != null ? value : "");
			}
		}
	}

	/**
	 * Makes a new playlist with the given id, name and copied fields, and one track for each entry
	 * of the four parallel arrays given to expand.
	 */
	public static class PlaylistExpander
	{
		String description;
		String genre;
		String author;
		String coverImage;

		private final Playlist playlist;
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

		PlaylistExpander(String id, String name)
		{
			playlist = new Playlist(id, name);
		}

		boolean isPending()
		{
			return state == PlaylistLoader.LoadState.PENDING;
		}

		boolean isRunning()
		{
			return state == PlaylistLoader.LoadState.RUNNING;
		}

		boolean isCancelled()
		{
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		void cancel()
		{
			state = PlaylistLoader.LoadState.CANCELLED;
		}

		/** Adds the tracks; stops at the first entry it finds cancelled. */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// Each call appends to the same playlist, so calling twice adds the tracks twice.
			if(isPending())
			{
				state = PlaylistLoader.LoadState.RUNNING;
			}
			// The other three arrays must be at least as long as files, or this throws
			// ArrayIndexOutOfBoundsException.
			for(int i = 0; i < files.length; i++)
			{
				if(isCancelled())
				{
					return this;
				}
				playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if(isRunning())
			{
				state = PlaylistLoader.LoadState.DONE;
			}
			return this;
		}

		Playlist build()
		{
			// Copies the fields even after a cancelled expand, which leaves only the tracks added
			// so far. Null fields stay null here.
			playlist.description = description;
			playlist.genre = genre;
			playlist.author = author;
			playlist.coverImage = coverImage;
			return playlist;
		}
	}
}
