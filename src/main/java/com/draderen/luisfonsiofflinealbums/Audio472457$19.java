package com.draderen.luisfonsiofflinealbums;

import android.widget.Toast;

final class Audio472457$19 implements Runnable
{

	final Audio472457 outer;

	Audio472457$19(Audio472457 audio472457)
	{
		super();
		outer = audio472457;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
