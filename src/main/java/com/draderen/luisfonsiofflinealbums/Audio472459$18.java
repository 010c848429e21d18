package com.draderen.luisfonsiofflinealbums;

final class Audio472459$18 implements Runnable
{
	final Audio472459 activity;
	final AudioItem item;
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.resetTrackFields();
		this.activity.updateTrackViews();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoGenre = "";
		this.activity.trackInfoComment = "";
		this.activity.trackInfoPath = this.item.path;
		this.activity.saveTrackFields();
		this.activity.trackInfoReady = true;
		this.activity.showDialog(2);
		return;
	}
	
	Audio472459$18(Audio472459 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
