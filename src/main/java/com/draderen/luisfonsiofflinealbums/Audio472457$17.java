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
		outer.createTitleView();
		outer.trackTitle = item.title;
		// With no track info, artist, album and genre are blanked, so values from a previous track
		// do not carry over.
		if(trackinfo != null)
		{
			outer.trackArtist = trackinfo.artist;
			outer.trackAlbum = trackinfo.album;
			outer.trackGenre = trackinfo.genre;
		} else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackFilename = item.filename;
		outer.updateSelectorDrawable();
		// The flag is set before refreshControls, so the refresh sees the info as ready.
		outer.trackInfoReady = true;
		outer.refreshControls();
		outer.showDialog(2);
	}
}
