package com.pelvitix.mariliamendoncaffline;

/**
 * Forwards a finished download of track info to the owning activity.
 */
final class TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Audio469221 owner;
	final AudioItem item;

	TrackInfoDownloadListener(final Audio469221 audio,
			final AudioItem track) {
		owner = audio;
		item = track;
	}

	@Override
	public final void onDownloaded(DownloadResult download) {
		owner.showTrackInfo(item, download);
	}

	@Override
	public final void onFailure(String url, int code) {
        // Only codes -3 and -1 keep the failed URL on the owner; other errors are ignored.
        if (code == -3 || code == -1) {
        	owner.lastFailedUrl = url;
        }

	}
}
