package com.draderen.luisfonsiofflinealbums;

final class Audio472455$17 implements TrackInfoCallback {
    final Audio472455 audio;
    final AudioItem item;

    Audio472455$17(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 is shown, so the two never show at the same time.
        audio.removeDialog(3);
        audio.resetTrackFields();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoGenre = trackInfo.genre;
        } else {
            // With no track info, the fields are set empty so the dialog shows no values left from
            // an earlier item.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        audio.trackInfoComment = "";
        audio.trackInfoPath = item.path;
        audio.saveTrackFields();
        // The flag is set only after every info field is filled, so a reader never sees
        // half-filled info.
        audio.trackInfoReady = true;
        audio.updateTrackViews();
        audio.showDialog(2);
    }
}
