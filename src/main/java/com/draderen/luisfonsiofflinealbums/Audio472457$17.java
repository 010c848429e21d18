package com.draderen.luisfonsiofflinealbums;

final class Audio472457$17 implements TrackInfoCallback
{

	final Audio472457 outer;
	final AudioItem item;

	Audio472457$17(Audio472457 audio472457, AudioItem audioitem)
	{
		super();
		outer = audio472457;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
		outer.removeDialog(3);
		outer.resetTrackFields();
		outer.trackInfoTitle = item.title;
		// With no track info, artist, album and genre are blanked, so values from a previous track
		// do not carry over.
		if(trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoGenre = trackinfo.genre;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		outer.trackInfoComment = "";
		outer.trackInfoPath = item.path;
		outer.saveTrackFields();
		// The flag is set before updateTrackViews, so the refresh sees the info as ready.
		outer.trackInfoReady = true;
		outer.updateTrackViews();
		outer.showDialog(2);
	}
}
