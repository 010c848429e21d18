package com.draderen.luisfonsiofflinealbums;

/**
 * Runnable that shows dialog 2 with only the item's title and path, and empty artist, album, year
 * and comment.
 */
final class Audio471013$18 implements Runnable
{
	final AudioItem item;
	final Audio471013 owner;
	
	Audio471013$18(Audio471013 audio, AudioItem audioItem)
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
