package com.draderen.luisfonsiofflinealbums;

/**
 * Download callback that passes the result back to its activity together with the item that was
 * requested.
 */
final class Audio471013$16 implements DownloadListener.DownloadCallback
{
	final AudioItem item;
	final Audio471013 owner;
	
	Audio471013$16(Audio471013 audio, AudioItem audioItem)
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
