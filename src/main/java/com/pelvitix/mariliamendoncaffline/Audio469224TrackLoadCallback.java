package com.pelvitix.mariliamendoncaffline;

/**
 * Forwards the finished download and its item to the outer activity, and keeps the URL of a failed
 * request.
 */
final class Audio469224TrackLoadCallback implements Downloader.DownloadListener
{
    final AudioItem item;
    final Audio469221 outer;

    Audio469224TrackLoadCallback(Audio469221 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult)
    {
        // Each listener serves one item, so the result is shown for the item it was made with.
        outer.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onFailure(String url, int code)
    {
        // Only codes -3 and -1 are stored as the failed URL; other codes are ignored.
        if (code == -3 || code == -1)
        {
            // A later kept failure replaces the stored URL.
            outer.lastFailedUrl = url;
        }
    }
}
