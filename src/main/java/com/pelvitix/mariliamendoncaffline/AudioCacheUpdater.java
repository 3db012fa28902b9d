package com.pelvitix.mariliamendoncaffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, stored at PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the service's current one: its registered map, else the map
 * read from the file, else a new one, is marked and written to the file on a worker thread. SAVED
 * or ERROR is broadcast with the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.pelvitix.mariliamendoncaffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.KEY");
        String path = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.PATH");
        // SAVED stands unless something in the try block throws.
        String action = "com.pelvitix.mariliamendoncaffline.AudioCacheUpdater.broadcast.SAVED";
        try {
            File file = getFileStreamPath(fileName);
            // A registered map takes precedence over the file. Only when neither a map nor the
            // file exists is a new map of the default size started.
            AudioCacheMap cacheMap = AudioCacheService.findMap(fileName);
            if (cacheMap == null)
                cacheMap = file.exists() ? AudioCacheMap.readFrom(file) :
                        new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cacheMap.setItemPath(key, path);
            cacheMap.setItemFlag(key, true);
            cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.writeTo(file);
        } catch (IOException | IllegalArgumentException e) {
            action = "com.pelvitix.mariliamendoncaffline.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so receivers get KEY, PATH and
        // AUDIO_CACHE_FILENAME back to match the result.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
