package com.draderen.luisfonsiofflinealbums;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be read.
 */
final class Audio471013$19 implements Runnable
{
	final Audio471013 owner;
	
	Audio471013$19(Audio471013 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
