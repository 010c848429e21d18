package com.draderen.luisfonsiofflinealbums;

import android.content.Intent;

/**
 * The screen of album 472457, with Audio472457_PlaylistManager as its PlaylistManager.
 */
public class Audio472457 extends AlbumActivity
{
	public Audio472457()
	{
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
		return new Audio472457$16(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item)
	{
		return new Audio472457$17(this, item);
	}

	@Override
	Runnable newTrackInfoRunnable(AudioItem item)
	{
		return new Audio472457$18(this, item);
	}

	@Override
	Runnable newTrackInfoFailure()
	{
		return new Audio472457$19(this);
	}
}
