/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each step's PlaylistStatus is written to private SharedPreferences, so other components can read
 * it through getStatus, isLoading, isSaving and isExpanding, and each outcome is sent as a local
 * broadcast. LOAD reads a saved file and keeps it only if its savedAt age fits the requested
 * maximum. EXPAND builds a new playlist from four string-array resources plus fields copied from
 * the static current playlist, and can then save it; SAVE writes the current playlist. CANCEL is
 * handled in onStartCommand on the main thread, which flags the instance and cancels the active
 * loader or builder, then stops the service.
 */
package com.pelvitix.mariliamendoncaffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469222_PlaylistManager extends IntentService
{
    /**
     * Preferences file that holds only the last status, under SP_STATUS; putStatus writes it and
     * getStatus reads it, so it outlives any one service instance.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_NAME = "com.pelvitix.mariliamendoncaffline.Audio469222.PlaylistManager";
    private static final String SP_STATUS = "STATUS";
    private static final String ACTION_PREFIX =
        "com.pelvitix.mariliamendoncaffline.Audio469222.PlaylistManager.";
    private static final String EXTRA_PREFIX =
        "com.pelvitix.mariliamendoncaffline.PlaylistManager.";
    /**
     * CANCEL has no work in onHandleIntent; onStartCommand acts on it before it is queued.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT; ERROR and
     * PLAYLIST_NOT_LOADED carry EXTRA_STATUS holding the status name.
     */
    public static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast." +
        "PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast." +
        "PLAYLIST_NOT_LOADED";
    public static final String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
        "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Zero or negative accepts a saved playlist of any age; onHandleIntent uses one day when the
     * extra is absent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
        "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Static, so it is kept between intents and instances; it is replaced only after a successful
     * load or expansion, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager = null;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;

    /**
     * In-memory copy of the last persisted status; the error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent and checked by the LOAD and EXPAND branches after their work.
     */
    private volatile boolean cancelled;

    public Audio469222_PlaylistManager()
    {
        super("Audio469222_PlaylistManager");
    }

    /**
     * Builds a LOAD intent aimed at this service for the given file name.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio469222_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // 0 means a saved playlist of any age is accepted
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Opens the file so the loader fills savedAt, then reads items only if the age test passes. It
     * returns null for a stale, missing, failed or cancelled load, and the status it sets tells
     * onHandleIntent which case happened.
     */
    private Playlist loadPlaylist(String fname, long max_age_millisecs)
    {
        long age_in_ms;

        Playlist rv = null;

        // Kept in the field so a CANCEL or onDestroy can mark this load cancelled while it runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Taken before open, so time spent opening does not count toward the playlist's
                // age.
                long now_in_millisecs = System.currentTimeMillis();

                loader.open(this, fname);

                if (loader.isCancelled() == false && loader.hasError() == false)
                {
                    age_in_ms = (now_in_millisecs - loader.savedAt);

                    // A negative age means savedAt is later than now, and it is rejected unless
                    // max is zero or less. Example: max 86,400,000 ms and saved two days ago gives
                    // age 172,800,000, so STALE is set and null is returned.
                    if (max_age_millisecs <= 0L || (age_in_ms >= 0L && age_in_ms <= max_age_millisecs))
                    {
                        rv = loader.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(rv);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasError() == true)
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException x)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException x2)
            {
                x2.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return rv;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; the stored string must be the name of a
     * PlaylistStatus constant for valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context_wrapper)
    {
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context_wrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME,
            Context.MODE_PRIVATE);

        if (sp != null && sp.contains(SP_STATUS))
        {
            rv = PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return rv;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty name, or an IOException while writing, ends in ERROR_SAVING and a
     * BCAST_ERROR carrying the name, which may be null; success sets SAVED and broadcasts
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fname)
    {
        boolean saved_playlist = false;

        if (playlist != null && fname != null && !"".equals(fname))
        {
            setStatus(PlaylistStatus.SAVING);

            // This loader replaces any previous one in the field; onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.write(this, fname);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(fname);

                    saved_playlist = true;
                }
                catch (IOException x)
                {
                    x.printStackTrace();
                }
            }
        }

        if (saved_playlist == false)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(fname, null);
        }
    }

    /**
     * Updates the field and the preferences together, so status reads from other components match
     * what this service broadcasts.
     */
    private void setStatus(PlaylistStatus new_status)
    {
        status = new_status;

        putStatus(SP_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fname)
    {
        Intent intent;

        intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fname);

        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME,
            Context.MODE_PRIVATE);

        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());

                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * The current status name tells receivers which failure occurred; file name and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String fname, String playlist_id)
    {
        Intent intent = new Intent();

        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fname != null)
        {
            intent.putExtra(EXTRA_FILENAME, fname);
        }
        if (playlist_id != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context_wrapper)
    {
        return getStatus(context_wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context_wrapper)
    {
        PlaylistStatus status = getStatus(context_wrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context_wrapper)
    {
        PlaylistStatus status = getStatus(context_wrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // onCreate runs before any intent is handled, so every broadcast in onHandleIntent has a
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; a load that is running or paused is stopped by
        // setting its state to CANCELLED.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPaused()))
            {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isDone()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String action;
        String fn;

        if (intent != null)
        {
            action = intent.getAction();

            // LOADING is stored first, so isLoading is true for the whole read.
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                fn  = intent.getStringExtra(EXTRA_FILENAME);

                if (fn != null && !"".equals(fn))
                {
                    // buildLoadIntent passes 0, meaning any age; without the extra the limit is
                    // one day.
                    Playlist playlist = loadPlaylist(fn,
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS));

                    // Cancellation is tested before the null result, so a cancelled load sends
                    // BCAST_ERROR with CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
                    if (cancelled == true || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(fn, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent intent2 = new Intent();

                            intent2.setAction(BCAST_PLAYLIST_LOADED);

                            intent2.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist becomes current before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);

                            intent2.putExtra(EXTRA_FILENAME, fn);

                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(intent2);
                        }
                    }
                    else
                    {
                        Intent intent2 = new Intent();

                        intent2.setAction(BCAST_PLAYLIST_NOT_LOADED);

                        intent2.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        intent2.putExtra(EXTRA_STATUS, status.name());

                        intent2.putExtra(EXTRA_FILENAME, fn);

                        broadcastManager.sendBroadcast(intent2);
                    }
                }
                else
                {
                    // Reached when the file name is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(fn, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist current_playlist = getCurrentPlaylist();

                String current_playlist_id = null;

                Playlist playlist = null;

                if (current_playlist != null)
                {
                    current_playlist_id = current_playlist.id;

                    // Each id is passed to getStringArray below, so all four must name
                    // string-array resources; absent extras read as 0.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    fn  = intent.getStringExtra(EXTRA_FILENAME);

                    boolean save_after_expanding = false;

                    // A null name also passes this test, so saving can be requested with a null
                    // name; savePlaylist then reports ERROR_SAVING.
                    if ("".equals(fn) == false)
                    {
                        save_after_expanding = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled == true)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, current_playlist.id);
                    }
                    else if (current_playlist != null)
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            // The new builder keeps only the id and title; base URL, folder, cover
                            // and version are copied next, and the items come solely from the four
                            // arrays.
                            expander = new Playlist.PlaylistBuilder(current_playlist.id, current_playlist.title);

                            if (expander != null)
                            {
                                String[] files, titles, descriptions, track_types;

                                files = res.getStringArray(files_res_id);

                                titles = res.getStringArray(titles_res_id);

                                descriptions = res.getStringArray(descriptions_res_id);

                                track_types = res.getStringArray(track_types_res_id);

                                expander.baseUrl = current_playlist.baseUrl;

                                expander.folder = current_playlist.folder;

                                expander.coverUrl = current_playlist.coverUrl;

                                expander.version = current_playlist.version;

                                playlist = expander.withItems(files, titles, descriptions,
                                    track_types).build();
                            }
                        }
                    }

                    // The builder can be cancelled from onStartCommand while build runs, which
                    // takes priority over any result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, current_playlist_id);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The service is told about the expanded playlist, which becomes current
                        // afterwards.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            Intent intent2 = new Intent();

                            intent2.setAction(BCAST_PLAYLIST_EXPANDED);

                            intent2.addCategory(Intent.CATEGORY_DEFAULT);

                            // Made current after AudioService is told and before the broadcast, so
                            // receivers find it through getCurrentPlaylist.
                            setCurrentPlaylist(playlist);

                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(intent2);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (save_after_expanding == true)
                        {
                            savePlaylist(playlist, fn);
                        }
                    }
                    else if (cancelled == false) // a cancel was reported above
                    {
                        // Build gave no playlist and nothing was cancelled.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, current_playlist_id);
                    }
                }
                else
                {
                    // No current playlist exists, so there is nothing to expand, and the error
                    // broadcast has neither name nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, current_playlist_id);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again only when the playlist and name are valid.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
        // instead of waiting behind the work it is meant to stop.
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels a loader or builder that is still
                // active.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by IntentService, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
