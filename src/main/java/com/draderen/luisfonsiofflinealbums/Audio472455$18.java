package com.draderen.luisfonsiofflinealbums;

final class Audio472455$18 implements Runnable {
    final Audio472455 audio;
    final AudioItem item;

    Audio472455$18(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This runs when no track info is available; it shows the same dialog with empty fields.
        audio.removeDialog(3);
        audio.resetTrackFields();
        audio.updateTrackViews();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoComment = "";
        audio.trackInfoPath = item.path;
        audio.saveTrackFields();
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
