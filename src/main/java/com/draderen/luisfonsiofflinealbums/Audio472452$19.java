package com.draderen.luisfonsiofflinealbums;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be read.
 */
final class Audio472452$19 implements Runnable
{
	final Audio472452 owner;
	
	Audio472452$19(Audio472452 audio)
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
