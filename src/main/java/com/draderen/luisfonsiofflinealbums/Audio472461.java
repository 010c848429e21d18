/*
 * Binds the shared album screen in AlbumActivity to one album and to Audio472461_PlaylistManager,
 * in the same way as the other album screens. The constructor passes the album id, the manager
 * class and its action prefix, an extra-name prefix, and the resource ids of the album's texts,
 * cover and track arrays. The overrides hand loading and the current playlist to the manager's
 * static methods. The nested callbacks write download errors and track details into the activity's
 * fields before asking it to update its dialogs and views. Here the third track detail is the
 * year.
 */
package com.draderen.luisfonsiofflinealbums;

import android.content.Intent;
import android.widget.Toast;

/**
 * The screen of album 472461, with Audio472461_PlaylistManager as its PlaylistManager.
 */
public class Audio472461 extends AlbumActivity
{
	public Audio472461()
	{
		// The extra prefix is a literal, separate from the action prefix that comes from the
		// manager.
		super("472461", Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getActionPrefix(),
				"com.samplemaker.luisfonsiofflinealbums.PlaylistManager.extra.",
				R.string.album_472461_name, R.string.album_472461_description, R.string.album_472461_genre,
				R.string.album_472461_author, R.drawable.cover_472461, R.array.album_472461_files,
				R.array.album_472461_titles, R.array.album_472461_descriptions, R.array.album_472461_track_types);
	}

	@Override
	Intent newLoadIntent(String fileName)
	{
		return Audio472461_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	boolean isManagerLoading()
	{
		// The answer is true while the manager is either loading or expanding a playlist for this
		// context.
		return Audio472461_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Playlist getManagerPlaylist()
	{
		return Audio472461_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist)
	{
		Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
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
	 * Made per item by newDownloadCallback. It passes the item with each result and keeps error
	 * messages on the activity.
	 */
	static final class ItemDownloadCallback implements DownloadListener.DownloadCallback
	{

		final Audio472461 outer;
		final AudioItem item;

		ItemDownloadCallback(Audio472461 audio, AudioItem audioItem)
		{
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
			// DownloadListener uses -3 for no connection, -1 for a download error message and -2
			// for a cancel. A cancel's message is therefore dropped, and downloadErrorMessage
			// keeps its earlier value.
			if(code != -3 && code != -1)
			{
				return;
			} else
			{
				outer.downloadErrorMessage = message;
				return;
			}
		}
	}

	/**
	 * Fills the activity's track fields from fetched info. A null TrackInfo gives a blank artist,
	 * album and year, and dialog 2 is still shown.
	 */
	static final class ItemTrackInfoCallback implements TrackInfoCallback
	{

		final Audio472461 outer;
		final AudioItem item;

		ItemTrackInfoCallback(Audio472461 audio, AudioItem audioItem)
		{
			outer = audio;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			outer.removeDialog(3);
			// The reset runs first, so no field from an earlier track is carried over. The title
			// and path always come from the item.
			outer.resetTrackFields();
			outer.trackInfoTitle = item.title;
			if(trackInfo != null)
			{
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
			} else
			{
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoComment = "";
			outer.trackInfoPath = item.path;
			// The fields are saved and marked ready before the views are refreshed and the dialog
			// is shown.
			outer.saveTrackFields();
			outer.trackInfoReady = true;
			outer.updateTrackViews();
			outer.showDialog(2);
		}
	}

	/**
	 * Gives the same blank-detail result as a null TrackInfo. Here, however, the views are
	 * refreshed right after the reset, before the title and path are stored.
	 */
	static final class ItemTrackInfoRunnable implements Runnable
	{

		final Audio472461 outer;
		final AudioItem item;

		ItemTrackInfoRunnable(Audio472461 audio, AudioItem audioItem)
		{
			outer = audio;
			item = audioItem;
		}

		@Override
		public final void run()
		{
			outer.removeDialog(3);
			outer.resetTrackFields();
			outer.updateTrackViews();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoComment = "";
			outer.trackInfoPath = item.path;
			outer.saveTrackFields();
			outer.trackInfoReady = true;
			outer.showDialog(2);
		}
	}

	/**
	 * Leaves the track fields and trackInfoReady as they are. It only removes dialog 3 and shows a
	 * long toast.
	 */
	static final class TrackInfoFailure implements Runnable
	{

		final Audio472461 outer;

		TrackInfoFailure(Audio472461 audio)
		{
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
