package com.pelvitix.mariliamendoncaffline;

/**
 * Told of every status change of an entry of an {@link AudioCacheMap}.
 */
public interface StatusListener {
    /**
     * This is called for each change of an entry, with the status the entry now has.
     */
    void onStatusChanged(String fileName, CacheItem.Status status);
}
