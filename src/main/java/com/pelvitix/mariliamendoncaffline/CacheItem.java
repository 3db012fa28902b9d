package com.pelvitix.mariliamendoncaffline;

/**
 * One entry of an {@link AudioCacheMap}: the state of a track's download and playback, the file
 * it was downloaded to and a stored value (the play position). fileName is the entry's key, the
 * track's URI (the cache calls its keys file names); filePath is the downloaded file.
 */
public class CacheItem {

    public enum Status {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    public boolean downloaded;

    /**
     * The entry's key, the track's URI.
     */
    public String fileName = "";

    public String filePath = "";

    public Status status = Status.NONE;

    /**
     * The stored play position.
     */
    public int value;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field is a primitive, an immutable String or an enum, so changing the copy never
     * changes this item.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.filePath = filePath;
        item.status = status;
        item.value = value;
        return item;
    }
}
