package com.pelvitix.mariliamendoncaffline;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by track URI, in the order they were added. When more than
 * capacity entries are held, the oldest is dropped and its downloaded file deleted. The status
 * listener is told of every status change and the delete listener of every file deletion.
 * Entries are read and changed from the main thread and from the cache services' worker threads,
 * so every access holds the map's lock.
 */
public class AudioCacheMap {

    /**
     * The downloads of every map go into one directory, set from the service's context.
     */
    private static String directory = "";

    /**
     * With capacity 0, every added entry is evicted by the same put, so this map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface ItemDeleteListener {
        void onItemDeleted(String fileName, String filePath, boolean deleted);
    }

    /**
     * Called outside the map's lock, after the change is made.
     */
    StatusListener statusListener;

    ItemDeleteListener deleteListener;

    final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, ItemDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Kept in insertion order, so the eldest is the first key added. Putting an existing key
        // again keeps its place.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With capacity 3, for example, a fourth new key makes the size 4, so the first
                // key is removed and its file deleted.
                if (size() <= capacity)
                    return false;
                // Runs inside put, so the delete listener is called while the put's caller holds
                // the lock.
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    static void init(Context context) {
        directory = new File(context.getFilesDir(), "audio_cache").getPath();
    }

    private void deleteFile(CacheItem item) {
        // With no path, or when the file is already gone, nothing is deleted and the listener is
        // not told. deleted is false when removal failed.
        if (item.filePath != null && item.filePath.length() > 0) {
            File file = new File(item.filePath);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null)
                    deleteListener.onItemDeleted(item.fileName, item.filePath, deleted);
            }
        }
    }

    /**
     * The entry of the key, added with status NONE when there is none.
     */
    private CacheItem obtain(String fromUri) {
        // Callers hold the map's lock.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            // The key is kept in the entry too, since writeTo saves it as "uri".
            item.fileName = fromUri;
            // Adding can evict the oldest entry when the map is full.
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean isAvailable(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    public void setItemStatus(String fromUri, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            changed = item.status != status;
            item.status = status;
        }
        // Only a real change is reported, and the lock is not held while the listener runs.
        if (changed && statusListener != null)
            statusListener.onStatusChanged(fromUri, status);
    }

    public synchronized void setItemFlag(String fromUri, boolean value) {
        obtain(fromUri).downloaded = value;
    }

    public synchronized void setItemValue(String fromUri, int value) {
        obtain(fromUri).value = value;
    }

    public void setItemValueStatus(String fromUri, int value, CacheItem.Status status) {
        // These are two separately locked steps, so another thread may read the new value with the
        // old status.
        setItemValue(fromUri, value);
        setItemStatus(fromUri, status);
    }

    public synchronized void setItemPath(String fromUri, String filePath) {
        obtain(fromUri).filePath = filePath;
    }

    public synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown key gives "", not null.
        return item != null ? item.filePath : "";
    }

    public synchronized String getFileName(String fromUri) {
        return AudioCacheService.fileNameOf(getFilePath(fromUri));
    }

    /**
     * A copy of the entry, or an empty item when the key has none.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A copy, so changes made by the caller do not reach the map.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getItemStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The path a download of the URI is stored at: its last path segment in the cache directory,
     * after the hash of the whole URI so that equal names from different places do not meet.
     */
    public String createItemPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // A negative hash prints as 8 hex digits: a hash of -1 gives "ffffffff", so the name
        // becomes "ffffffff_song.mp3".
        String fileName = Integer.toHexString(fromUri.hashCode()) + (name != null ? "_" + name : "");
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * The other map's entries are copied into this one and replace entries of the same key; an
     * entry that holds no download of its own keeps the download (flag and path) held here.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock before this one is locked. The two locks are
        // never held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), entry.getValue().copy());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem copy = entry.getValue();
                CacheItem held = items.get(entry.getKey());
                // The held download is kept only when the incoming entry has neither the flag nor
                // a path.
                if (held != null && held.downloaded && !copy.downloaded && copy.filePath.length() == 0) {
                    copy.downloaded = true;
                    copy.filePath = held.filePath;
                }
                // An existing key keeps its position. A new key goes last and may evict the
                // oldest.
                items.put(entry.getKey(), copy);
            }
        }
    }

    /**
     * Writes the entries to the file as a JSON array, through a temporary file of its own that
     * then replaces it, so a reader never sees half a file and two writers do not mix.
     */
    void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Entries become JSON under the lock, and the file is written after the lock is
            // released.
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.fileName);
                    entry.put("path", item.filePath);
                    entry.put("downloaded", item.downloaded);
                    entry.put("status", item.status.name());
                    entry.put("value", item.value);
                    array.put(entry);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Created in the target's own directory so the rename stays on one file system.
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!temp.renameTo(file))
            throw new IOException("Unable to replace " + file);
    }

    /**
     * A new map, with no listeners, holding the entries written to the file by writeTo.
     */
    static AudioCacheMap readFrom(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
        }
        // Entries beyond this capacity evict the earliest ones read, and their downloaded files
        // are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                item.fileName = entry.getString("uri");
                item.filePath = entry.getString("path");
                item.downloaded = entry.getBoolean("downloaded");
                // An unknown status name throws IllegalArgumentException, which is not wrapped.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.value = entry.getInt("value");
                // No lock is needed because the map is not shared yet. A repeated uri replaces the
                // earlier entry but keeps its position.
                map.items.put(item.fileName, item);
            }
        } catch (JSONException e) {
            // Malformed JSON, or a missing or mistyped field, ends as an IOException.
            throw new IOException(e);
        }
        return map;
    }
}
