package com.draderen.luisfonsiofflinealbums;

import android.content.Intent;

/**
 * The screen of album 472459, with Audio472459_PlaylistManager as its PlaylistManager.
 */
public class Audio472459 extends AlbumActivity
{
	public Audio472459()
	{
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
		return new Audio472459$16(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item)
	{
		return new Audio472459$17(this, item);
	}

	@Override
	Runnable newTrackInfoRunnable(AudioItem item)
	{
		return new Audio472459$18(this, item);
	}

	@Override
	Runnable newTrackInfoFailure()
	{
		return new Audio472459$19(this);
	}
}
