package com.draderen.luisfonsiofflinealbums;

/**
 * Download callback that passes the result back to its activity together with the item that was
 * requested.
 */
final class Audio472452$16 implements DownloadListener.DownloadCallback
{
	final AudioItem item;
	final Audio472452 owner;
	
	Audio472452$16(Audio472452 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		owner.handleDownloadResult(item, result);
	}

	@Override
	public final void onDownloadStatus(String message, int code)
	{
		switch(code)
		{
		// Only codes -3 and -1 keep their message as the download error; every other code is
		// ignored.
		case -3:
		case -1:
			owner.downloadErrorMessage = message;
			break;
		default:
			break;
		}
	}
}
