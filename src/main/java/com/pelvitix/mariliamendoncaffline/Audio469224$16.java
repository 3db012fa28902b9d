package com.pelvitix.mariliamendoncaffline;

/**
 * Forwards the finished download and its item to the outer activity, and keeps the text of error
 * messages.
 */
final class Audio469224$16 implements Downloader.DownloadListener
{
    final AudioItem item;
    final Audio469224 outer;

    Audio469224$16(Audio469224 audio469224, AudioItem audioitem)
    {
        outer = audio469224;
        item = audioitem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadresult)
    {
        Audio469224.access$3300(outer, item, downloadresult);
    }

    @Override
    public final void onDownloadMessage(String message, int code)
    {
        // Only codes -3 and -1 are stored as the download error; messages with other codes are
        // ignored.
        if (code == -3 || code == -1)
        {
            outer.downloadError = message;
        }
    }
}
