/*
 * Binds the shared album screen in AlbumActivity to one album and to Audio472459_PlaylistManager.
 * The constructor hands the superclass everything album-specific: the album id, the manager class
 * with its action prefix, an extra-name prefix, and the resource ids of the album's texts, cover
 * and per-track arrays. The overrides forward loading, the loading check and the current playlist
 * to the manager's static methods. The nested classes are the callbacks that the superclass gets
 * through the factory methods. Each keeps this activity, and usually the item, writes its outcome
 * into the activity's fields and then drives the activity's dialogs and views.
 */
package com.draderen.luisfonsiofflinealbums;

import android.content.Intent;
import android.widget.Toast;

/**
 * The screen of album 472459, with Audio472459_PlaylistManager as its PlaylistManager.
 */
public class Audio472459 extends AlbumActivity
{
	public Audio472459()
	{
		// The action prefix is taken from the manager class, while the extra prefix is given as a
		// literal, so the two are kept in step by hand.
		super("472459", Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getActionPrefix(),
				"com.sampledev.luisfonsiofflinealbums.PlaylistManager.extra.",
				R.string.album_472459_name, R.string.album_472459_description, R.string.album_472459_genre,
				R.string.album_472459_author, R.drawable.cover_472459, R.array.album_472459_files,
				R.array.album_472459_titles, R.array.album_472459_descriptions, R.array.album_472459_track_types);
	}

	@Override
	Intent newLoadIntent(String fileName)
	{
		return Audio472459_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	boolean isManagerLoading()
	{
		// This activity is the context the manager checks with; the answer is true while a
		// playlist is either loading or expanding.
		return Audio472459_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Playlist getManagerPlaylist()
	{
		return Audio472459_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist)
	{
		Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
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
	 * Made per item by newDownloadCallback. A finished download goes to the activity's
	 * handleDownloadResult, and an error message is left in the activity's downloadErrorMessage
	 * field.
	 */
	static final class ItemDownloadCallback implements DownloadListener.DownloadCallback
	{
		final Audio472459 activity;
		final AudioItem item;

		@Override
		public final void onDownloadComplete(DownloadResult result)
		{
			// The item is passed along with the result, so the activity knows which track the
			// result belongs to.
			this.activity.handleDownloadResult(this.item, result);
			return;
		}

		/**
		 * Only codes -3 and -1 keep the message; every other status code is ignored.
		 */
		@Override
		public final void onDownloadStatus(String message, int code)
		{
			// DownloadListener sends -3 with its no-connection text, -1 with the download's own
			// error message and -2 for a cancel. A cancel therefore leaves any earlier message in
			// place.
			if (code != -3 && code != -1) {
				return;
			}
			this.activity.downloadErrorMessage = message;
		}

		ItemDownloadCallback(Audio472459 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
	}

	/**
	 * Handles fetched track info. Even with a null TrackInfo it fills the fields and shows dialog
	 * 2, with artist, album and genre left blank.
	 */
	static final class ItemTrackInfoCallback implements TrackInfoCallback
	{
		final Audio472459 activity;
		final AudioItem item;

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			this.activity.removeDialog(3);
			// The reset comes first, so nothing from an earlier track survives. The title and path
			// always come from the item, and the comment is always cleared.
			this.activity.resetTrackFields();
			this.activity.trackInfoTitle = this.item.title;
			if (trackInfo != null) {
				this.activity.trackInfoArtist = trackInfo.artist;
				this.activity.trackInfoAlbum = trackInfo.album;
				this.activity.trackInfoGenre = trackInfo.genre;
			} else {
				this.activity.trackInfoArtist = "";
				this.activity.trackInfoAlbum = "";
				this.activity.trackInfoGenre = "";
			}
			this.activity.trackInfoComment = "";
			this.activity.trackInfoPath = this.item.path;
			// Saving and setting trackInfoReady happen before updateTrackViews and showDialog, so
			// both run with the full set of fields already in place.
			this.activity.saveTrackFields();
			this.activity.trackInfoReady = true;
			this.activity.updateTrackViews();
			this.activity.showDialog(2);
			return;
		}

		ItemTrackInfoCallback(Audio472459 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
	}

	/**
	 * Gives the same result as onTrackInfo with a null TrackInfo. The difference is that
	 * updateTrackViews runs straight after the reset, before the item's title and path are stored.
	 */
	static final class ItemTrackInfoRunnable implements Runnable
	{
		final Audio472459 activity;
		final AudioItem item;

		@Override
		public final void run()
		{
			this.activity.removeDialog(3);
			this.activity.resetTrackFields();
			this.activity.updateTrackViews();
			this.activity.trackInfoTitle = this.item.title;
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoGenre = "";
			this.activity.trackInfoComment = "";
			this.activity.trackInfoPath = this.item.path;
			this.activity.saveTrackFields();
			this.activity.trackInfoReady = true;
			this.activity.showDialog(2);
			return;
		}

		ItemTrackInfoRunnable(Audio472459 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
	}

	/**
	 * On failure, dialog 3 is removed and a long toast is shown. No track field is touched, and
	 * trackInfoReady keeps whatever value it had.
	 */
	static final class TrackInfoFailure implements Runnable
	{
		final Audio472459 activity;

		@Override
		public final void run()
		{
			this.activity.removeDialog(3);
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			return;
		}

		TrackInfoFailure(Audio472459 activity)
		{
			this.activity = activity;
		}
	}
}
