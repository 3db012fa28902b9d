/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Every status change is stored both in a volatile field and in
 * private shared preferences, so other components can poll it through the static getStatus
 * helpers. A playlist that is loaded or expanded becomes the static currentPlaylist, which later
 * expand and save requests read. A cancel arrives through onStartCommand on the main thread while
 * the worker may still be busy, and it flags the loader and builder that the worker is using.
 */
package com.pelvitix.mariliamendoncaffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469221_PlaylistManager extends IntentService {
    /**
     * Shared by the command actions and the broadcast actions; getActionPrefix exposes it so that
     * receivers can match on it.
     */
    static private final String ACTION_PREFIX = "com.pelvitix.mariliamendoncaffline.Audio469221.PlaylistManager.";
    static private final String EXTRA_PREFIX = "com.pelvitix.mariliamendoncaffline.PlaylistManager.";
    static public final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static public final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static public final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static public final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static public final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static public final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static public final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static public final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static public final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static public final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static public final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static public final String EXTRA_FILES_RESID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static public final String EXTRA_TITLES_RESID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static public final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Read as a long. Zero or below turns off the age check in loadPlaylist, and a missing extra
     * falls back to DEFAULT_MAX_AGE_MILLISECS.
     */
    static public final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Carries PlaylistStatus.name() on error and not-loaded broadcasts.
     */
    static public final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Preferences file where setStatus mirrors every status change, so getStatus works from any
     * context, even when no instance of this service exists.
     */
    static public final String STATUS_PREFS_NAME = "com.pelvitix.mariliamendoncaffline.Audio469221.PlaylistManager";
    static public final String STATUS_PREFS_KEY = "STATUS";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms. It is used only when a load intent carries no max-age
     * extra.
     */
    static public final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24; // One day;
    /**
     * Static, so it outlives each service instance. It is written by setCurrentPlaylist and by the
     * loaded and expanded broadcast helpers, and read by expand and save.
     */
    static private Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status. broadcastError and broadcastPlaylistNotLoaded send its
     * name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate. Every broadcast helper uses it, so none of them may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio469221_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio469221_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit ACTION_LOAD intent. The max-age of 0 turns off the staleness check, so
     * the file is read whatever its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio469221_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return loadIntent;
    }

    /**
     * Keeps the new loader in the field so that a cancel can reach it, and reads the file only
     * when the open was neither cancelled nor failed and the save time is within maxAgeMillis. It
     * returns null for a stale, missing, failed or cancelled load; each of these except a plain
     * cancel sets its own status. On success it sets FRESH and passes the playlist to
     * AudioService.
     */
    @Nullable
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the age is measured from the start of the load.
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!(loader.isCancelled() || loader.hasError())) {
                    long ageMillis = now - loader.savedAt;
                    // Example with the one-day default: a file saved 25 hours ago gives ageMillis
                    // 90,000,000 > 86,400,000, so it is STALE and is not read. A negative age,
                    // where savedAt is later than now, is also stale, and maxAgeMillis of 0 skips
                    // both tests.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status mirrored by putStatus, or returns UNKNOWN if the key was never written.
     * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREFS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that ACTION_SAVE writes and ACTION_EXPAND rebuilds.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the status moves to SAVING, then to SAVED with a saved broadcast, or to
     * ERROR_SAVING on IOException. Because the status is SAVING during the write, onDestroy does
     * not cancel this loader.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Every status change passes through here, which keeps the field and the stored copy equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PREFS_KEY, status);
    }

    private void broadcastSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so getStatus in another component sees the new
                // value once setStatus returns.
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must set the status first. The filename and id
     * extras are added only when they are non-null.
     */
    private void broadcastError(@Nullable String fileName, @Nullable String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read preferences rather than the field, so they work from any context and report
     * whatever status was last stored.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast helpers always find this
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write can finish. Otherwise a loader that
        // is still running or paused is marked CANCELLED through its state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPaused())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (builder != null && (builder.isRunning() || builder.isDone())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order. Load, expand and save
     * report their result by broadcast, and ACTION_CANCEL does nothing here.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so an empty name moves from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // A cancel flag from onStartCommand, the loader or the builder field turns the
                    // result into CANCELLED_LOADING, even when a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(fileName, playlist);
                    } else {
                        // Reached for stale, missing or unreadable files; the status set in
                        // loadPlaylist travels in EXTRA_STATUS.
                        broadcastPlaylistNotLoaded(fileName);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Rebuilds the current playlist from four string-array resources whose ids arrive
                // in the extras, keeping the old playlist's id and title.
                setStatus(PlaylistStatus.EXPANDING);
                boolean savePlaylist = false;
                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                String fileName = null;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test; the later save then fails with
                    // ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (oldPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (builder != null) {
                                final String[] fileNamesArray = resources.getStringArray(filesResId);
                                final String[] fileTitlesArray = resources.getStringArray(titlesResId);
                                final String[] fileDescriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] fileTrackTypesArray = resources.getStringArray(trackTypesResId);
                                // Copies the old metadata so that only the item list changes.
                                builder.baseUrl = oldPlaylist.baseUrl;
                                builder.folder = oldPlaylist.folder;
                                builder.coverUrl = oldPlaylist.coverUrl;
                                builder.version = oldPlaylist.version;
                                newPlaylist = builder
                                        .withItems(fileNamesArray, fileTitlesArray, fileDescriptionsArray, fileTrackTypesArray)
                                        .build();
                            }
                        }
                    }
                    // Checked before newPlaylist, so a builder cancelled during build reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is told about the new playlist; broadcastPlaylistExpanded
                        // then makes it current.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);
                        // Saving follows the expanded broadcast, so receivers see EXPANDED first
                        // and then SAVED or an error.
                        if (savePlaylist) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else if (!cancelled) { // a cancel was reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist, so the error carries neither a filename nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled; savePlaylist
                // sets SAVING again on its valid path.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when each intent arrives, so a cancel reaches the loader and
        // builder of the intent being handled. stopSelf leads to onDestroy, which cancels them as
        // well.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistExpanded(@NonNull Playlist playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(@NonNull String fileName, @NonNull Playlist playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers that call getCurrentPlaylist see the loaded playlist.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistNotLoaded(@NonNull String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set by loadPlaylist, telling receivers why nothing was loaded.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }
}
