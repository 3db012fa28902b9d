package com.pelvitix.mariliamendoncaffline;

/**
 * Forwards the finished download and its item to the outer activity, and keeps the text of error
 * messages.
 */
final class Audio469224$16 implements Downloader.DownloadListener
{
    final AudioItem item;
    final Audio469221 outer;

    Audio469224$16(Audio469221 audio469224, AudioItem audioitem)
    {
        outer = audio469224;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult)
    {
        outer.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onFailure(String message, int code)
    {
        // Only codes -3 and -1 are stored as the download error; messages with other codes are
        // ignored.
        if (code == -3 || code == -1)
        {
            outer.lastBadHtml = message;
        }
    }
}
