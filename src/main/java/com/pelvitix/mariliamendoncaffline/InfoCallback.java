package com.pelvitix.mariliamendoncaffline;

/**
 * Receives, on the main thread, the tags a loader read from a track, or null when it holds none.
 */
interface InfoCallback {
    /**
     * trackInfo may be null and must be checked before use.
     */
    void onInfo(TrackInfo trackInfo);
}
