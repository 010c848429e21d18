/*
 * Binds AlbumActivity to album 472455. The constructor passes its ids, prefixes and resources, and
 * the overrides send loading, busy checks and the shared playlist to Audio472455_PlaylistManager's
 * static methods. Nested callbacks carry download results into handleDownloadResult and keep some
 * error messages. The track info classes fill the trackInfo fields and show dialog 2, and here the
 * genre, rather than the year, is taken from the track's tags. They all write the activity's
 * package-private fields directly.
 */
package com.draderen.luisfonsiofflinealbums;

import android.content.Intent;
import android.widget.Toast;

/**
 * The screen of album 472455, with Audio472455_PlaylistManager as its PlaylistManager.
 */
public class Audio472455 extends AlbumActivity
{
	public Audio472455()
	{
		// The action prefix comes from the manager and the extra prefix is a fixed string; both
		// must match the names this manager uses.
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
	 * Tied to one track so that a finished download can set its path.
	 */
	static final class ItemDownloadCallback implements DownloadListener.DownloadCallback {
		final Audio472455 audio;
		final AudioItem item;

		ItemDownloadCallback(Audio472455 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onDownloadComplete(DownloadResult result) {
			audio.handleDownloadResult(item, result);
		}

		@Override
		public final void onDownloadStatus(String errorMessage, int errorCode) {
			// Only -3 and -1 keep their message, for handleDownloadResult to show if the download
			// does not succeed; other codes are ignored.
			switch (errorCode) {
				case -3:
				case -1:
					audio.downloadErrorMessage = errorMessage;
					break;
				default:
					break;
			}
		}
	}

	static final class ItemTrackInfoCallback implements TrackInfoCallback {
		final Audio472455 audio;
		final AudioItem item;

		ItemTrackInfoCallback(Audio472455 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Removing dialog 3 and resetting drops the old dialog 2, so showDialog(2) builds it
			// again from these fields.
			audio.removeDialog(3);
			audio.resetTrackFields();
			audio.trackInfoTitle = item.title;
			// Genre is read from the tags here, while year stays empty from the reset; a null
			// result leaves artist, album and genre empty.
			if (trackInfo != null) {
				audio.trackInfoArtist = trackInfo.artist;
				audio.trackInfoAlbum = trackInfo.album;
				audio.trackInfoGenre = trackInfo.genre;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoGenre = "";
			}
			audio.trackInfoComment = "";
			audio.trackInfoPath = item.path;
			// The state is saved and then marked ready, so onCreateDialog builds dialog 2 from
			// these values.
			audio.saveTrackFields();
			audio.trackInfoReady = true;
			audio.updateTrackViews();
			audio.showDialog(2);
		}
	}

	/**
	 * For a track that is not downloaded: its path is empty, so dialog 2 lists the title alone.
	 */
	static final class ItemTrackInfoRunnable implements Runnable {
		final Audio472455 audio;
		final AudioItem item;

		ItemTrackInfoRunnable(Audio472455 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			audio.resetTrackFields();
			audio.updateTrackViews();

			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoGenre = "";
			audio.trackInfoComment = "";
			audio.trackInfoPath = item.path;
			audio.saveTrackFields();
			audio.trackInfoReady = true;
			audio.showDialog(2);
		}
	}

	/**
	 * On a failed read, only the progress dialog goes and a toast appears; the fields are not
	 * touched.
	 */
	static final class TrackInfoFailure implements Runnable {
		final Audio472455 audio;

		TrackInfoFailure(Audio472455 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
