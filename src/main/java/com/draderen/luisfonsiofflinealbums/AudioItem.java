package com.draderen.luisfonsiofflinealbums;

/**
 * One track of a playlist. The file is its URL, which is also its key in the download cache; the
 * path is the downloaded local file, or empty while it is not downloaded.
 */
public class AudioItem
{
	final String file;
	final String title;
	final String description;
	final String type;
	/**
	 * Empty until the track is downloaded; empty means there is no local file.
	 */
	String path = "";

	AudioItem(String file, String title, String description, String type)
	{
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
