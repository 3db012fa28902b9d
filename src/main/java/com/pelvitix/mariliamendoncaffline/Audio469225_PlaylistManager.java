/*
 * Runs playlist work one queued intent at a time on the IntentService worker thread. It loads a
 * saved playlist from a file, expands the current playlist with items from string-array resources,
 * and saves a playlist to a file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so other components can poll it through readStatus and the is...
 * helpers, and it reports the outcome as a local broadcast. The static currentPlaylist links the
 * steps: a successful load or expand stores its playlist there, and expand and save read from it.
 * Cancel intents act on arrival in onStartCommand, ahead of the queue, by flagging the running
 * loader or expander.
 */
package com.pelvitix.mariliamendoncaffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio469225_PlaylistManager is a service intended to handle loading, expanding, and saving of playlists.
 * This service handles intents with the following actions:</p>
 * <ul>
 * <li>{@link #ACTION_LOAD}</li>
 * <li>{@link #ACTION_EXPAND}</li>
 * <li>{@link #ACTION_SAVE}</li>
 * </ul> 
 * <p>Broadcasts the following intents:</p>
 * <ul>
 * <li>{@link #BROADCAST_PLAYLIST_LOADED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_EXPANDED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_SAVED}</li>
 * <li>{@link #BROADCAST_ERROR}</li>
 * </ul> 
 */
public class Audio469225_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.pelvitix.mariliamendoncaffline.Audio469225.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATUS = "com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.PLAYLIST_ID";
    static final String STATUS_PERSISTENCE_TAG = "com.pelvitix.mariliamendoncaffline.Audio469225.PlaylistManager";
    static final String STATUS_TAG = "STATUS";
    /**
     * Staleness limit used when a load intent has no max-age extra: 24*60*60*1000 = 86,400,000 ms,
     * one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000L;
    /**
     * These fields are written on the worker thread in onHandleIntent and read or changed on the
     * main thread in onStartCommand and onDestroy, so volatile lets each thread see the other's
     * writes.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * This field is shared by all instances and by callers through setCurrentPlaylist and
     * getCurrentPlaylist. It is set when a load or expand succeeds and is read as the source for
     * expand and save.
     */
    private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate. Every broadcast helper uses it, so none of them can run before
	 * onCreate.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
     * Creates an Audio469225_PlaylistManager with name "Audio469225_PlaylistManager".
     */
    public Audio469225_PlaylistManager() {
        super("Audio469225_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist.
     *
     * @param context The caller's context
     * @param filename Name of file to load
     * @return The intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio469225_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file is read
        // however old it is. An intent without this extra would get the one-day default instead.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the writer created by savePlaylist, so a loader is only
        // cancelled when no save is in progress. A running or paused load is stopped by setting
        // its state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPaused())) {
            // Stop loader
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isDone())) {
            // Stop expander
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any check, so pollers see it even when the filename is
                // then rejected.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = null;
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Every cancel signal is checked after the load returns, because a cancel
                    // handled in onStartCommand can arrive mid-load. If any signal is set, even a
                    // loaded playlist is not broadcast, and CANCELLED_LOADING is reported instead.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // A null result covers STALE, NOT_FOUND and ERROR_LOADING, and the
                            // broadcast carries whichever status loadPlaylist stored.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // The static is read once into a local, so the rest of this branch works on one
                // source playlist.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    Playlist playlist = null;
                    final String sourcePlaylistId = sourcePlaylist.id;
                    // Resource ids missing from the intent default to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. savePlaylist then rejects it
                    // and broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                        	// A fresh builder is made for each expand and keeps the source id and
                        	// title. The assignments below copy baseUrl, folder, coverUrl and
                        	// version, so the result differs from the source only in its items.
                        	expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                            	String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                            	String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.baseUrl = sourcePlaylist.baseUrl;
                            	expander.folder = sourcePlaylist.folder;
                                expander.coverUrl = sourcePlaylist.coverUrl;
                                expander.version = sourcePlaylist.version;
                                playlist = expander.withItems(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder's cancel flag is checked first, because a cancel that arrives
                    // during build is reported as CANCELLED_EXPANDING whether or not build
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passes the expanded playlist to AudioService.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcastPlaylistExpanded(playlist);
                        }
                        if (saveAfterExpanding) {
                            // With saving enabled, the stored status moves EXPANDED, then SAVING,
                            // then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) { // a cancel was reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Save writes whatever currentPlaylist holds now, which is the playlist from the
                // latest successful load or expand. A null playlist ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Reads the persisted status rather than the field, so any component with a context can
        // call it even when no service instance exists. It returns UNKNOWN when nothing has been
        // stored. valueOf needs the stored string to be a PlaylistStatus name, and saveStatus
        // writes only such names.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(STATUS_PERSISTENCE_TAG, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_TAG)) {
            result = PlaylistStatus.valueOf(preferences.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    public static String getPrefix() {
    	return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

	private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null for stale, missing, cancelled or failed files. Only the fresh path reads
        // the playlist and hands it to AudioService.
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.open(Audio469225_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    // With a maxAge of 86,400,000, a file saved 25 hours earlier gives an age of
                    // 90,000,000, which is greater than maxAge, so the status is STALE and the
                    // result is null. A savedAt later than now gives a negative age, which is also
                    // treated as stale.
                    final long age = now - loader.savedAt;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.read(Audio469225_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Storing the playlist here makes it the source for later expand and save intents.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS carries the current status field, so each caller sets its failure status first.
     * The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlist, String filename) {
        boolean failed = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            failed = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a new loader for writing and keeps it in the loader field.
            // This is why onDestroy leaves the loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
	            try {
	                loader.write(Audio469225_PlaylistManager.this, filename);
	                setStatus(PlaylistStatus.SAVED);
	                broadcastPlaylistSaved(filename);
	            } catch (IOException e) {
	            	e.printStackTrace();
	            	failed = true;
	            }
            }
        }
        // Every failure path ends here with ERROR_SAVING and an error broadcast carrying the
        // filename, including a null playlist and a null or empty name.
        if (failed) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
        }
    }

	private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

	private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_TAG, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences(STATUS_PERSISTENCE_TAG, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the calling thread, so readStatus elsewhere
                // sees the new status as soon as this returns.
                editor.commit();
            }
        }
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These polling helpers read the stored status, so they reflect the latest step recorded by
	 * any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
