package com.draderen.luisfonsiofflinealbums;

/**
 * Download callback tied to one item. Only messages with codes -3 and -1 are kept for showing
 * later.
 */
final class Audio472461$16 implements DownloadListener.DownloadCallback
{

    final Audio472461 outer;
    final AudioItem item;

    Audio472461$16(Audio472461 audio472461, AudioItem audioitem)
    {
        outer = audio472461;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        outer.handleDownloadResult(item, downloadresult);
    }

    @Override
    public final void onDownloadStatus(String message, int code)
    {
        if(code != -3 && code != -1)
        {
            return;
        } else
        {
            // Only the latest such message is kept. Each one overwrites the previous.
            outer.downloadErrorMessage = message;
            return;
        }
    }
}
