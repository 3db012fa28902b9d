package com.pelvitix.mariliamendoncaffline;

/**
 * Download listener for one track; only the codes -3 and -1 keep the failed URL, and every
 * other failure is dropped without any effect.
 */
final class Audio469221TrackLoadCallback implements Downloader.DownloadListener {
    final Audio469221 owner;
    final AudioItem item;

    Audio469221TrackLoadCallback(Audio469221 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onFailure(String url, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            // Overwrites whatever URL an earlier failed request left here.
            owner.lastFailedUrl = url;
        }
    }
}
