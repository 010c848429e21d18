package com.draderen.luisfonsiofflinealbums;

final class Audio472459$16 implements DownloadListener.DownloadCallback
{
	final Audio472459 activity;
	final AudioItem item;
	
	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		this.activity.handleDownloadResult(this.item, result);
		return;
	}
	
	/**
	 * Only codes -3 and -1 keep the message; every other status code is ignored.
	 */
	@Override
	public final void onDownloadStatus(String filename, int i)
	{
		if (i != -3 && i != -1) {
			return;
		}
		this.activity.downloadErrorMessage = filename;
	}
	
	Audio472459$16(Audio472459 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
