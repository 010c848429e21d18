package com.draderen.luisfonsiofflinealbums;

import android.content.Intent;

/**
 * The screen of album 472452, with Audio472452_PlaylistManager as its PlaylistManager.
 */
public class Audio472452 extends AlbumActivity
{
	public Audio472452()
	{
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
		return new Audio472452$16(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item)
	{
		return new Audio472452$17(this, item);
	}

	@Override
	Runnable newTrackInfoRunnable(AudioItem item)
	{
		return new Audio472452$18(this, item);
	}

	@Override
	Runnable newTrackInfoFailure()
	{
		return new Audio472452$19(this);
	}
}
