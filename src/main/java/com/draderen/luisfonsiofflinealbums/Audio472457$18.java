package com.draderen.luisfonsiofflinealbums;

final class Audio472457$18 implements Runnable
{

	final Audio472457 outer;
	final AudioItem item;

	Audio472457$18(Audio472457 audio472457, AudioItem audioitem)
	{
		super();
		outer = audio472457;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackFields();
		// Here updateTrackViews runs before trackInfoReady is set, unlike the TrackInfo callback.
		outer.updateTrackViews();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoComment = "";
		outer.trackInfoPath = item.path;
		outer.saveTrackFields();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
