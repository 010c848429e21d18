package com.draderen.luisfonsiofflinealbums;

/**
 * Runnable that shows the info dialog with only the title and path, and with every tag field left
 * empty.
 */
final class Audio472461$18 implements Runnable
{

    final Audio472461 outer;
    final AudioItem item;

    Audio472461$18(Audio472461 audio472461, AudioItem audioitem)
    {
        outer = audio472461;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackFields();
        outer.updateTrackViews();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoComment = "";
        outer.trackInfoPath = item.path;
        outer.saveTrackFields();
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
