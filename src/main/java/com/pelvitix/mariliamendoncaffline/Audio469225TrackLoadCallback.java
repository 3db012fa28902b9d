/*
 * Download listener for one audio item: a finished download goes, with the item, to the owner's
 * showTrackInfo, while a failure may leave its URL in the owner's lastFailedUrl field.
 */
package com.pelvitix.mariliamendoncaffline;

final class Audio469225TrackLoadCallback
implements Downloader.DownloadListener {
    final Audio469221 owner;
    final AudioItem item;

    Audio469225TrackLoadCallback(Audio469221 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadResult) {
        this.owner.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onFailure(String url, int code) {
        // Only failure codes -3 and -1 keep their URL; other codes are dropped silently.
        if (code == -3 || code == -1) {
            this.owner.lastFailedUrl = url;
        }
    }
}
