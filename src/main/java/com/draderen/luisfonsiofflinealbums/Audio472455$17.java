package com.draderen.luisfonsiofflinealbums;

final class Audio472455$17 implements TrackInfoCallback {
    final Audio472455 audio;
    final AudioItem item;

    Audio472455$17(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 is shown, so the two never show at the same time.
        audio.removeDialog(3);
        Audio472455.access$5300(audio);
        audio.itemTitle = item.title;
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else {
            // With no track info, the fields are set empty so the dialog shows no values left from
            // an earlier item.
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoExtra = "";
        audio.itemPath = item.path;
        Audio472455.access$5100(audio);
        // The flag is set only after every info field is filled, so a reader never sees
        // half-filled info.
        audio.infoLoaded = true;
        Audio472455.access$5500(audio);
        audio.showDialog(2);
    }
}
