package com.draderen.luisfonsiofflinealbums;

/**
 * Called with the item's track info. It closes dialog 3 and fills the info fields before showing
 * dialog 2.
 */
final class Audio472461$17 implements TrackInfoCallback
{

    final Audio472461 outer;
    final AudioItem item;

    Audio472461$17(Audio472461 audio472461, AudioItem audioitem)
    {
        outer = audio472461;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.resetTrackFields();
        outer.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            // Without track info, the fields are cleared so values from an earlier item are not
            // shown.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoPath = item.path;
        outer.saveTrackFields();
        outer.trackInfoReady = true;
        outer.updateTrackViews();
        outer.showDialog(2);
    }
}
