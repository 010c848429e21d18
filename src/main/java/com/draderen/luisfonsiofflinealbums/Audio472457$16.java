package com.draderen.luisfonsiofflinealbums;

final class Audio472457$16 implements DownloadListener.DownloadCallback
{

	final Audio472457 outer;
	final AudioItem item;

	Audio472457$16(Audio472457 audio472457, AudioItem audioitem)
	{
		super();
		outer = audio472457;
		item = audioitem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult downloadresult)
	{
		outer.handleDownloadResult(item, downloadresult);
	}

	@Override
	public final void onDownloadStatus(String s, int i)
	{
		// Only the error codes -3 and -1 keep their message.
		if(i == -3 || i == -1)
		{
			outer.downloadErrorMessage = s;
		}
	}
}
