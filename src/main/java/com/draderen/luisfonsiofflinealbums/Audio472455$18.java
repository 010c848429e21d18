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
        Audio472455.access$5300(audio);
        Audio472455.access$5500(audio);

        audio.itemTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoExtra = "";
        audio.itemPath = item.path;
        Audio472455.access$5100(audio);
        audio.infoLoaded = true;
        audio.showDialog(2);
    }
}
