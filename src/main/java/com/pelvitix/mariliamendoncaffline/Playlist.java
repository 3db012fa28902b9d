package com.pelvitix.mariliamendoncaffline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The tracks of one screen's list, the current track, the repeat and shuffle modes that step
 * through them, and the player state copied from the audio service.
 * A playlist is identified by its id (isSamePlaylist); two copies of one playlist may hold
 * different tracks (contentEquals compares the tracks).
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Why the player moves on: MANUAL for the Next button, COMPLETED when a track has played to
     * its end (only then does ONE_TRACK repeat the track).
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum UpdatePolicy { AUTOMATIC }

    /**
     * The application context seen last by a builder, a loader or isExpandable. A builder made
     * from an id and title (as the playlist managers make them) reads its M3U assets through it.
     */
    private static volatile Context appContext;

    public String id;
    public String title;
    public String baseUrl;
    public String folder;
    public String coverUrl;
    public String version;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State state = AudioService.State.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track. isCurrentIndex(-1) is always false.
     */
    private int currentIndex = -1;
    /** Positions of the items in the order shuffle plays them; null until first needed. */
    private int[] shuffleOrder;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    private static void remember(Context context) {
        if (context != null)
            appContext = context.getApplicationContext();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The index is not checked. An invalid index makes getCurrentItem() null, and next() then
     * starts from the first track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same playlist: same id, whatever tracks each copy holds. */
    public boolean isSamePlaylist(Playlist other) {
        // With a null id, only the same object counts as the same playlist.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same tracks in the same order. */
    public boolean contentEquals(Playlist other) {
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches no track.
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** The key of a track in the audio cache: its uri. */
    public String getCacheKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** A new random order; the current track comes first, so all others follow it. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order, new Random());
        // For example, with four tracks and current track 2, the order may be [2, 0, 3, 1]. A full
        // pass from the current track then plays every other track before wrapping.
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++)
            shuffleOrder[i] = order.get(i);
    }

    /**
     * Takes the shuffle order of a playlist holding the same tracks, so both step alike.
     * Returns false (and changes nothing) when the tracks differ.
     */
    public boolean syncShuffleOrder(Playlist other) {
        if (!contentEquals(other))
            return false;
        // The order is cloned so that a later reshuffle of the other playlist leaves this one
        // unchanged. Reading the other's order may itself shuffle the other playlist when its
        // order is missing or stale.
        shuffleOrder = other.getShuffleOrder().clone();
        return true;
    }

    private int[] getShuffleOrder() {
        // The order is rebuilt whenever it is missing or no longer matches the item count.
        if (shuffleOrder == null || shuffleOrder.length != items.size())
            shuffle();
        return shuffleOrder;
    }

    /** The position in playing order of the item at index, under the shuffle mode. */
    private int toStep(int index) {
        // In SEQUENTIAL mode, a track's step equals its index.
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return index;
        int[] order = getShuffleOrder();
        for (int step = 0; step < order.length; step++) {
            if (order[step] == index)
                return step;
        }
        // This happens only for an index outside the order; next() then treats it as step 0.
        return -1;
    }

    private int toIndex(int step) {
        // step must lie in 0..size()-1.
        return shuffleMode == ShuffleMode.SHUFFLE ? getShuffleOrder()[step] : step;
    }

    /**
     * Moves to the next track in playing order (the shuffle order under SHUFFLE). At the last
     * one, ALL_TRACKS starts over and OFF stays. ONE_TRACK keeps the track when it has completed;
     * a manual step moves on as with OFF. With no current track it goes to the first.
     * Returns false when there is no next track (OFF at the end, or an empty playlist).
     */
    public boolean next(AdvanceReason reason) {
        int count = items.size();
        if (count == 0)
            return false;
        // ONE_TRACK returns true with the index unchanged, but only when a track completed; Next
        // moves on as with OFF.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex))
            return true;
        // For example, SEQUENTIAL with three tracks and current index 2 gives step 3. That wraps
        // to 0 under ALL_TRACKS and returns false otherwise, leaving the index as it was.
        int step = isValidIndex(currentIndex) ? toStep(currentIndex) + 1 : 0;
        if (step >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            step = 0;
        }
        currentIndex = toIndex(step);
        return true;
    }

    /**
     * Moves to the previous track in playing order. At the first one, ALL_TRACKS goes to the last
     * and the other modes stay. With no current track it goes to the first.
     */
    public void previous() {
        int count = items.size();
        if (count == 0)
            return;
        // With no current track this takes step 0. Under SHUFFLE that is the first track of the
        // shuffle order, not index 0.
        int step = isValidIndex(currentIndex) ? toStep(currentIndex) - 1 : 0;
        if (step < 0)
            step = repeatMode == RepeatMode.ALL_TRACKS ? count - 1 : 0;
        currentIndex = toIndex(step);
    }

    /** Logs where a playlist sync was asked for (verbose logging only). */
    public static void trace() {
        if (Log.isLoggable(TAG, Log.VERBOSE))
            Log.v(TAG, "playlist sync", new Throwable());
    }

    /** True when the list has an entry to expand (an M3U playlist). */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        remember(context);
        String[] types = context.getResources().getStringArray(typesResId);
        for (String type : types) {
            if (AudioItem.TrackType.parse(type).isExpandable())
                return true;
        }
        return false;
    }

    /**
     * Builds a playlist from the four parallel arrays of the resources: files, titles,
     * descriptions and track types. withItems expands M3U entries into the tracks they list;
     * a playlist manager calls it on its worker thread and may cancel it from the main thread.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public UpdatePolicy updatePolicy;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String baseUrl;
        public String folder;
        public String coverUrl;
        public String version;

        /** Reads the M3U assets; a builder made from an id and title takes the last one seen. */
        private final Context context;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
            remember(context);
            // This is the remembered context, so a null argument leaves the one seen before, or
            // null.
            this.context = appContext;
        }

        public PlaylistBuilder(String id, String title) {
            // M3U entries can be read only if a context was seen before this constructor runs. It
            // is taken here, not in withItems.
            this.context = appContext;
            this.id = id;
            this.name = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            remember(context);
            Resources resources = context.getResources();
            return withItems(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistBuilder withItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                // The four arrays are parallel. Each must be at least as long as files, or the
                // loop throws. A cancel is checked before every entry.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type.isExpandable())
                        expand(files[i], descriptions[i]);
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
                // After a cancel, the items added so far stay but done remains false.
                done = !cancelled;
            } finally {
                // running is cleared even when an entry throws.
                running = false;
            }
            return this;
        }

        /**
         * Adds the tracks an M3U asset lists: "#EXTINF:&lt;seconds&gt;,&lt;title&gt;" then a path
         * line. A relative path is an asset beside the M3U file, an http(s) URL a remote file.
         * A read error leaves the entry out.
         */
        private void expand(String m3uPath, String description) {
            // dir keeps its trailing slash. For example, "music/list.m3u" gives "music/", and a
            // bare name gives "".
            String dir = m3uPath.lastIndexOf('/') >= 0 ? m3uPath.substring(0, m3uPath.lastIndexOf('/') + 1) : "";
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + m3uPath : m3uPath;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(assetPath), StandardCharsets.UTF_8))) {
                String title = null;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // For example, "#EXTINF:215,Artist - Song" gives "Artist - Song". With no
                        // comma the title is null and the file name is used instead.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem item;
                        if (line.startsWith("http://") || line.startsWith("https://"))
                            item = new AudioItem(line, null, description, AudioItem.TrackType.FILE);
                        else
                            item = new AudioItem(dir + line, null, description, AudioItem.TrackType.ASSET);
                        // For example, "a/b/song.mp3" with no title gives "song.mp3".
                        item.title = title != null ? title : line.substring(line.lastIndexOf('/') + 1);
                        items.add(item);
                        // An #EXTINF title applies only to the next path line.
                        title = null;
                    }
                }
            } catch (IOException e) {
                // Tracks added before the error stay in the list.
                Log.w(TAG, "cannot expand " + assetPath, e);
            }
        }

        public Playlist build() {
            // The items are copied, so later changes to the builder do not reach the playlist.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = name;
            playlist.baseUrl = baseUrl;
            playlist.folder = folder;
            playlist.coverUrl = coverUrl;
            playlist.version = version;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // With no current track yet, the whole order is random.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        public boolean isRunning() {
            return running;
        }

        /** The items were all added without a cancel. */
        public boolean isDone() {
            return done;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Saves a playlist to an app file, as JSON with its save time, and reads it back: open reads
     * the file and its save time (savedAt), read then gives the playlist. The managers poll the
     * state from their worker thread and cancel it from the main thread.
     */
    public static class PlaylistLoader {
        /**
         * RUNNING while a file is read or written; PAUSED when a file is open and waits for
         * read; DONE when that is over; ERROR when the file held no playlist.
         */
        public enum State { IDLE, RUNNING, PAUSED, DONE, ERROR, CANCELLED }

        /**
         * open() refuses any file whose format differs from this number.
         */
        private static final int FORMAT_VERSION = 1;
        /**
         * The updater needs a non-static volatile field named "state" of type State. Renaming or
         * changing that field breaks this class when it loads.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, State.class, "state");

        public volatile State state = State.IDLE;
        /**
         * savedAt is set by open() from the file and by write() to the time of writing.
         */
        public long savedAt;

        private Playlist playlist;
        private JSONObject opened;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its save time; FileNotFoundException when there is none. */
        public void open(Context context, String fileName) throws IOException {
            remember(context);
            // A cancelled loader returns here without reading; callers check isCancelled().
            if (!enter(State.RUNNING))
                return;
            String text;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, n);
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // On a read failure the state goes back to IDLE, so open can be tried again.
                // FileNotFoundException reaches the caller.
                enter(State.IDLE);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                if (json.getInt("format") != FORMAT_VERSION)
                    throw new JSONException("unknown format " + json.get("format"));
                savedAt = json.getLong("savedAt");
                opened = json.getJSONObject("playlist");
            } catch (JSONException e) {
                enter(State.ERROR);
                throw new IOException(fileName + " holds no playlist", e);
            }
            enter(State.PAUSED);
        }

        /** The playlist of the opened file; null when cancelled or nothing was opened. */
        public Playlist read(Context context) throws IOException {
            remember(context);
            // read() returns null when open() did not succeed or when the loader was cancelled.
            if (opened == null || !enter(State.RUNNING))
                return null;
            try {
                List<AudioItem> items = new ArrayList<>();
                JSONArray array = opened.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    // A cancel is checked before every item.
                    if (state == State.CANCELLED)
                        return null;
                    JSONObject o = array.getJSONObject(i);
                    // org.json's put drops a key whose value is null, so a null written by write()
                    // comes back here as a missing key, and hence null.
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.info = o.optString("info", null);
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = opened.optString("id", null);
                result.title = opened.optString("title", null);
                result.baseUrl = opened.optString("baseUrl", null);
                result.folder = opened.optString("folder", null);
                result.coverUrl = opened.optString("coverUrl", null);
                result.version = opened.optString("version", null);
                result.repeatMode = RepeatMode.valueOf(opened.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(opened.getString("shuffleMode"));
                // The index is restored as saved, without a range check. The shuffle order is not
                // saved and is rebuilt when first needed.
                result.currentIndex = opened.getInt("currentIndex");
                enter(State.DONE);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                enter(State.ERROR);
                throw new IOException("playlist file is damaged", e);
            }
        }

        /** Writes the playlist given to the constructor, with the time now as its save time. */
        public void write(Context context, String fileName) throws IOException {
            remember(context);
            if (!enter(State.RUNNING))
                return;
            String text;
            try {
                JSONArray array = new JSONArray();
                // This needs the constructor that takes a playlist.
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("info", item.info);
                    o.put("type", item.type.name());
                    array.put(o);
                }
                JSONObject p = new JSONObject();
                p.put("id", playlist.id);
                p.put("title", playlist.title);
                p.put("baseUrl", playlist.baseUrl);
                p.put("folder", playlist.folder);
                p.put("coverUrl", playlist.coverUrl);
                p.put("version", playlist.version);
                p.put("repeatMode", playlist.repeatMode.name());
                p.put("shuffleMode", playlist.shuffleMode.name());
                p.put("currentIndex", playlist.currentIndex);
                p.put("items", array);
                // savedAt holds the new time even if the file write below fails.
                savedAt = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("format", FORMAT_VERSION);
                json.put("savedAt", savedAt);
                json.put("playlist", p);
                text = json.toString();
            } catch (JSONException e) {
                enter(State.ERROR);
                throw new IOException("cannot write the playlist", e);
            }
            // MODE_PRIVATE replaces the file's whole contents.
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                enter(State.ERROR);
                throw e;
            }
            enter(State.DONE);
        }

        /**
         * Moves to a new state unless the loader was cancelled; returns false when it was. A
         * compare-and-set, so a cancel written from the main thread meanwhile is never lost.
         */
        private boolean enter(State next) {
            // The loop retries when another thread changes the state between the read and the set.
            State current;
            do {
                current = state;
                // CANCELLED is final; no step of the loader ever leaves it.
                if (current == State.CANCELLED)
                    return false;
            } while (!STATE.compareAndSet(this, current, next));
            return true;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasError() {
            return state == State.ERROR;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPaused() {
            return state == State.PAUSED;
        }
    }
}
