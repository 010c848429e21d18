package com.draderen.luisfonsiofflinealbums;

import android.content.Intent;

/**
 * The screen of album 471013, with Audio471013_PlaylistManager as its PlaylistManager.
 */
public class Audio471013 extends AlbumActivity
{
	public Audio471013()
	{
		super("471013", Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getActionPrefix(),
				"com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.",
				R.string.album_471013_name, R.string.album_471013_description, R.string.album_471013_genre,
				R.string.album_471013_author, R.drawable.cover_471013, R.array.album_471013_files,
				R.array.album_471013_titles, R.array.album_471013_descriptions, R.array.album_471013_track_types);
	}

	@Override
	Intent newLoadIntent(String fileName)
	{
		return Audio471013_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	boolean isManagerLoading()
	{
		return Audio471013_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Playlist getManagerPlaylist()
	{
		return Audio471013_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist)
	{
		Audio471013_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	DownloadListener.DownloadCallback newDownloadCallback(AudioItem item)
	{
		return new Audio471013$16(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item)
	{
		return new Audio471013$17(this, item);
	}

	@Override
	Runnable newTrackInfoRunnable(AudioItem item)
	{
		return new Audio471013$18(this, item);
	}

	@Override
	Runnable newTrackInfoFailure()
	{
		return new Audio471013$19(this);
	}
}
