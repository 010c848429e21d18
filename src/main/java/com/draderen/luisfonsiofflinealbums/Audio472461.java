package com.draderen.luisfonsiofflinealbums;

import android.content.Intent;

/**
 * The screen of album 472461, with Audio472461_PlaylistManager as its PlaylistManager.
 */
public class Audio472461 extends AlbumActivity
{
	public Audio472461()
	{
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
		return new Audio472461$16(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item)
	{
		return new Audio472461$17(this, item);
	}

	@Override
	Runnable newTrackInfoRunnable(AudioItem item)
	{
		return new Audio472461$18(this, item);
	}

	@Override
	Runnable newTrackInfoFailure()
	{
		return new Audio472461$19(this);
	}
}
