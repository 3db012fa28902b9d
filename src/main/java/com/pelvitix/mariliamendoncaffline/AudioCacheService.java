/*
 * Keeps a cache of downloaded audio files, indexed by source URL, and drives the helper services
 * that download, save, load and update that cache. The service holds one current AudioCacheMap
 * under currentFileName and answers the AudioCacheManager calls from it. Requests reach it as
 * start intents or through the bound interface, and it starts FileDownloader, AudioCacheSaver,
 * AudioCacheLoader or AudioCacheUpdater with intents. Their outcomes come back as local broadcasts
 * to four inner receivers. These update the current map and the bookkeeping fields, then
 * re-broadcast AudioCache events. A static registry maps file names to maps, and comparing
 * lastChangeTime with lastSaveTime decides whether the map still needs saving.
 */
package com.pelvitix.mariliamendoncaffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheManager query and item setter delegates to currentCache. Those calls return a
 * neutral value or do nothing once onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Size passed to every AudioCacheMap this service constructs: the initial one, the one
     * onCreate may replace it with, and the fresh one switchFile creates.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Map that the bound API and FileDownloaderReceiver read and write. switchFile and
     * mergeCachedFile replace it, and onDestroy sets it to null.
     */
    private AudioCacheMap currentCache = null;

    /**
     * Name under which currentCache is registered and saved. It is empty until selectFile picks
     * one. SAVE_CACHE and LOAD_CACHE fall back to it when they carry no name, and download stamps
     * it on downloader intents as AUDIO_CACHE_FILENAME so results can be matched to a file.
     */
    private String currentFileName = "";

    /**
     * When non-empty, the saver receiver starts a loader for this name as soon as the running save
     * reports any outcome, then clears it. startLoader and the LOADED handler also clear it once
     * that name is being or has been loaded.
     */
    private String pendingFileName = "";

    /**
     * Name of the save in flight, or empty when none is. startSaver ignores a second request for
     * the same name until AudioCacheSaverReceiver sees SAVED, CANCELLED or ERROR for it.
     */
    private String savingFileName;

    /**
     * Name of the plain load in flight, or empty. startLoader skips a request that repeats it, and
     * the loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR against it.
     */
    private String loadingFileName;

    private long lastChangeTime;

    private long lastSaveTime;

    /**
     * Time startSaver launched the current save. It becomes lastSaveTime only when that save
     * reports SAVED.
     */
    private long saveStartTime;

    /**
     * Number of downloads started through showForeground and not yet finished. When
     * onDownloadFinished brings it to zero, the service saves and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * URLs with a download in flight. The set is null rather than empty when none remain, and
     * download returns at once for a URL listed here.
     */
    private Set<String> pendingUrls;

    /**
     * Built once, then reused, so each progress update only changes text and progress on the same
     * builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    /**
     * Attached to every map this service owns. It reports each file removal the map performs as a
     * DELETED broadcast, or as an ERROR broadcast with a message that names the path.
     */
    private AudioCacheMap.ItemDeleteListener deleteListener =
        new AudioCacheMap.ItemDeleteListener() {
            @Override
            public final void onItemDeleted(String fileName, String filePath,
                                            boolean deleted) {
                if (deleted) {
                    broadcastDeleted(fileName, filePath);
                } else {
                    broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
                }
            }
        };

    {
        // Runs before onCreate, so currentCache is never null while the service is being set up.
        currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }

    /**
     * Attached to the current map. Each item status change stamps lastChangeTime, which makes
     * hasUnsavedChanges true until a later save completes, and is then broadcast as STATUS_CHANGE.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, status);
            if (externalListener != null)
                externalListener.onStatusChanged(fileName, status);
        }
    };

    /**
     * Optional second recipient of status changes. Null means only the broadcast is sent.
     */
    private StatusListener externalListener;

    /**
     * The four receivers are created and registered in onCreate, and unregistered and nulled in
     * onDestroy. The null checks keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // The cache directory and the network state are read through the application context.
        AudioCacheMap.init(this);
        NetworkChecker.init(this);

        // Must be set before the receivers are registered and before any broadcast helper runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        // On API 26 and above, notifications need a channel. This one has the "audio_cache" id
        // that getNotificationBuilder posts to, low importance, no badge, lights or vibration, and
        // it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps a map that the initializer or an earlier setup created, and attaches the status
        // listener to whichever map is current.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        currentCache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Listens to all five FileDownloader outcomes. The filter carries CATEGORY_DEFAULT, so
            // broadcasts with that category still match, since an intent category the filter lacks
            // prevents a match.
            IntentFilter intentFilter =
                    new IntentFilter("com.pelvitix.mariliamendoncaffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pelvitix.mariliamendoncaffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.pelvitix.mariliamendoncaffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.pelvitix.mariliamendoncaffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelvitix.mariliamendoncaffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            // Only the SAVED, CANCELLED and ERROR outcomes of AudioCacheSaver are handled.
            IntentFilter intentFilter =
                    new IntentFilter("com.pelvitix.mariliamendoncaffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.pelvitix.mariliamendoncaffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.pelvitix.mariliamendoncaffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in progress, so the first startSaver call is not skipped.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.pelvitix.mariliamendoncaffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.pelvitix.mariliamendoncaffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.pelvitix.mariliamendoncaffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelvitix.mariliamendoncaffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.pelvitix.mariliamendoncaffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.pelvitix.mariliamendoncaffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.pelvitix.mariliamendoncaffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late result can change state while the service shuts
        // down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here lets the saveIfChanged call below start even if a save
            // for the same name was still thought to be running.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a final save of the current map under currentFileName while both still exist. Its
        // SAVED result arrives after the receiver is gone.
        saveIfChanged();
        // The map can stay reachable through the static registry, so its listeners are cut loose
        // from this service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do nothing beyond the return value.
        String action = intent.getAction();
        if (action.equals("com.pelvitix.mariliamendoncaffline.AudioCache.action.START")) {

        } else if (action.equals("com.pelvitix.mariliamendoncaffline.AudioCache.action.SAVE_CACHE")) {
            // The extra takes precedence. With neither an extra nor a current name, fileName stays
            // null or empty, and startSaver then ignores it.
            String fileName = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.pelvitix.mariliamendoncaffline.extra.ONLY_IF_CHANGED",
                    false);
            // With ONLY_IF_CHANGED, nothing is saved unless a change came after the start time of
            // the last successful save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.pelvitix.mariliamendoncaffline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            // startLoader ignores an empty name and a name that is already loading.
            startLoader(fileName);
        } else if (action.equals("com.pelvitix.mariliamendoncaffline.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.pelvitix.mariliamendoncaffline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.FROM_URI");
            // The OVERWRITE extra lets a cached URL be fetched again. AUTOPLAY and its
            // PendingIntent are passed through to the downloader.
            boolean overwrite = intent.getBooleanExtra("com.pelvitix.mariliamendoncaffline.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.pelvitix.mariliamendoncaffline.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.pelvitix.mariliamendoncaffline.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.pelvitix.mariliamendoncaffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients reach the AudioCacheManager methods through a new LocalBinder wrapping
        // this service.
        return new LocalBinder<>(this);
    }

    private void saveCurrent() {
        // Registering first keeps the outgoing map findable by name, so selecting this file again
        // reuses the map instead of loading it.
        registerMap(currentFileName, currentCache);
        saveFile(currentFileName);
    }

    /**
     * lastChangeTime is set by every status change and by every load. lastSaveTime is set only
     * when AudioCacheSaver reports SAVED for the file being saved, to the time that save started,
     * so a change made while it ran still counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Called when the last download finishes and on destroy. It writes the current map only when
     * hasUnsavedChanges is true.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFileName, currentCache);
        }
    }

    private void saveFile(String fileName) {
        // Saves the current map under any given name. Through startSaver, that also registers the
        // current map under that name.
        startSaver(fileName, currentCache);
    }

    /**
     * Launches AudioCacheLoader for a non-empty name not already loading. loadingFileName is set
     * before the service starts, so the loader receiver can match the result.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                // Clearing the deferred name stops the saver receiver from starting the same load
                // a second time.
                if (fileName.equals(pendingFileName))
                    pendingFileName = "";
            }
        }
    }

    /**
     * Needs a non-empty name, a map and no save already pending for that name.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // Registering before starting means findMap returns this map under the name
                    // while the save runs.
                    registerMap(fileName, cacheMap);
                    intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    // The start time, not the finish time, becomes lastSaveTime. A change made
                    // during the save therefore still counts as unsaved afterwards.
                    saveStartTime = System.currentTimeMillis();
                    // On API 26 and above, a service started this way has to call startForeground
                    // within a short time, so the saver must do so.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Used when a download finishes for a cache file other than the current one. All three values
     * must be non-empty, or nothing is started.
     */
    private void startUpdater(String fileName, String fromUri, String toPath, Intent intent) {
        if (fileName != null && !fileName.isEmpty())
            if (fromUri != null && !fromUri.isEmpty())
                if (toPath != null && !toPath.isEmpty()) {
                    Intent updaterIntent = new Intent("com.pelvitix.mariliamendoncaffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    // Copying the downloader broadcast's extras carries AUTOPLAY and
                    // AUTOPLAY_INTENT through. The three puts after it override any keys of the
                    // same name.
                    if (intent != null)
                        updaterIntent.putExtras(intent.getExtras());
                    updaterIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.AUDIO_CACHE_FILENAME", fileName);
                    updaterIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.KEY", fromUri);
                    updaterIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.PATH", toPath);
                    ContextCompat.startForegroundService(this, updaterIntent);
                }
    }

    /**
     * When no map is registered for the name, a fresh map is made current, optionally seeded with
     * the outgoing map's entries, registered, and loaded from disk. Otherwise the registered map
     * gets this service's listeners, optionally absorbs the current one, and becomes current. When
     * the registered map is already current, only the listeners are re-attached.
     */
    private void switchFile(String fileName, boolean mergeCurrent) {
        AudioCacheMap cacheMap = findMap(fileName);
        if (cacheMap == null) {
            AudioCacheMap outgoing = currentCache;
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            if (mergeCurrent && outgoing != null)
                currentCache.mergeFrom(outgoing);
            currentCache.statusListener = statusListener;
            registerMap(fileName, currentCache);
            startLoader(fileName);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            if (mergeCurrent && currentCache != null && cacheMap != currentCache)
                cacheMap.mergeFrom(currentCache);
            currentCache = cacheMap;
        }
        // The name changes only after the map, so any callback that reads both sees them paired.
        currentFileName = fileName;
    }

    /**
     * This merges the current map into the loaded one and makes the loaded one current,
     * re-registering it under the current file name. It then deletes the merged file from disk, marks the name
     * not-found so mergeAndDelete will skip it, and drops its registration. It returns false for
     * an empty name, for the current file, or when no map was registered for the name.
     */
    private boolean mergeCachedFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(currentFileName)) {
                AudioCacheMap cacheMap = findMap(fileName);
                if (cacheMap != null) {
                    if (cacheMap != null) {
                        cacheMap.deleteListener = deleteListener;
                        cacheMap.statusListener = statusListener;
                        if (cacheMap != currentCache && currentCache != null) {
                            cacheMap.mergeFrom(currentCache);
                        }
                        currentCache = cacheMap;
                        // The current name now points at the merged map, not at the map that was
                        // current before.
                        registerMap(currentFileName, currentCache);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory, where the saved cache file of that name is looked up.
                    final File cacheFile = getFileStreamPath(fileName);
                    final String cacheFileName = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleteComplete(boolean success) {
                                // the merged file's removal needs no follow-up
                            }
                        }).execute(cacheFileName);
                    }
                    markNotFound(this, fileName);
                    if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                        cacheMaps.remove(fileName);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sent after a plain load of the current file, or after a merge, with the loaded name.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.mariliamendoncaffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a save or a plain load that this service was tracking is cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.mariliamendoncaffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares its action with broadcastErrorMessage. Receivers can tell this generic form apart by
     * its missing ERROR_MESSAGE and empty FILE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.mariliamendoncaffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a download completes, either here for the current cache or after
     * AudioCacheUpdater has stored it for another file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.mariliamendoncaffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets callers of download act on an existing file without a new download. toPath is the path
     * already recorded for the URL.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.mariliamendoncaffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * deleteListener calls this with a file name and path, so the FROM_URI extra is not always a
     * URL.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.mariliamendoncaffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status goes out by its enum name, so receivers get a plain string.
     */
    private void broadcastStatusChange(String fileName, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.mariliamendoncaffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.STATUS", status.name());
        intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.mariliamendoncaffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Set in onCreate. Every AudioCache broadcast and all four receivers use it, so these intents
     * stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Static registry from cache file name to map, shared by every instance of the service in the
     * process and created on first registration. ConcurrentHashMap rejects null keys and values,
     * which is why registerMap never passes an empty name or a null map to put.
     */
    static private Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the entry for the name. An empty or null name is ignored.
     */
    static public void registerMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(fileName, cacheMap);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or for a name never registered.
     */
    static public AudioCacheMap findMap(String fileName) {
        return (fileName != null && fileName.length() > 0 && cacheMaps != null) ?
                cacheMaps.get(fileName) :
                null;
    }

    /**
     * Stores a per-name flag in the "AudioCacheService" preferences, so it outlives the process.
     * apply writes it to disk asynchronously. Once set, mergeAndDelete never starts a loader for
     * that name again.
     */
    static private void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences cachePrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (cachePrefs != null) {
                SharedPreferences.Editor prefsEditor = cachePrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + fileName, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Defaults to false for a name never marked and for an empty name.
     */
    static private boolean isNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences cachePrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (cachePrefs != null) {
                return cachePrefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * isCurrent compares the cache name stamped on the download with currentFileName. After a file
     * switch, a result still updates currentCache if the URL is available in it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (cacheFileName != null && cacheFileName.equals(currentFileName));

            if ("com.pelvitix.mariliamendoncaffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.FROM_URI");
                // Applies only to URLs the current cache knows about, or to downloads made for the
                // current file.
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || currentCache.isAvailable(fromUri))) {
                    String toPath = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.TO_PATH");
                    currentCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Adding a URL that download() already added leaves one entry, because it is a
                    // set.
                    addPendingUrl(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.pelvitix.mariliamendoncaffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.isAvailable(fromUri)) {
                        String toPath = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.TO_PATH");
                        // Sets the same flag that deleteCachedFile clears after it removes the
                        // file.
                        currentCache.setItemFlag(fromUri, true);
                        currentCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.pelvitix.mariliamendoncaffline.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.pelvitix.mariliamendoncaffline.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A PendingIntent whose sender has cancelled it is skipped
                                    // without error.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {

                                }
                            }
                        }
                        // Read before removePendingUrl, which makes isPending false. For example,
                        // a URL started by download() is pending, so counted is true and
                        // activeDownloads drops by one.
                        boolean counted = isCurrent || isPending(fromUri);
                        removePendingUrl(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (counted)
                            onDownloadFinished();
                    }
                    // A download made for another file is also stored in that file's saved cache
                    // through AudioCacheUpdater, even when the current map has already taken the
                    // result.
                    if (!isCurrent)
                        startUpdater(cacheFileName, fromUri,
                                intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.TO_PATH"), intent);
                }
                return;
            }

            if ("com.pelvitix.mariliamendoncaffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.isAvailable(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.pelvitix.mariliamendoncaffline.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.pelvitix.mariliamendoncaffline.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.TO_PATH");
                        // fileNameOf strips the directory, so "/x/y/song.mp3" shows as "song.mp3"
                        // under the notification title.
                        String downloadedName = "";
                        if (filePath != null) {
                            downloadedName = fileNameOf(filePath);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(downloadedName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.pelvitix.mariliamendoncaffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.isAvailable(fromUri)) {
                        // A cancelled or failed download only releases a count when it was made
                        // for the current file or is listed as pending.
                        currentCache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            removePendingUrl(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
                return;
            }

            if ("com.pelvitix.mariliamendoncaffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.isAvailable(fromUri)) {
                        currentCache.setItemStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMsg = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.ERROR_MESSAGE");
                        // A message from the downloader is sent as ERROR_MESSAGE with the URL as
                        // FILE. Without a message, the generic error with an empty FILE extra is
                        // sent.
                        if (errorMsg != null && errorMsg.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMsg);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(fromUri)) {
                            removePendingUrl(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Sent when the downloader reports that a URL has started, for a URL the current cache
     * accepts.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.mariliamendoncaffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        // The set is created lazily and nulled again when it empties, so a null set means nothing
        // is pending.
        pendingUrls.add(fromUri);
    }

    private void removePendingUrl(String fromUri) {
        if (pendingUrls != null) {
            pendingUrls.remove(fromUri);
            if (pendingUrls.isEmpty())
                pendingUrls = null;
        }
    }

    final boolean isPending(String fromUri) {
        // A null URL or a null set gives false, never an exception.
        return pendingUrls != null && fromUri != null ?
                pendingUrls.contains(fromUri) :
                false;
    }

    /**
     * For example, after two started downloads the count is 2. The first finish leaves 1 and the
     * notification stays. The second reaches 0, saves any unsaved changes and removes the
     * notification. The clamp stops extra finishes from driving the count below zero.
     */
    private void onDownloadFinished() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Uses the last '/' when there is one, and looks for '\\' only otherwise. "C:\\m\\x.mp3" gives
     * "x.mp3", "song" stays "song", and null gives "".
     */
    static String fileNameOf(String fullPath) {
        if (fullPath == null)
            return "";
        int pos = fullPath.lastIndexOf('/');
        if (pos < 0)
            pos = fullPath.lastIndexOf('\\');
        if (pos >= 0)
            fullPath = fullPath.substring(pos + 1);
        return fullPath;
    }

    /**
     * Outcomes for any name other than savingFileName are ignored. Every matched outcome frees the
     * save slot and starts a deferred load, but only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvitix.mariliamendoncaffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.pelvitix.mariliamendoncaffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.pelvitix.mariliamendoncaffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A merge result skips the currentFileName check and never touches loadingFileName. A plain
     * LOADED result is applied only if its name is still the current file, otherwise it is
     * dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvitix.mariliamendoncaffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.pelvitix.mariliamendoncaffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCachedFile(fileName)) {
                            // After a merge, the map holds entries not yet written under the
                            // current name, so the change stamp makes the next saveIfChanged save
                            // it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);

                        }
                        return;
                    } else {
                        if (fileName.equals(currentFileName)) {
                            // Re-runs switchFile for the current name. It either reattaches a map
                            // registered under that name and merges the current entries into it,
                            // or just re-attaches listeners when that map is the current one.
                            switchFile(fileName, true);
                            if (fileName.equals(pendingFileName))
                                pendingFileName = "";
                            // Stamping the change after a load means hasUnsavedChanges is true
                            // afterwards, so the next saveIfChanged writes this map back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }
            if ("com.pelvitix.mariliamendoncaffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.pelvitix.mariliamendoncaffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pelvitix.mariliamendoncaffline.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is remembered, so mergeAndDelete does not ask
                // for it again. A missing file for a plain load only matters if it is the load
                // being tracked.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, fileName);
                else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.pelvitix.mariliamendoncaffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pelvitix.mariliamendoncaffline.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are dropped silently, and the name is not
                // marked, so a later merge request may retry it.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Sent only for a save that AudioCacheSaverReceiver matched to savingFileName.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.mariliamendoncaffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Posts to the "audio_cache" channel created in onCreate. setOnlyAlertOnce keeps repeated
     * progress updates from alerting again, and setOngoing stops the user from swiping it away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache");
            builder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
            notificationBuilder = builder;
        }
        return notificationBuilder;
    }

    private void showForeground(Notification notification) {
        // Each started download adds one to the count even though all of them share one
        // notification id. That is why onDownloadFinished waits for zero before leaving the
        // foreground.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles results from AudioCacheUpdater, which stores downloads made for a non-current file.
     * A pending URL is removed and its count released on every outcome, but only SAVED reports
     * DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvitix.mariliamendoncaffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.PATH");
                    // These extras come from the downloader broadcast that startUpdater copied, so
                    // autoplay still works for a file that is no longer current.
                    boolean autoPlay = intent.getBooleanExtra("com.pelvitix.mariliamendoncaffline.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.pelvitix.mariliamendoncaffline.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {

                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        removePendingUrl(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        onDownloadFinished();
                    } else
                        broadcastDownloaded(fromUri, toPath);
                }
                return;
            }
            if ("com.pelvitix.mariliamendoncaffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingUrl(fromUri);
                        onDownloadFinished();
                    }
                }
                return;
            }
            if ("com.pelvitix.mariliamendoncaffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingUrl(fromUri);
                        onDownloadFinished();
                    }
                }
                return;
            }
        }
    }

    @Override
    public final void selectFile(String fileName) {
        // Reselecting the current name does nothing. The first selection adopts the existing map
        // by merging it, so items gathered before any file was chosen are kept. Later selections
        // save the outgoing map under its own name and switch without merging.
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName))
                    return;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchFile(fileName, true);
                    return;
                }
                saveCurrent();
            }
            switchFile(fileName, false);
        }
    }

    @Override
    public final void mergeAndDelete(String fileName) {
        // Skips empty names, names marked not found, and the current file. The loader runs with
        // MERGE_AND_DELETE set, and its LOADED result goes through mergeCachedFile.
        if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.FILENAME", fileName);
            intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.MERGE_AND_DELETE", true);
            // loadingFileName is not set here, so a merge load does not block a plain load of the
            // same name, or the other way round.
            startService(intent);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        // Setting a status through the map fires statusListener, which counts as an unsaved
        // change.
        if (currentCache != null)
            currentCache.setItemStatus(fromUri, status);
    }

    @Override
    public final void setItemValue(String fromUri, int value) {
        if (currentCache != null)
            currentCache.setItemValue(fromUri, value);
    }

    @Override
    public final void setItemValueStatus(String fromUri, int value, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setItemValueStatus(fromUri, value, status);
    }

    @Override
    public final void setItemFlag(String fromUri, boolean value) {
        if (currentCache != null)
            currentCache.setItemFlag(fromUri, value);
    }

    @Override
    public final boolean isAvailable(String fromUri) {
        if (currentCache != null)
            return currentCache.isAvailable(fromUri);
        return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (currentCache != null)
            return currentCache.isCached(fromUri);
        return false;
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (currentCache != null)
            return currentCache.getFilePath(fromUri);
        return "";
    }

    @Override
    public final String getFileName(String fromUri) {
        if (currentCache != null)
            return currentCache.getFileName(fromUri);
        return "";
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if (currentCache != null)
            return currentCache.getItem(fromUri);
        // An empty item, not null, is returned when there is no current map.
        return CacheItem.empty();
    }

    @Override
    public final boolean deleteCachedFile(final String fromUri) {
        // Needs a non-empty URL, a current map, a network connection and an item the map reports
        // as cached. Otherwise it returns false and nothing changes.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkChecker.isOnline() && currentCache.isCached(fromUri)) {
                final String cacheFileName = currentCache.getFilePath(fromUri);
                // The map is captured now, so the completion callback updates the map that held
                // the item even if currentCache changes before the delete finishes.
                final AudioCacheMap cacheMap = currentCache;
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    final File cacheFile = new File(cacheFileName);
                    if (cacheFile.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleteComplete(boolean success) {
                                // This runs when the asynchronous delete completes. It updates the
                                // map that held the item, even if the file was switched or the
                                // service destroyed meanwhile.
                                if (success) {
                                    cacheMap.setItemFlag(fromUri, false);
                                    cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, cacheFileName);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, cacheFileName));
                                }
                            }
                        }).execute(cacheFileName);
                    } else {
                        currentCache.setItemFlag(fromUri, false);
                        currentCache.setItemStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                // Also returns true when the recorded path is empty, in which case nothing is
                // changed.
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean downloadFile(String fromUri) {
        // Plain download: the cache check is not skipped and there is no autoplay.
        return download(fromUri, false, false, null);
    }

    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A URL already in flight counts as accepted and starts nothing new.
        if (isPending(fromUri))
            return true;
        // showForeground raises activeDownloads only when the downloader is started, so the
        // early returns for an already-cached file, no network or an empty URL leave no
        // foreground notification or count that no download would release.
        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // If the item is recorded as cached but its file is missing, the method falls
                // through and downloads it again.
                if (!overwrite && currentCache.isCached(fromUri)) {
                    String cacheFileName = currentCache.getFilePath(fromUri);
                    File cacheFile = new File(cacheFileName);
                    if (cacheFile.exists()) {
                        currentCache.setItemStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, cacheFileName);
                        return true;
                    }
                }
                if (NetworkChecker.isOnline()) {
                    currentCache.setItemStatus(fromUri, CacheItem.Status.QUEUED);
                    // Makes sure the cache directory exists before the downloader writes to it.
                    // The mkdirs result is not checked.
                    new File(currentCache.getDirectory()).mkdirs();
                    // A fresh path is stored on the item first, so TO_PATH below reads back the
                    // same path.
                    String cacheFileName = currentCache.createItemPath(fromUri);
                    currentCache.setItemPath(fromUri, cacheFileName);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.TO_PATH", currentCache.getFilePath(fromUri));
                    downloadIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.AUTOPLAY", autoPlay);
                    // Stamped with the current file name, so FileDownloaderReceiver can tell
                    // whether the result still belongs to the current file.
                    downloadIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null)
                        downloadIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    // The downloader is always sent false here. The overwrite argument only
                    // decides whether the cache check above is skipped.
                    downloadIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.pelvitix.mariliamendoncaffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    // The foreground notification and count come before the downloader starts, and
                    // the URL is marked pending last, so isPending is true once this returns.
                    showForeground(getNotificationBuilder()
                            .setContentText("").build());
                    startService(downloadIntent);
                    addPendingUrl(fromUri);
                    return true;
                }
            }
        }
        // Returns false when there is no current map, the URL is empty, or the device is offline.
        return false;
    }

    @Override
    public final void cancelDownload(String fromUri) {
        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.Status status = currentCache.getItemStatus(fromUri);
                // A cancel request is sent only while the item is QUEUED or DOWNLOADING. The
                // downloader's CANCELLED broadcast then sets the status and releases the count.
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.pelvitix.mariliamendoncaffline.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.FROM_URI", fromUri);
                    cancelIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(cancelIntent);
                }
            }
        }
    }

    @Override
    public final String getDirectory() {
        // Falls back to an empty string once the map has been dropped.
        if (currentCache != null)
            return currentCache.getDirectory();
        return "";
    }
}
