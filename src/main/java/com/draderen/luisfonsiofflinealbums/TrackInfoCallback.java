package com.draderen.luisfonsiofflinealbums;

/**
 * Told the track info that a TrackInfoTask read, or null when the file has no tag.
 */
interface TrackInfoCallback
{
	/**
	 * Called on the main thread, from onPostExecute.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
