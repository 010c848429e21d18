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
		outer.createTitleView();
		// Here refreshControls runs before trackInfoReady is set, unlike the TrackInfo callback.
		outer.refreshControls();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackFilename = item.filename;
		outer.updateSelectorDrawable();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
