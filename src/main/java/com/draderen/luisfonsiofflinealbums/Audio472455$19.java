package com.draderen.luisfonsiofflinealbums;

import android.widget.Toast;

final class Audio472455$19 implements Runnable {
    final Audio472455 audio;

    Audio472455$19(Audio472455 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // On failure the progress dialog is closed and the user gets only a toast, without the
        // info dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
