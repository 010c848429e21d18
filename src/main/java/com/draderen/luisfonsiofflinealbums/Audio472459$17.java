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
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoGenre = trackInfo.genre;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoGenre = "";
		}
		this.activity.trackInfoComment = "";
		this.activity.trackInfoPath = this.item.path;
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
