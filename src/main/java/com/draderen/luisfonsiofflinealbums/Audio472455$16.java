package com.draderen.luisfonsiofflinealbums;

final class Audio472455$16 implements DownloadListener.DownloadCallback {
    final Audio472455 audio;
    final AudioItem item;

    Audio472455$16(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        // Passes the result straight to the owning activity's handler for this item.
        audio.handleDownloadResult(item, result);
    }

    @Override
    public final void onDownloadStatus(String errorMessage, int errorCode) {
        switch (errorCode) {
            // Only codes -3 and -1 keep the message for later display; every other error code is
            // dropped.
            case -3:
            case -1:
                audio.downloadErrorMessage = errorMessage;
                break;
            default:
                break;
        }
    }
}
