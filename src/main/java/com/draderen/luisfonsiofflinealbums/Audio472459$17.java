package com.draderen.luisfonsiofflinealbums;

final class Audio472459$17 implements TrackInfoCallback
{
	final Audio472459 activity;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.removeDialog(3);
		this.activity.resetTrackFields();
		this.activity.trackTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackArtist = trackInfo.artist;
			this.activity.trackAlbum = trackInfo.album;
			this.activity.trackGenre = trackInfo.genre;
		} else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackGenre = "";
		}
		this.activity.trackComment = "";
		this.activity.trackPath = this.item.path;
		// Fields are saved and the ready flag is set before the views refresh and dialog 2 opens,
		// so the dialog sees complete data.
		this.activity.saveTrackFields();
		this.activity.trackInfoReady = true;
		this.activity.updateTrackViews();
		this.activity.showDialog(2);
		return;
	}
	
	Audio472459$17(Audio472459 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
