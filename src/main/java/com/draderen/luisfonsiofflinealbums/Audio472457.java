/*
 * Binds AlbumActivity to album 472457. The constructor passes its ids, prefixes and resources, and
 * the overrides route loading, busy checks and the current playlist to
 * Audio472457_PlaylistManager's static methods. Nested callbacks hold the activity as outer, and
 * most also hold a track, to pass results back to it. Download results go to handleDownloadResult
 * and selected error messages to downloadErrorMessage. The track info classes fill the trackInfo
 * fields, taking genre rather than year from the tags, and show dialog 2, while the failure
 * runnable just drops the progress dialog.
 */
package com.draderen.luisfonsiofflinealbums;

import android.content.Intent;
import android.widget.Toast;

/**
 * The screen of album 472457, with Audio472457_PlaylistManager as its PlaylistManager.
 */
public class Audio472457 extends AlbumActivity
{
	public Audio472457()
	{
		// The action prefix comes from the manager and the extra prefix is a fixed string;
		// AlbumActivity builds names from both, so they must match what this manager sends and
		// reads.
		super("472457", Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getActionPrefix(),
				"com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.",
				R.string.album_472457_name, R.string.album_472457_description, R.string.album_472457_genre,
				R.string.album_472457_author, R.drawable.cover_472457, R.array.album_472457_files,
				R.array.album_472457_titles, R.array.album_472457_descriptions, R.array.album_472457_track_types);
	}

	@Override
	Intent newLoadIntent(String fileName)
	{
		return Audio472457_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	boolean isManagerLoading()
	{
		return Audio472457_PlaylistManager.isLoading(this);
	}

	@Override
	Playlist getManagerPlaylist()
	{
		return Audio472457_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist)
	{
		Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	DownloadListener.DownloadCallback newDownloadCallback(AudioItem item)
	{
		return new ItemDownloadCallback(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item)
	{
		return new ItemTrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackInfoRunnable(AudioItem item)
	{
		return new ItemTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoFailure()
	{
		return new TrackInfoFailure(this);
	}

	/**
	 * Holds one track, so that handleDownloadResult can set the path of the track that finished.
	 */
	static final class ItemDownloadCallback implements DownloadListener.DownloadCallback
	{

		final Audio472457 outer;
		final AudioItem item;

		ItemDownloadCallback(Audio472457 audio, AudioItem audioItem)
		{
			super();
			outer = audio;
			item = audioItem;
		}

		@Override
		public final void onDownloadComplete(DownloadResult result)
		{
			outer.handleDownloadResult(item, result);
		}

		@Override
		public final void onDownloadStatus(String message, int code)
		{
			// Only the error codes -3 and -1 keep their message.
			if(code == -3 || code == -1)
			{
				// handleDownloadResult shows this message once as a toast if the download does not
				// end DOWNLOADED, then clears it.
				outer.downloadErrorMessage = message;
			}
		}
	}

	static final class ItemTrackInfoCallback implements TrackInfoCallback
	{

		final Audio472457 outer;
		final AudioItem item;

		ItemTrackInfoCallback(Audio472457 audio, AudioItem audioItem)
		{
			super();
			outer = audio;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			// Resetting after removing dialog 3 also removes dialog 2, so showDialog(2) below
			// builds it from the new fields.
			outer.removeDialog(3);
			outer.resetTrackFields();
			outer.trackInfoTitle = item.title;
			// Genre comes from the tags while year stays empty from the reset; a null result
			// leaves artist, album and genre empty.
			if(trackInfo != null)
			{
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoGenre = trackInfo.genre;
			} else
			{
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoGenre = "";
			}
			outer.trackInfoComment = "";
			outer.trackInfoPath = item.path;
			// The saved state takes the new fields, so a recreate restores this info in onCreate.
			outer.saveTrackFields();
			// The flag is set before updateTrackViews, so the refresh sees the info as ready.
			outer.trackInfoReady = true;
			outer.updateTrackViews();
			outer.showDialog(2);
		}
	}

	/**
	 * For a track with an empty path: no tags are read, so dialog 2 shows the title alone.
	 */
	static final class ItemTrackInfoRunnable implements Runnable
	{

		final Audio472457 outer;
		final AudioItem item;

		ItemTrackInfoRunnable(Audio472457 audio, AudioItem audioItem)
		{
			super();
			outer = audio;
			item = audioItem;
		}

		@Override
		public final void run()
		{
			outer.removeDialog(3);
			outer.resetTrackFields();
			// Here updateTrackViews runs before trackInfoReady is set, unlike the TrackInfo callback.
			outer.updateTrackViews();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
			outer.trackInfoComment = "";
			outer.trackInfoPath = item.path;
			outer.saveTrackFields();
			outer.trackInfoReady = true;
			outer.showDialog(2);
		}
	}

	/**
	 * Called when the track info cannot be read: it drops the progress dialog and shows a toast,
	 * leaving the fields unchanged.
	 */
	static final class TrackInfoFailure implements Runnable
	{

		final Audio472457 outer;

		TrackInfoFailure(Audio472457 audio)
		{
			super();
			outer = audio;
		}

		@Override
		public final void run()
		{
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
