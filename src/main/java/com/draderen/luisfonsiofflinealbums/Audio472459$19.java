package com.draderen.luisfonsiofflinealbums;

import android.widget.Toast;

final class Audio472459$19 implements Runnable
{
	final Audio472459 activity;
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
		return;
	}
	
	Audio472459$19(Audio472459 activity)
	{
		this.activity = activity;
	}
}
