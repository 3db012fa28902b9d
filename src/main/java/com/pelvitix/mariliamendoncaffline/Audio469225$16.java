package com.pelvitix.mariliamendoncaffline;

/**
 * Download listener bound to one AudioItem; results go to the outer activity for that item.
 */
final class Audio469225$16
implements Downloader.DownloadListener {
    final /* synthetic */ Audio469221 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio469225$16(Audio469221 audio469225, AudioItem audioItem) {
        this.this$0 = audio469225;
        this.val$a = audioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadResult) {
        this.this$0.showTrackInfo(this.val$a, downloadResult);
    }

    @Override
    public final void onFailure(String string2, int n2) {
        // Only failure codes -3 and -1 keep their message; other codes are dropped silently.
        if (n2 == -3 || n2 == -1) {
            this.this$0.lastBadHtml = string2;
        }
    }
}
