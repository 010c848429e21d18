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
        Audio472461.access$5300(outer);
        outer.infoTitle = item.title;
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else
        {
            // Without track info, the fields are cleared so values from an earlier item are not
            // shown.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audio472461.access$5100(outer);
        outer.infoDialogRequested = true;
        Audio472461.access$5500(outer);
        outer.showDialog(2);
    }
}
