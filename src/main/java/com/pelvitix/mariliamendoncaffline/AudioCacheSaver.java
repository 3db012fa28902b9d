package com.pelvitix.mariliamendoncaffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME with AudioCacheService.registerMap to the cache file of
 * that name, on a worker thread, and broadcasts SAVED or ERROR with the FILENAME. It is started
 * as a foreground service and stops when its last request is done.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start request, before IntentService queues the intent, so the service is
        // in the foreground while a write is pending.
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.FILENAME");
        // ERROR is the default. It becomes SAVED only once writeTo returns, so a name with no
        // registered map and an IOException both report ERROR.
        String action = "com.pelvitix.mariliamendoncaffline.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap cacheMap = AudioCacheService.findMap(fileName);
        if (cacheMap != null) {
            try {
                cacheMap.writeTo(getFileStreamPath(fileName));
                action = "com.pelvitix.mariliamendoncaffline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ignore) {
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers match the result to their request by FILENAME. It is null when the request
        // carried no such extra.
        result.putExtra("com.pelvitix.mariliamendoncaffline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
