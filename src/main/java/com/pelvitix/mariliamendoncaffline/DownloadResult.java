package com.pelvitix.mariliamendoncaffline;

/**
 * The fields of a stream server's status page: current listeners, server status, peak listeners,
 * max listeners, unique listeners, bitrate and the title of the song playing now.
 */
final class DownloadResult {
    /**
     * All fields are final, so one shared instance can stand for every empty result. Its numbers
     * are all zero and its title is empty.
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Only the title is read through a getter; the counts are read directly from the package.
     */
    private final String streamTitle;

    DownloadResult(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /** The one result that stands for "no stream data". */
    static DownloadResult empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
