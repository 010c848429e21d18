/*
 * Binds AlbumActivity to album 472452. The constructor passes its ids, prefixes and resources, and
 * the overrides route loading, busy checks and the current playlist to
 * Audio472452_PlaylistManager's static methods. Nested classes carry results back into the
 * activity: a download callback passes results to handleDownloadResult and keeps some error
 * messages, while the track info callback and runnable fill the trackInfo fields and show dialog
 * 2. A failure runnable only clears the progress dialog. They all write the activity's
 * package-private fields directly.
 */
package com.draderen.luisfonsiofflinealbums;

import android.content.Intent;
import android.widget.Toast;

/**
 * The screen of album 472452, with Audio472452_PlaylistManager as its PlaylistManager.
 */
public class Audio472452 extends AlbumActivity
{
	public Audio472452()
	{
		// The action prefix comes from getPackagePrefix and the extra prefix is fixed;
		// AlbumActivity concatenates names onto both, so they must match what this manager sends
		// and reads.
		super("472452", Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getPackagePrefix(),
				"com.devsample.luisfonsiofflinealbums.PlaylistManager.extra.",
				R.string.album_472452_name, R.string.album_472452_description, R.string.album_472452_genre,
				R.string.album_472452_author, R.drawable.cover_472452, R.array.album_472452_files,
				R.array.album_472452_titles, R.array.album_472452_descriptions, R.array.album_472452_track_types);
	}

	@Override
	Intent newLoadIntent(String fileName)
	{
		return Audio472452_PlaylistManager.newLoadIntent(this, fileName);
	}

	@Override
	boolean isManagerLoading()
	{
		return Audio472452_PlaylistManager.isLoading(this);
	}

	@Override
	Playlist getManagerPlaylist()
	{
		return Audio472452_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist)
	{
		Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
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
	 * One instance per download request; it holds the track so a finished download can set that
	 * track's path.
	 */
	static final class ItemDownloadCallback implements DownloadListener.DownloadCallback
	{
		final AudioItem item;
		final Audio472452 owner;

		ItemDownloadCallback(Audio472452 audio, AudioItem audioItem)
		{
			owner = audio;
			item = audioItem;
		}

		@Override
		public final void onDownloadComplete(DownloadResult result)
		{
			owner.handleDownloadResult(item, result);
		}

		@Override
		public final void onDownloadStatus(String message, int code)
		{
			// Codes -3 and -1 store their message for handleDownloadResult to show if the download
			// fails; every other code is dropped.
			switch(code)
			{
			case -3:
			case -1:
				owner.downloadErrorMessage = message;
				break;
			default:
				break;
			}
		}
	}

	static final class ItemTrackInfoCallback implements TrackInfoCallback
	{
		final AudioItem item;
		final Audio472452 owner;

		ItemTrackInfoCallback(Audio472452 audio, AudioItem audioItem)
		{
			owner = audio;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			// The progress dialog is removed, then the reset clears the fields and the built
			// dialog 2, so the new text is used.
			owner.removeDialog(3);
			owner.resetTrackFields();

			owner.trackInfoTitle = item.title;
			// A null TrackInfo still shows the dialog, with artist, album and year empty; genre
			// keeps its empty value from the reset.
			if(trackInfo != null)
			{
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			}
			else
			{
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoComment = "";
			owner.trackInfoPath = item.path;
			// The saved state gets the new fields before they are marked ready for onCreateDialog.
			owner.saveTrackFields();

			owner.trackInfoReady = true;

			owner.updateTrackViews();
			owner.showDialog(2);
		}
	}

	/**
	 * For a track with no path, so no tags are read; dialog 2 shows just the title, because the
	 * empty path is skipped.
	 */
	static final class ItemTrackInfoRunnable implements Runnable
	{
		final AudioItem item;
		final Audio472452 owner;

		ItemTrackInfoRunnable(Audio472452 audio, AudioItem audioItem)
		{
			owner = audio;
			item = audioItem;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(3);
			owner.resetTrackFields();

			owner.updateTrackViews();

			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoComment = "";
			owner.trackInfoPath = item.path;
			owner.saveTrackFields();

			owner.trackInfoReady = true;

			owner.showDialog(2);
		}
	}

	/**
	 * Reached when TrackInfoTask fails: the progress dialog is removed and a toast shown, and the
	 * fields stay as they were.
	 */
	static final class TrackInfoFailure implements Runnable
	{
		final Audio472452 owner;

		TrackInfoFailure(Audio472452 audio)
		{
			owner = audio;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(3);

			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
