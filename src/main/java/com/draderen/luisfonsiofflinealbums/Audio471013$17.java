package com.draderen.luisfonsiofflinealbums;

/**
 * Track info callback: it closes dialog 3, fills the owner's track info fields from the item and
 * the result, then shows dialog 2.
 */
final class Audio471013$17 implements TrackInfoCallback
{
	final AudioItem item;
	final Audio471013 owner;
	
	Audio471013$17(Audio471013 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.resetTrackFields();
		
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoComment = "";
		owner.trackInfoPath = item.path;
		owner.saveTrackFields();

		// The ready flag is set before showDialog(2) so the dialog sees finished fields.
		owner.trackInfoReady = true;

		owner.updateTrackViews();
		owner.showDialog(2);
	}
}
