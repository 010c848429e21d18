package com.draderen.luisfonsiofflinealbums;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be read.
 */
final class Audio472461$19 implements Runnable
{

    final Audio472461 outer;

    Audio472461$19(Audio472461 audio472461)
    {
        outer = audio472461;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
