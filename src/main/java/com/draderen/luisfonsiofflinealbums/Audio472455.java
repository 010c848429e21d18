package com.draderen.luisfonsiofflinealbums;

import android.content.Intent;

/**
 * The screen of album 472455, with Audio472455_PlaylistManager as its PlaylistManager.
 */
public class Audio472455 extends AlbumActivity
{
	public Audio472455()
	{
		super("472455", Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getActionPrefix(),
				"com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.",
				R.string.album_472455_name, R.string.album_472455_description, R.string.album_472455_genre,
				R.string.album_472455_author, R.drawable.cover_472455, R.array.album_472455_files,
				R.array.album_472455_titles, R.array.album_472455_descriptions, R.array.album_472455_track_types);
	}

	@Override
	Intent newLoadIntent(String fileName)
	{
		return Audio472455_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	boolean isManagerLoading()
	{
		return Audio472455_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Playlist getManagerPlaylist()
	{
		return Audio472455_PlaylistManager.getSharedPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist)
	{
		Audio472455_PlaylistManager.setSharedPlaylist(playlist);
	}

	@Override
	DownloadListener.DownloadCallback newDownloadCallback(AudioItem item)
	{
		return new Audio472455$16(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item)
	{
		return new Audio472455$17(this, item);
	}

	@Override
	Runnable newTrackInfoRunnable(AudioItem item)
	{
		return new Audio472455$18(this, item);
	}

	@Override
	Runnable newTrackInfoFailure()
	{
		return new Audio472455$19(this);
	}
}
