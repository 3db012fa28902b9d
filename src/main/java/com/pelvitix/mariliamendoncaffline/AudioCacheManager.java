package com.pelvitix.mariliamendoncaffline;

import android.app.PendingIntent;

/**
 * The bound API of the audio cache: the entries of the current cache file, keyed by track URI,
 * and the downloads into the cache directory.
 */
public interface AudioCacheManager {

    /**
     * Chooses the cache file whose entries the calls below read and change.
     */
    void selectFile(String fileName);

    void mergeAndDelete(String fileName);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemValue(String fromUri, int value);

    void setItemValueStatus(String fromUri, int value, CacheItem.Status status);

    void setItemFlag(String fromUri, boolean value);

    boolean isAvailable(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    CacheItem getItem(String fromUri);

    boolean deleteCachedFile(String fromUri);

    boolean downloadFile(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    void cancelDownload(String fromUri);

    /**
     * The directory downloads are stored in.
     */
    String getDirectory();
}
